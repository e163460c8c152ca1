/*
 * Shows a pull-to-refresh list of image posts ordered by view count, with three kinds of
 * GetDataTask. The "data" task runs the first time the page becomes visible. The "new" task runs
 * on a pull and asks the server again. The "more" task runs when the last row shows and only pages
 * further rows out of the local database. Server replies go through dealResult, which parses
 * HallItem rows, saves them with WelvilixDBMgr and hands a list to onPostExecute; that method
 * alone rewrites mListItems, which the inner adapter reads directly. Clicking a row clears
 * isReInit and resets static fields on ShowPicActivity, so onStart can merge like and reply counts
 * back into the matching row when the fragment restarts.
 */
package me.welvilix.newgirl.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.R;
import me.welvilix.newgirl.bean.CopyModel;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.ui.activity.ShowPicActivity;
import me.welvilix.newgirl.util.AsyncLoadIcon;
import me.welvilix.newgirl.util.BASE64Util;
import me.welvilix.newgirl.util.DateUtil;
import me.welvilix.newgirl.util.ImportUtil;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.ToastUtil;
import me.welvilix.rescache.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotFragment extends Fragment {

    /**
     * Bundle key under which onSaveInstanceState stores typeName and onCreate reads it back.
     */
    private static final String KEY_CONTENT = "HotFragment:Content";

    /**
     * Becomes true only after a "data" task returns a non-empty list; until then, every visible
     * hint starts another first load.
     */
    private boolean isInit;// 是否获取过数据

    private String typeName;
    private Context mContext;
    private WelvilixDBMgr dbMgr;
    /**
     * Backing list of PullAdapter, replaced or extended only in onPostExecute, while background
     * code reads its size as the paging offset or row count.
     */
    private List<HallItem> mListItems;

    private PullToRefreshListView pListView;
    private PullAdapter pAdapter;

    private RelativeLayout layout_root;
    private RelativeLayout layout_load;
    private RelativeLayout layout_error;
    private ImageView iv_pic;
    private ImageView iv_error;

    private ImageLoader iLoad;

    private SoundPool soundPool;
    private int raw_item;

    /**
     * Read once in onCreate, so a later change of the sound preference takes effect only when the
     * fragment is created again.
     */
    private boolean soundFlag;
    /**
     * 是否正在刷新
     */
    boolean isRefreshing;

    /**
     * Task kinds: "new" is a pull refresh, "more" is scrolling to the end, "data" is the first
     * load; TYPE_STATUS is the status string a reply must carry to be parsed as success.
     */
    private static final String TYPE_NEW = "new";
    private static final String TYPE_MORE = "more";
    private static final String TYPE_DATA = "data";
    private static final String TYPE_STATUS = "1";

    /**
     * Cleared when a row is clicked; the next onStart sees it false once, applies the counts from
     * ShowPicActivity and sets it true again, so later starts change nothing.
     */
    private boolean isReInit;// 判断是否需要重新初始化数据

    public HotFragment() {
    }

    /**
     * Context and database manager set here are used by the sound pool, image loader, tasks and
     * adapter.
     */
    public HotFragment(String tName, Context context, WelvilixDBMgr dbMgr) {
        this.typeName = tName;
        this.mContext = context;
        this.dbMgr = dbMgr;
    }

    /**
     * Does nothing while sound is off; otherwise plays once on a new thread at full left and right
     * volume, priority 0, no loop, normal rate, skipping the id -1.
     */
    private void playMusic(final int soundID) {
        if (soundFlag) {
            new Thread() {
                @Override
                public void run() {
                    if (soundID != -1) {
                        soundPool.play(soundID, 1, 1, 0, 0, 1);
                    }
                }
            }.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One stream on the system channel; load is asynchronous and returns the id that the heart
        // click later passes to playMusic.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        raw_item = soundPool.load(mContext, R.raw.item, 1);// 加载音乐
        soundFlag = SharedPreferenceUtil.readSoundOn();
        iLoad = new ImageLoader(mContext, R.drawable.logogirl_gray);
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
            typeName = savedInstanceState.getString(KEY_CONTENT);
        }
        // isInit false lets the first visible hint start a load; isReInit true keeps onStart idle
        // until a row is clicked.
        isInit = false;
        isReInit = true;
        mListItems = new ArrayList<HallItem>();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pager_hall, null);
        layout_root = (RelativeLayout) view.findViewById(R.id.layout_root);
        // White while loading; onPostExecute turns it light gray once rows arrive and back to
        // white on a failed first load.
        layout_root.setBackgroundColor(getResources().getColor(R.color.base_white));

        layout_load = (RelativeLayout) view.findViewById(R.id.layout_load);
        layout_error = (RelativeLayout) view.findViewById(R.id.layout_error);
        iv_pic = (ImageView) view.findViewById(R.id.iv_pic);
        iv_error = (ImageView) view.findViewById(R.id.iv_error);

        pListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        pListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Guard against overlapping refreshes; the flag is cleared when a "new" task
                // finishes, by the delayed runnable below, or in onStop.
                if (!isRefreshing) {
                    isRefreshing = true;
                    long milliseconds = System.currentTimeMillis();
                    String label = DateUtils.formatDateTime(mContext, milliseconds,
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                    // Only when NetworkUtil allows a refresh is the time stored and the server
                    // asked; otherwise the header is closed after one second so the pull still
                    // shows some feedback.
                    if (NetworkUtil.isNeedRefresh()) {
                        SharedPreferenceUtil.editRefreshDate(milliseconds);
                        new GetDataTask(TYPE_NEW).execute();
                    } else {
                        Log.i("test==", "post");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pListView.onRefreshComplete();
                                isRefreshing = false;
                            }
                        }, 1000);
                    }
                }
            }
        });
        // 设置到达最后的Item时的事件监听器
        pListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // 判断是否需要加载更多
                if (NetworkUtil.isNeedLoadMore()) {
                    // A "more" task never contacts the server, but the refresh time is still
                    // written here.
                    Toast.makeText(mContext, R.string.txt_load_more, Toast.LENGTH_SHORT).show();
                    SharedPreferenceUtil.editRefreshDate(System.currentTimeMillis());
                    new GetDataTask(TYPE_MORE).execute();
                }
            }
        });

        // The adapter holds no copy; it reads mListItems on each call.
        pAdapter = new PullAdapter();
        pListView.setAdapter(pAdapter);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Starts a first load each time the page becomes visible until one has succeeded with
        // rows.
        if (isVisibleToUser && !isInit) {
            // 如果对用户可见，而未加载过数据，则重新加载数据
            new GetDataTask(TYPE_DATA).execute();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Example: if the statics hold click_num 1 and reply_num 2 for the clicked key, a row with
        // 5 likes and 3 comments becomes 6 and 5, gets the new picture path if one is set, and is
        // redrawn and written back with updateXq.
        if (!isReInit) {
            isReInit = true;
            if (!TextUtils.isEmpty(ShowPicActivity.click_mykey)) {
                int count = pAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    HallItem tmp = pAdapter.getItem(i);
                    // Rows are matched by the string form of mykey, and only the first match is
                    // changed.
                    if (ShowPicActivity.click_mykey.equals(String.valueOf(tmp.getMykey()))) {
                        tmp.setLikeNum(tmp.getLikeNum() + ShowPicActivity.click_num);
                        tmp.setCommentsNum(tmp.getCommentsNum() + ShowPicActivity.reply_num);
                        if (!TextUtils.isEmpty(ShowPicActivity.pic_path)) {
                            tmp.setPath(ShowPicActivity.pic_path);
                        }
                        pAdapter.notifyDataSetChanged();
                        dbMgr.updateXq(tmp);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the flag lets a pull start after the fragment returns even if the previous
        // refresh never finished.
        isRefreshing = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees all loaded sounds, so playMusic must not run after this.
        soundPool.release();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, typeName);
    }

    /**
     * 处理请求返回结果
     *
     * @return List<HallItem>
     */
    private List<HallItem> dealResult(String type, String result) {
        // Returns null for failure and an empty list for no new rows; for example a reply with
        // status "0" leaves ret_list null, so "data" falls back to the local database while "new"
        // and "more" get null.
        List<HallItem> ret_list = null;
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject resObj = new JSONObject(result);
                String status = resObj.optString("status");
                if (TYPE_STATUS.equals(status)) {// 请求数据成功
                    SharedPreferenceUtil.editHasGet(true);// 请求数据成功！
                    JSONObject msgObj = resObj.optJSONObject("msg");
                    JSONArray resAry = msgObj.optJSONArray("res");
                    // "num" is parsed from a string; a missing or non-numeric value throws, which
                    // the catch below turns into null.
                    int getNums = Integer.parseInt(msgObj.optString("num"));
                    // Zero rows on the first load shows the cached rows; for the other kinds an
                    // empty list means nothing new.
                    if (getNums == 0) {// 返回0条数据
                        if (TYPE_DATA.equals(type)) {// 第一次加载数据,加载本地数据库
                            ret_list = loadHotData();
                        } else {
                            ret_list = new ArrayList<HallItem>();
                        }
                    } else {
                        ret_list = new ArrayList<HallItem>();
                        // Rows whose category is not 0 are added with only the category set;
                        // category-0 rows whose decoded model fails to parse are dropped by
                        // continue.
                        for (int i = 0; i < resAry.length(); i++) {
                            JSONObject objTmp = resAry.optJSONObject(i);
                            String imgData = objTmp.optString("imgData");
                            HallItem tmp = new HallItem();
                            tmp.setCategory(objTmp.optString("category"));
                            if (tmp.getCategory() == 0) {// category=0，则为模块数据
                                // The decoded JSON is both parsed into the model and kept raw with
                                // setJs, which the click handler sends to ShowPicActivity as
                                // data_json.
                                String imgData_json = BASE64Util.decode(imgData);
                                CopyModel cModel = ImportUtil.json2cModel(imgData_json);
                                if (cModel == null) {
                                    continue;
                                }
                                tmp.setImgData(cModel);
                                tmp.setMykey(objTmp.optString("mykey"));
                                tmp.setUid(objTmp.optString("uid"));
                                tmp.setVersion(objTmp.optString("version"));
                                tmp.setJs(imgData_json);

                                tmp.setLikeNum(objTmp.optString("likeNum"));
                                tmp.setViewNum(objTmp.optString("viewNum"));
                                tmp.setCommentsNum(objTmp.optString("commentsNum"));
                                tmp.setCreatetime(objTmp.optString("createtime"));
                                String base_url = SharedPreferenceUtil.readBaseUrl();
                                String path = objTmp.optString("path");
                                // The "url:" prefix marks a picture not yet cached; with base "B"
                                // and path "p" the stored path is "url:Bp", and getView strips the
                                // prefix to load "Bp" remotely.
                                if (!TextUtils.isEmpty(base_url) &&
                                        !TextUtils.isEmpty(path)) {
                                    tmp.setPath("url:" + base_url + path);// 标记该图片没有缓存
                                }
                            }
                            ret_list.add(tmp);
                        }
                        // The parsed rows are stored before any sorting or replacing below.
                        dbMgr.saveXqs(ret_list);// 入库
                        // First load shows the parsed rows sorted by views; a refresh instead
                        // re-reads from the database with the current list size as second
                        // argument, the same form loadHotData uses with 25.
                        if (TYPE_DATA.equals(type)) {
                            Collections.sort(ret_list, new ViewNumComparator());
                        } else if (TYPE_NEW.equals(type)) {
                            ret_list = dbMgr.queryHotXqs(0, mListItems.size());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret_list = null;
            }
        }

        // Only the first load falls back to the cache, so it can show saved rows when offline.
        if (ret_list == null) {
            if (TYPE_DATA.equals(type)) {// 第一次加载数据,加载本地数据库
                ret_list = loadHotData();
            }
        }
        return ret_list;
    }

    /**
     * 从本地数据库取出热门图片信息
     *
     * @return List<HallItem>
     */
    private List<HallItem> loadHotData() {
        // The first 25 hot rows from the local database.
        return dbMgr.queryHotXqs(0, 25);
    }

    /**
     * List 去重并保持原有顺序
     *
     * @return List<HallItem>
     */
    private List<HallItem> removeDuplicateWithOrder(List<HallItem> list) {
        // Depends on HallItem equality; the first occurrence wins, so [A, B, A, C] becomes [A, B,
        // C].
        Set<HallItem> set = new HashSet<HallItem>();
        List<HallItem> newList = new ArrayList<HallItem>();
        for (Iterator<HallItem> iter = list.iterator(); iter.hasNext(); ) {
            HallItem element = iter.next();
            if (set.add(element)) {
                newList.add(element);
            }
        }
        return newList;
    }

    /**
     * Starts the same refresh a pull would, through the listener set in onCreateView, unless one
     * is already running.
     */
    public void refresh() {
        if (!isRefreshing) {
            Log.i("test==", "pListView.setRefreshing()");
            pListView.setRefreshing();// 相当于下拉一下
        }
    }

    /**
     * 从服务器获取图片模块ListView的Task
     */
    private class GetDataTask extends AsyncTask<Void, Void, List<HallItem>> {
        /**
         * One of the TYPE_ constants; it picks the work in doInBackground and the UI handling in
         * onPostExecute.
         */
        private String type;

        public GetDataTask(String type) {
            this.type = type;
        }

        @Override
        protected List<HallItem> doInBackground(Void... params) {
            String result = null;
            if (TYPE_NEW.equals(type)) {
                result = NetworkUtil.getImgData(mContext, NetworkUtil.HOT);
            } else if (TYPE_MORE.equals(type)) {
                // With an empty list there is nothing to page from, so result stays null and
                // dealResult returns null, which shows the "no more" toast.
                if (!mListItems.isEmpty()) {
                    return dbMgr.queryHotXqs(mListItems.size(), 25);
                }
            } else if (TYPE_DATA.equals(type)) {
                result = NetworkUtil.getImgData(mContext, NetworkUtil.HOT);
            }
            return dealResult(type, result);
        }

        @Override
        protected void onPostExecute(List<HallItem> results) {
            // Null means failure: the first load shows the error layout, a refresh just closes its
            // header, and load-more says there is no more.
            if (results == null) {
                if (TYPE_DATA.equals(type)) {// 第一次请求数据失败
                    layout_load.setVisibility(View.GONE);
                    layout_error.setVisibility(View.VISIBLE);
                    iv_pic.setImageResource(R.drawable.unconnected_pic_gray);
                    iv_error.setImageResource(LangUtils.isChinese() ?
                            R.drawable.unconnected_cn : R.drawable.unconnected);
                    layout_root.setBackgroundColor(getResources().getColor(R.color.base_white));
                } else if (TYPE_NEW.equals(type)) {
                    pListView.onRefreshComplete();
                    isRefreshing = false;
                } else if (TYPE_MORE.equals(type)) {
                    ToastUtil.showToast(mContext, R.string.hall_has_no_more);
                }
            } else if (results.isEmpty()) {// 返回结果为空
                if (TYPE_NEW.equals(type)) {
                    pListView.onRefreshComplete();
                    isRefreshing = false;
                } else if (TYPE_MORE.equals(type)) {
                    ToastUtil.showToast(mContext, R.string.hall_has_no_more);
                } else if (TYPE_DATA.equals(type)) {
                    // An empty first load keeps the loading layout and leaves isInit false, so the
                    // next visible hint tries again.
                    layout_load.setVisibility(View.VISIBLE);
                }
            } else {
                layout_load.setVisibility(View.GONE);
                layout_error.setVisibility(View.GONE);
                layout_root.setBackgroundColor(Color.LTGRAY);
                if (TYPE_NEW.equals(type)) {
                    if (!results.isEmpty()) {// 返回条数大于0
                        mListItems.clear();
                        mListItems.addAll(results);
                        pAdapter.notifyDataSetChanged();
                    }
                    pListView.onRefreshComplete();
                    isRefreshing = false;
                } else if (TYPE_MORE.equals(type)) {
                    // The new page is appended, repeats are removed, then the whole list is
                    // re-sorted, so rows from the page can land above older ones: views [9, 4]
                    // plus [6] give [9, 6, 4].
                    mListItems.addAll(mListItems.size(), results);
                    List<HallItem> unique = removeDuplicateWithOrder(mListItems);// List去重并保持原有顺序
                    mListItems.clear();
                    mListItems.addAll(unique);
                    Collections.sort(mListItems, new ViewNumComparator());
                    pAdapter.notifyDataSetChanged();
                } else if (TYPE_DATA.equals(type)) {

                    // Marking the fragment as loaded stops setUserVisibleHint from starting
                    // further first loads.
                    isInit = true;
                    mListItems.clear();
                    mListItems.addAll(results);
                    pAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sorts by view count, highest first: 10 against 3 gives -1, so the row with 10 views comes
     * first.
     */
    private class ViewNumComparator implements Comparator<HallItem> {
        @Override
        public int compare(HallItem o1, HallItem o2) {
            return o1.getViewNum() > o2.getViewNum() ? -1 : (o1.getViewNum() == o2.getViewNum()
                    ? 0 : 1);
        }
    }

    /**
     * Binds mListItems rows to item_hall views; the row position doubles as the item id.
     */
    class PullAdapter extends BaseAdapter {

        /**
         * Built from mContext when the adapter is created in onCreateView.
         */
        private LayoutInflater inflater = LayoutInflater.from(mContext);
        private AsyncLoadIcon asyncLoadIcon = AsyncLoadIcon.getInstance();

        public PullAdapter() {
        }

        @Override
        public int getCount() {
            return mListItems.size();
        }

        @Override
        public HallItem getItem(int position) {
            return mListItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // New rows are inflated and their child views cached in a ViewHolder tag; recycled
            // rows reuse that holder.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_hall, parent, false);
                vh.listitem_layout = (RelativeLayout) convertView.findViewById(R.id.listitem_layout);
                vh.iv_bg = (ImageView) convertView.findViewById(R.id.iv_bg);
                vh.view_gap = convertView.findViewById(R.id.view_gap);
                vh.tv_con = (TextView) convertView.findViewById(R.id.tv_con);
                vh.tv_hall = (TextView) convertView.findViewById(R.id.tv_hall);
                vh.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                vh.tv_reply = (TextView) convertView.findViewById(R.id.tv_reply);
                vh.view_divider = convertView.findViewById(R.id.view_divider);
                vh.tv_heart = (TextView) convertView.findViewById(R.id.tv_heart);
                vh.iv_heart = (ImageView) convertView.findViewById(R.id.iv_heart);
                vh.tv_ver = (TextView) convertView.findViewById(R.id.tv_ver);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            final HallItem item = getItem(position);

            // The last row hides its divider.
            if (position == getCount() - 1) {
                vh.view_divider.setVisibility(View.GONE);
            } else {
                vh.view_divider.setVisibility(View.VISIBLE);
            }

            final String path = item.getPath();
            Log.i("test", item.getMykey() + ",path:" + path);

            // Rows with a picture show a square image sized MyApp.width with text in tv_con; rows
            // without one hide the image and show the text in tv_hall.
            if (!TextUtils.isEmpty(path)) {
                if (path.startsWith("url")) {
                    String url = path.substring("url:".length());
                    iLoad.DisplaySquareImage(url, vh.iv_bg);
                } else {
                    // Any path without the prefix is read as a local file and trimmed with
                    // ImageLoader.cutBitmap.
                    Bitmap cutBitmap = ImageLoader.cutBitmap(BitmapFactory.decodeFile(path));
                    vh.iv_bg.setImageBitmap(cutBitmap);
                }
                vh.iv_bg.setLayoutParams(new RelativeLayout.LayoutParams(
                        MyApp.width, MyApp.width));
                vh.iv_bg.setVisibility(View.VISIBLE);

                vh.tv_hall.setVisibility(View.INVISIBLE);
                vh.view_gap.setVisibility(View.INVISIBLE);
                vh.tv_con.setVisibility(View.VISIBLE);
            } else {
                // Clears the drawable so a recycled row does not keep the previous row's picture.
                vh.iv_bg.setImageDrawable(null);
                vh.iv_bg.setVisibility(View.GONE);

                vh.tv_hall.setVisibility(View.VISIBLE);
                vh.view_gap.setVisibility(View.VISIBLE);
                vh.tv_con.setVisibility(View.GONE);
            }

            vh.tv_date.setText(DateUtil.formatDate(item.getCreatetime()));
            String version = item.getVersion();
            if (TextUtils.isEmpty(version)) {
                vh.tv_ver.setText("");
            } else {
                vh.tv_ver.setText(getString(R.string.txt_version) + item.getVersion());
            }
            vh.tv_reply.setText(item.getCommentsNum() + "");

            // At click time the row is read again from mListItems; the statics are reset so
            // ShowPicActivity starts from zero counts and onStart can find the row by key on
            // return.
            vh.listitem_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HallItem hi = mListItems.get(position);

                    isReInit = false;
                    ShowPicActivity.click_mykey = String.valueOf(hi.getMykey());
                    ShowPicActivity.click_num = 0;
                    ShowPicActivity.reply_num = 0;
                    ShowPicActivity.pic_path = null;// 初始化跳转图片浏览页参数
                    Intent intent = new Intent(mContext, ShowPicActivity.class);
                    intent.putExtra("mykey", String.valueOf(hi.getMykey()));
                    intent.putExtra("likeNum", hi.getLikeNum());
                    intent.putExtra("replyNum", hi.getCommentsNum());
                    intent.putExtra("data_json", hi.getJs());
                    intent.putExtra("path", hi.getPath());
                    startActivity(intent);
                }
            });

            // The like state is kept per item in preferences under "mykey" plus the item's key.
            boolean hasLike = SharedPreferenceUtil.getKeyBoolean("mykey" + item.getMykey(), false);
            if (hasLike) {
                vh.iv_heart.setImageResource(R.drawable.heart_red);
            } else {
                vh.iv_heart.setImageResource(R.drawable.heart_gray);
            }
            final ViewHolder vhXq_final = vh;
            // Toggles the like: a liked row with 7 likes turns gray, shows 6 and sends "-1"; the
            // stored flag is flipped at once, and the server call runs on its own thread with its
            // reply only logged.
            vh.iv_heart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playMusic(raw_item);

                    String like;
                    boolean hasLike = SharedPreferenceUtil.getKeyBoolean("mykey" + item.getMykey(),
                            false);
                    if (hasLike) {// 已经点过赞
                        vhXq_final.iv_heart.setImageResource(R.drawable.heart_gray);
                        item.setLikeNum(item.getLikeNum() - 1);
                        vhXq_final.tv_heart.setText(item.getLikeNum() + "");
                        like = "-1";
                    } else {// 还没有点过赞
                        vhXq_final.iv_heart.setImageResource(R.drawable.heart_red);
                        item.setLikeNum(item.getLikeNum() + 1);
                        vhXq_final.tv_heart.setText(item.getLikeNum() + "");
                        like = "1";
                    }

                    SharedPreferenceUtil.putKeyBoolean("mykey" + item.getMykey(), !hasLike);

                    new Thread() {
                        @Override
                        public void run() {
                            String result = NetworkUtil.likeImg(mContext, item.getMykey(), like);
                            Log.i("test", "likeImg:" + result);
                        }
                    }.start();

                }
            });
            // Set on every bind, so a recycled row always shows this item's count.
            vh.tv_heart.setText(String.valueOf(item.getLikeNum()));

            // Text comes from the parsed model; a missing model, missing pModel or empty text all
            // show the same placeholder string.
            if (item.getImgData() == null || item.getImgData().pModel == null) {
                vh.tv_hall.setText(R.string.hall_has_no_txt);
                vh.tv_con.setText(R.string.hall_has_no_txt);
            } else {
                String text = item.getImgData().pModel.text;
                if (TextUtils.isEmpty(text)) {
                    vh.tv_hall.setText(R.string.hall_has_no_txt);
                    vh.tv_con.setText(R.string.hall_has_no_txt);
                } else {
                    vh.tv_hall.setText(text);
                    vh.tv_con.setText(text);
                }
            }
            return convertView;
        }

        /**
         * Crops the top square, width by width, from a BitmapDrawable; any other drawable type
         * fails the cast, and a bitmap shorter than it is wide makes createBitmap throw.
         */
        protected Bitmap getImageBitmap(Drawable drawable) {
            BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
            Bitmap bitmap = bitmapDrawable.getBitmap();
            int width = bitmap.getWidth();// 获取bitmap的宽度
            return Bitmap.createBitmap(bitmap, 0, 0, width, width);
        }

        /**
         * Caches a row's child views so getView looks them up only when it inflates a new row.
         */
        class ViewHolder {
            ImageView iv_bg;
            RelativeLayout layout_title;
            Button ib_share;
            RelativeLayout layout;
            Button ib_draw;
            RelativeLayout listitem_layout;
            TextView tv_con;
            TextView tv_hall;
            TextView tv_date;
            TextView tv_reply;
            TextView tv_heart;
            ImageView iv_heart;

            TextView tv_title;
            TextView tv_ver;

            View view_divider;
            View view_gap;
        }
    }

}
