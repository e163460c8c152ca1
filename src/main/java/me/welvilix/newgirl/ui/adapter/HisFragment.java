/*
 * Shows the user's saved drawings as a pull-to-refresh list and adds like, comment and image data
 * fetched from the server. onCreateView builds the views and calls loadHistory, whose
 * LoadHistoryTask reads saved records from dbMgr, wraps each in a HisModel and collects their
 * server keys into myKeys. It then starts GetDataTask, whose reply is parsed by dealResult, stored
 * through dbMgr and merged into hmList by mergeList. PullAdapter draws hmList and routes row
 * actions: open detail, like, edit, share and delete. Opening a detail row clears isReInit, and
 * the next onStart uses that flag to apply the counts the detail screen left in static fields on
 * ShowPicActivity.
 */
package me.welvilix.newgirl.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.R;
import me.welvilix.newgirl.bean.CopyModel;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.activity.CnShareActivity;
import me.welvilix.newgirl.ui.activity.DrawCanvasActivity;
import me.welvilix.newgirl.ui.activity.ShareActivity;
import me.welvilix.newgirl.ui.activity.ShowPicActivity;
import me.welvilix.newgirl.util.AsyncLoadIcon;
import me.welvilix.newgirl.util.BASE64Util;
import me.welvilix.newgirl.util.DateUtil;
import me.welvilix.newgirl.util.ImportUtil;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class HisFragment extends Fragment {
    /**
     * Key under which typeName is written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_CONTENT = "HotFragment:Content";
    /**
     * The only type this class passes to GetDataTask; onPostExecute changes the views only for
     * this type.
     */
    private static final String TYPE_DATA = "data";
    /**
     * Status value in the server reply that dealResult treats as success; any other status yields
     * no items.
     */
    private static final String TYPE_STATUS = "1";

    private Context mContext;
    private WelvilixDBMgr dbMgr;
    private String typeName;
    private boolean needLoadHisOnStart = false;
    /**
     * Blocks overlapping refreshes. The pull listener sets it, and GetDataTask.onPostExecute, the
     * one-second delay runnable and onStop clear it. refresh() skips reloading while it is set.
     */
    boolean isRefreshing;
    private boolean isInit;
    /**
     * False only between a row click that opens the detail screen and the next onStart. onCreate
     * sets it to true so the first start applies no detail counts.
     */
    private boolean isReInit;
    /**
     * Server keys of the saved rows, built by LoadHistoryTask in the form "[12,40]". It is an
     * empty string when no row has a key of zero or more, and a pull refresh sends it again.
     */
    private String myKeys;

    /**
     * Shared by the adapter and both tasks. It is changed only in onPostExecute and in click
     * handlers, so all access stays on the UI thread.
     */
    private List<HisModel> hmList;// save all item
    private PullToRefreshListView pListView;

    private RelativeLayout layout_root;
    private RelativeLayout layout_load;
    private RelativeLayout layout_error;
    private ImageView iv_pic;
    private ImageView iv_error;

    private PullAdapter pAdapter;
    private SoundPool soundPool;
    private int raw_item;
    private boolean soundFlag;
    private View layout_none;
    private Button btn_goto;

    /**
     * The framework uses this constructor when it recreates the fragment, and then typeName comes
     * only from the saved state; the three-argument constructor is the one that sets the context
     * and database manager.
     */
    public HisFragment() {
    }

    /**
     * mContext is used for inflating, loading sounds and network calls; dbMgr stores both the
     * local history and the items fetched from the server.
     */
    public HisFragment(String type, Context context, WelvilixDBMgr dbMgr) {
        typeName = type;
        mContext = context;
        this.dbMgr = dbMgr;
    }

    /**
     * soundFlag is read once in onCreate, so a change to the setting takes effect only when the
     * fragment is created again. The -1 check skips an ID that holds no loaded sample.
     */
    private void playMusic(final int soundID) {
        if (soundFlag) {
            new Thread() {
                public void run() {
                    if (soundID != -1) {
                        // Plays at full left and right volume, priority 0, no loop, normal rate.
                        soundPool.play(soundID, 1, 1, 0, 0, 1);
                    }
                }
            }.start();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds one stream on the system audio stream; the item sound is loaded once here and
        // played on each heart tap.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        raw_item = soundPool.load(mContext, R.raw.item, 1);
        soundFlag = SharedPreferenceUtil.readSoundOn();

        // Restores the type saved by onSaveInstanceState when the fragment is recreated.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(KEY_CONTENT)) {
            typeName = savedInstanceState.getString(KEY_CONTENT);
        }
        // Set so that the first onStart does not apply detail-screen counts left over from an
        // earlier row click.
        isReInit = true;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, which the InflateParams suppression above covers.
        View view = inflater.inflate(R.layout.pager_mine, null);
        layout_root = (RelativeLayout) view.findViewById(R.id.layout_root);
        layout_root.setBackgroundColor(getResources().getColor(
                R.color.base_white));
        layout_load = (RelativeLayout) view.findViewById(R.id.layout_load);
        layout_error = (RelativeLayout) view.findViewById(R.id.layout_error);
        iv_pic = (ImageView) view.findViewById(R.id.iv_pic);
        iv_error = (ImageView) view.findViewById(R.id.iv_error);
        layout_none = view.findViewById(R.id.layout_none);
        btn_goto = (Button) view.findViewById(R.id.btn_goto);

        pListView = (PullToRefreshListView) view
                .findViewById(R.id.pull_refresh_list);
        // pull down to refresh
        pListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                        // When a refresh is already running, this gesture's spinner ends at once,
                        // so only one GetDataTask runs at a time.
                        if (isRefreshing) {
                            pListView.onRefreshComplete();
                        } else {
                            isRefreshing = true;
                            long timer = System.currentTimeMillis();
                            // When NetworkUtil says a refresh is due, the time is stored and the
                            // server data for the same myKeys is fetched again; otherwise the
                            // spinner runs for one second and the list is left as is.
                            boolean needRefresh = NetworkUtil.isNeedRefresh();
                            if (needRefresh) {
                                SharedPreferenceUtil.editRefreshDate(timer);
                                new GetDataTask(TYPE_DATA, myKeys).execute();
                            } else {
                                // The Handler is created on the UI thread, so the runnable that
                                // ends the spinner also runs there.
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
        Log.i("demo1", "create his %%%%%%%%%%%%%%%:");
        // The list and adapter exist before loadHistory starts, because getCount reads hmList's
        // size as soon as the adapter is attached.
        hmList = new ArrayList<>();
        pAdapter = new PullAdapter();
        pListView.setAdapter(pAdapter);
        loadHistory();

        return view;

    }

    @Override
    public void onStart() {
        super.onStart();
        isInit = false;
        // 进入到ShowActivity,重新加载 数据
        if (!isReInit) {
            // Set back to true first so the counts from one detail visit are applied at most once.
            isReInit = true;
            String click_mykey = ShowPicActivity.click_mykey;
            if (!TextUtils.isEmpty(click_mykey)) {
                // Finds the first row whose key matches the opened one, adds the detail counts,
                // and saves the row with updateXq. For example, likeNum 5 plus click_num 1 gives
                // 6.
                int count = pAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    HallItem item = pAdapter.getItem(i).hi;
                    int mykey = item.getMykey();
                    if (click_mykey
                            .equals(String.valueOf(mykey))) {
                        item.setLikeNum(item.getLikeNum() + ShowPicActivity.click_num);
                        item.setCommentsNum(item.getCommentsNum() + ShowPicActivity.reply_num);
                        // The image path is replaced only when the detail screen left a non-empty
                        // one.
                        if(!TextUtils.isEmpty(ShowPicActivity.pic_path))
                            item.setPath(ShowPicActivity.pic_path);
                        pAdapter.notifyDataSetChanged();
                        dbMgr.updateXq(item);
                        break;
                    }
                }

            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the flag here lets the next pull or refresh() start a load when the fragment
        // returns, even if an earlier fetch has not finished.
        isRefreshing = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the pool created in onCreate; the heart sound cannot be played after this.
        soundPool.release();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, typeName);
    }

    /**
     * Fetches server rows for a set of keys and updates the list; type decides which view changes
     * are made.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String> {
        private String type;
        private String mykeys;

        public GetDataTask(String type, String mykeys) {
            this.type = type;
            this.mykeys = mykeys;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Only the fetch runs off the UI thread; dealResult changes hmList, which the adapter
            // reads, so it runs in onPostExecute.
            return NetworkUtil.updateImgData(mContext, mykeys);
        }

        @Override
        protected void onPostExecute(String result) {
            // dealResult merges the reply into hmList and returns that same list.
            List<HisModel> list = dealResult(type, result);
            // Because dealResult never returns null, this error branch is not reached.
            if (list == null) {
                //处理界面元素
                if (TYPE_DATA.equals(type)) {
                    layout_load.setVisibility(View.GONE);
                    layout_error.setVisibility(View.VISIBLE);
                    iv_pic.setImageResource(R.drawable.unconnected_pic_gray);
                    iv_error
                            .setImageResource(LangUtils.isChinese() ? R.drawable.unconnected_cn
                                    : R.drawable.unconnected);
                    layout_root.setBackgroundColor(getResources().getColor(
                            R.color.base_white));
                }
            } else {
                // An empty result means hmList has no rows.
                if (list.isEmpty()) {
                    if (TYPE_DATA.equals(type)) {
                        layout_load.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With rows present, the loading and error overlays are hidden, the background
                    // turns gray, and the list is redrawn with the merged counts.
                    layout_load.setVisibility(View.GONE);
                    layout_error.setVisibility(View.GONE);
                    layout_root.setBackgroundColor(Color.LTGRAY);
                    if (TYPE_DATA.equals(type)) {
                        isInit = true;
                        pAdapter.notifyDataSetChanged();
                        pListView.onRefreshComplete();
                    }
                }
            }

            // Cleared on every path so the next pull can start a new fetch.
            isRefreshing = false;
        }
    }

    /**
     * Expects a JSON object with status "1" and a msg.res array. Only category-0 entries are
     * filled from their Base64 imgData and other fields; entries of any other category are added
     * with only the category set. A null or empty reply, or a parse error, leaves the items parsed
     * so far. Those items are still saved and merged.
     */
    private List<HisModel> dealResult(String type, String result) {
        List<HallItem> list = new ArrayList<HallItem>();
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject json = new JSONObject(result);
                String status = json.optString("status");
                if (TYPE_STATUS.equals(status)) {
                    // Marks that a successful reply was received, before the item array is read.
                    SharedPreferenceUtil.editHasGet(true);
                    JSONObject jsonMsg = json.optJSONObject("msg");
                    // A missing msg or res object throws inside the try, and the catch keeps the
                    // list as built so far.
                    JSONArray aryRes = jsonMsg.optJSONArray("res");
                    for (int i = 0; i < aryRes.length(); i++) {
                        JSONObject res = aryRes.optJSONObject(i);
                        String imgData = res.optString("imgData");

                        HallItem item = new HallItem();
                        item.setCategory(res.optString("category"));
                        if (item.getCategory() == 0) {
                            String str = BASE64Util.decode(imgData);
                            CopyModel cm = ImportUtil.json2cModel(str);
                            // An entry whose imgData does not convert to a CopyModel is left out
                            // entirely, so it is neither saved nor merged.
                            if (cm == null) {
                                continue;
                            }
                            item.setImgData(cm);
                            item.setMykey(res.optString("mykey"));
                            item.setUid(res.optString("uid"));
                            item.setVersion(res.optString("version"));
                            item.setJs(str);
                            item.setLikeNum(res.optString("likeNum"));
                            item.setViewNum(res.optString("viewNum"));
                            item.setCommentsNum(res.optString("commentsNum"));
                            item.setCreatetime(res.optString("createtime"));

                            String base_url = SharedPreferenceUtil.readBaseUrl();
                            String path = res.optString("path");
                            // The server path gets a "url:" prefix plus the base URL. getView
                            // tests for that prefix to tell remote images from local thumbnails,
                            // which it prefixes with "file3:" instead.
                            if (!TextUtils.isEmpty(base_url) && !TextUtils.isEmpty(path)) {
                                item.setPath("url:" + base_url + path);
                            }
                        }
                        list.add(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // All parsed items are saved, including those of other categories.
        dbMgr.saveXqs(list);
        // The merge runs before the sort, and both work on hmList itself.
        List<HisModel> tmpList = mergeList(list);
        // This sorts hmList on the UI thread, where the adapter reads the same list.
        Collections.sort(hmList, new BeanComparator());

        return tmpList;
    }

    /**
     * Pairs a local saved record with the item shown for it. sb drives edit, share and delete,
     * while hi is replaced when a server item with the same key arrives.
     */
    class HisModel {
        HallItem hi;
        WelvilixDBMgr.SaveBean sb;
    }

    /**
     * For each row, looks up the server item with the same key and swaps it in. Rows without a
     * match keep their local item with zero counts; this includes rows with key -1. Returns hmList
     * itself, not a copy.
     */
    private List<HisModel> mergeList(List<HallItem> list) {
        for (HisModel hm : hmList) {
            int mykey = hm.hi.getMykey();
            HallItem hiNet = findByMykey(mykey, list);
            if (hiNet != null) {
                hm.hi = hiNet;
            }
        }
        return hmList;
    }

    /**
     * Linear search that returns the first item with the key, or null.
     */
    private HallItem findByMykey(int myKey, List<HallItem> list) {
        HallItem hi = null;
        for (HallItem tmp : list) {
            int mykey = tmp.getMykey();
            if (mykey == myKey) {
                hi = tmp;
                break;
            }
        }
        return hi;
    }

    /**
     * Orders items newest first by createtime; equal times compare as 0.
     */
    private class CreatetimeComparator implements Comparator<HallItem> {
        @Override
        public int compare(HallItem lhs, HallItem rhs) {
            return lhs.getCreatetime() > rhs.getCreatetime() ? -1 : lhs
                    .getCreatetime() == rhs.getCreatetime() ? 0 : 1;
        }
    }

    /**
     * Orders rows by save_id, largest first, so save_id 7 sorts ahead of 3.
     */
    private class BeanComparator implements Comparator<HisModel> {
        @Override
        public int compare(HisModel lhs, HisModel rhs) {
            return lhs.sb.save_id > rhs.sb.save_id ? -1 : lhs.sb.save_id == rhs.sb.save_id ? 0 : 1;
        }
    }

    /**
     * Always rereads the history from the database. It is called when the view is created, after a
     * delete and from refresh().
     */
    private void loadHistory() {
        Log.i("demo1", "loadHistory %%%%%%%%%%%%%%%:");
        new LoadHistoryTask().execute();
    }

    class PullAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private AsyncLoadIcon asyncLoadIcon;

        public PullAdapter() {
            inflater = LayoutInflater.from(mContext);
            asyncLoadIcon = AsyncLoadIcon.getInstance();
        }

        @Override
        public int getCount() {
            // Reads hmList each time, so any change shows after notifyDataSetChanged.
            return hmList.size();
        }

        @Override
        public HisModel getItem(int position) {
            return hmList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as its ID.
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            ViewHolder vh = null;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_mine_new,
                        parent, false);
                vh.listitem_layout = (RelativeLayout) convertView
                        .findViewById(R.id.listitem_layout);
                vh.iv_bg = (ImageView) convertView.findViewById(R.id.iv_bg);
                vh.view_gap = convertView.findViewById(R.id.view_gap);
                vh.tv_con = (TextView) convertView.findViewById(R.id.tv_con);
                vh.tv_hall = (TextView) convertView.findViewById(R.id.tv_hall);
                vh.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                vh.tv_reply = (TextView) convertView
                        .findViewById(R.id.tv_reply);
                vh.view_divider = convertView.findViewById(R.id.view_divider);
                vh.tv_heart = (TextView) convertView
                        .findViewById(R.id.tv_heart);
                vh.iv_heart = (ImageView) convertView
                        .findViewById(R.id.iv_heart);
                vh.ivEdit = (ImageView) convertView.findViewById(R.id.iv_edit);
                vh.ivCopy = (ImageView) convertView.findViewById(R.id.iv_copy);
                vh.ivShare = (ImageView) convertView.findViewById(R.id.iv_share);
                vh.iv_del = (ImageView) convertView.findViewById(R.id.iv_del);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            final HallItem item = getItem(position).hi;

            // The divider is hidden under the last row only.
            if (position == getCount() - 1) {
                vh.view_divider.setVisibility(View.GONE);
            } else {
                vh.view_divider.setVisibility(View.VISIBLE);
            }


            final WelvilixDBMgr.SaveBean bean = getItem(position).sb;

            // Views are reused, so each bind attaches new listeners carrying this row's bean and
            // item.
            vh.ivEdit.setOnClickListener(new ClickListener(bean, item));
            vh.ivCopy.setOnClickListener(new ClickListener(bean, item));
            vh.ivShare.setOnClickListener(new ClickListener(bean, item));
            vh.iv_del.setOnClickListener(new ClickListener(bean, item));

            String path = item.getPath();
            if (!TextUtils.isEmpty(path)) {
                // The tag is set before the load, so the callback can check that a reused view
                // still waits for the same image.
                String imgid = path;
                if (!path.startsWith("url")) {
                    imgid = "file3:" + path;
                }
                vh.iv_bg.setTag(imgid);
                final ImageView iv_final = vh.iv_bg;
                Drawable drawable = asyncLoadIcon.loadDrawable(imgid,
                        new AsyncLoadIcon.ImageCallback() {

                            @Override
                            public void imageLoad(Drawable image,
                                                  String imageUrl) {
                                // Ignores a late image if the view has since been bound to a
                                // different row.
                                if (imageUrl.equals(iv_final.getTag())) {
                                    iv_final.setImageBitmap(getImageBitmap(image));
                                }
                            }
                        });
                vh.iv_bg.setImageBitmap(getImageBitmap(drawable));
                // Image rows are a square of the screen width; text-only rows show tv_hall and the
                // gap instead of tv_con.
                vh.iv_bg.setLayoutParams(new RelativeLayout.LayoutParams(
                        MyApp.width, MyApp.width));
                vh.iv_bg.setVisibility(View.VISIBLE);
                vh.tv_hall.setVisibility(View.INVISIBLE);
                vh.view_gap.setVisibility(View.INVISIBLE);
                vh.tv_con.setVisibility(View.VISIBLE);
            } else {
                vh.iv_bg.setImageDrawable(null);
                vh.iv_bg.setVisibility(View.GONE);
                vh.tv_hall.setVisibility(View.VISIBLE);
                vh.view_gap.setVisibility(View.VISIBLE);
                vh.tv_con.setVisibility(View.GONE);
            }

            vh.tv_date.setText(DateUtil.formatDate(item.getCreatetime()));

            vh.tv_reply.setText(getString(R.string.txt_reply) + " "
                    + item.getCommentsNum());

            vh.listitem_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reads the item at click time, not the one captured at bind, so counts merged
                    // after binding are used.
                    HallItem hi = getItem(position).hi;
                    // Clearing isReInit makes the next onStart apply the detail counts. The static
                    // counts are zeroed so only changes made on the detail screen are added.
                    isReInit = false;
                    ShowPicActivity.click_mykey = String.valueOf(hi.getMykey());
                    ShowPicActivity.click_num = 0;
                    ShowPicActivity.reply_num = 0;
                    ShowPicActivity.pic_path = null;
                    Intent intent = new Intent(mContext,
                            ShowPicActivity.class);
                    intent.putExtra("mykey", String.valueOf(hi.getMykey()));
                    intent.putExtra("likeNum", hi.getLikeNum());
                    intent.putExtra("replyNum", hi.getCommentsNum());
                    intent.putExtra("data_json", hi.getJs());
                    intent.putExtra("path", hi.getPath());
                    startActivity(intent);
                }
            });

            // Like state is stored per key as "mykey" plus the key, so key 42 uses "mykey42".
            boolean hasLike = SharedPreferenceUtil.getKeyBoolean("mykey"
                    + item.getMykey(), false);
            if (hasLike) {
                vh.iv_heart.setImageResource(R.drawable.heart_red);
            } else {
                vh.iv_heart.setImageResource(R.drawable.heart_gray);
            }
            final ViewHolder vhXq_final = vh;
            vh.iv_heart.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    playMusic(raw_item);
                    // A tap toggles the like. For example, likeNum 3 with no like becomes 4, the
                    // icon turns red, the flag flips to true and "1" is sent. Removing a like
                    // sends "-1". The server call runs on its own thread and its result is not
                    // awaited.
                    String like = "0";
                    boolean hasLike = SharedPreferenceUtil.getKeyBoolean("mykey"
                            + item.getMykey(), false);
                    if (hasLike) {
                        like = "-1";
                        vhXq_final.iv_heart.setImageResource(R.drawable.heart_gray);
                        item.setLikeNum(item.getLikeNum() - 1);
                        vhXq_final.tv_heart.setText(String.valueOf(item
                                .getLikeNum()));
                    } else {
                        like = "1";
                        vhXq_final.iv_heart.setImageResource(R.drawable.heart_red);
                        item.setLikeNum(item.getLikeNum() + 1);
                        vhXq_final.tv_heart.setText(String.valueOf(item
                                .getLikeNum()));
                    }

                    SharedPreferenceUtil.putKeyBoolean("mykey"
                            + item.getMykey(), !hasLike);

                    final String s = like;
                    new Thread() {

                        @Override
                        public void run() {
                            NetworkUtil.likeImg(mContext, item.getMykey(), s);
                        }

                    }.start();
                }
            });

            vh.tv_heart.setText(String.valueOf(item.getLikeNum()));

            // Text comes from the image model; a missing model or empty text shows the no-text
            // string in both text views.
            if (item.getImgData() != null
                    && item.getImgData().pModel != null) {
                String text = item.getImgData().pModel.text;
                if (TextUtils.isEmpty(text)) {
                    vh.tv_hall.setText(R.string.hall_has_no_txt);
                    vh.tv_con.setText(R.string.hall_has_no_txt);
                } else {
                    vh.tv_hall.setText(text);
                    vh.tv_con.setText(text);
                }
            } else {
                vh.tv_hall.setText(R.string.hall_has_no_txt);
                vh.tv_con.setText(R.string.hall_has_no_txt);
            }
            return convertView;
        }

        class ClickListener implements View.OnClickListener {

            WelvilixDBMgr.SaveBean sBean;
            HallItem hi;

            ClickListener(WelvilixDBMgr.SaveBean sBean, HallItem hi) {
                this.sBean = sBean;
                this.hi = hi;
            }

            @Override
            public void onClick(View v) {
                // Chooses the action by the tapped view's ID; the copy and share icons both open
                // the share screen.
                switch (v.getId()){
                    case R.id.iv_edit:
                        enterDrawActivity(sBean);
                        break;
                    case R.id.iv_copy:
                        share(sBean);
                        break;
                    case R.id.iv_share:
                        share(sBean);
                        break;
                    case R.id.iv_del:
                        delete(sBean, hi);
                        break;
                }
            }
        }

        /**
         * Removes the history row and the hall row locally, sends the server delete on a
         * background thread, and reloads the history at once without waiting for the server.
         */
        private void delete(WelvilixDBMgr.SaveBean bean, final HallItem hi) {
            dbMgr.deleteHistory(bean.save_id);
            dbMgr.deleteHall(hi.getMykey());
            new Thread(){
                public void run() {
                    NetworkUtil.deleteImgData(mContext, hi.getMykey());
                }
            }.start();
            loadHistory();
        }

        /**
         * Builds the style resources for the record's style before the canvas screen opens, and
         * passes the record's ID, type and style to it.
         */
        private void enterDrawActivity(WelvilixDBMgr.SaveBean bean) {
            needLoadHisOnStart = true;
            DrawResourceMgr.buildStyleResource(bean.style);
            Intent intent = new Intent(getActivity(), DrawCanvasActivity.class);
            intent.putExtra("save_id", bean.save_id);
            intent.putExtra("save_type", bean.save_type);
            intent.putExtra("style", bean.style);
            startActivity(intent);
        }

        /**
         * Shares the saved thumbnail. A Chinese system language opens CnShareActivity; any other
         * opens ShareActivity.
         */
        private void share(WelvilixDBMgr.SaveBean bean) {
            String path = bean.thumb;
            if (LangUtils.isChinese(LangUtils.getSysLang())) {
                Intent intent = new Intent(getActivity(), CnShareActivity.class);
                intent.putExtra("imgPath", path);
                intent.putExtra("title_tx", "title_tx");
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), ShareActivity.class);
                intent.putExtra("imgPath", path);
                intent.putExtra("title_tx", "title_tx");
                startActivity(intent);
            }
        }

        /**
         * Cuts the top-left square of the bitmap, width by width. The drawable must be a
         * BitmapDrawable, and Bitmap.createBitmap needs a height at least equal to the width.
         */
        protected Bitmap getImageBitmap(Drawable drawable) {
            Bitmap bm = (((BitmapDrawable) drawable).getBitmap());
            int width = bm.getWidth();
            return Bitmap.createBitmap(bm, 0, 0, width, width);
        }

        /**
         * Holds the views found when a row is first inflated, stored as the row's tag so reused
         * rows skip findViewById.
         */
        class ViewHolder {
            TextView tv_title;
            RelativeLayout layout;
            RelativeLayout layout_title;
            Button ib_draw;
            Button ib_share;
            RelativeLayout listitem_layout;
            TextView tv_hall;
            TextView tv_con;
            TextView tv_date;
            TextView tv_reply;
            View view_divider;
            ImageView iv_bg;
            TextView tv_heart;
            ImageView iv_heart;
            View view_gap;
            ImageView ivEdit;
            ImageView ivCopy;
            ImageView ivShare;
            ImageView iv_del;
        }
    }


    /**
     * Reads the saved history off the UI thread and rebuilds hmList from it.
     */
    private class LoadHistoryTask extends AsyncTask<Void, Integer, List<WelvilixDBMgr.SaveBean>> {

        @Override
        protected List<WelvilixDBMgr.SaveBean> doInBackground(Void... params) {

            return dbMgr.queryHistory();
        }

        @Override
        protected void onPostExecute(List<WelvilixDBMgr.SaveBean> result) {

            if (hmList == null)
                hmList = new ArrayList<HisModel>();
            // The list is rebuilt from scratch. With no history, the empty view shows and its
            // button closes the hosting activity.
            hmList.clear();
            if (result == null || result.size() == 0) {
                layout_none.setVisibility(View.VISIBLE);
                btn_goto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
            } else {
                layout_none.setVisibility(View.INVISIBLE);
                btn_goto.setOnClickListener(null);
                StringBuffer keys = new StringBuffer();
                for (WelvilixDBMgr.SaveBean sb : result) {

                    HallItem hi = beanToHallItem(sb);
                    HisModel hm = new HisModel();
                    hm.hi = hi;
                    hm.sb = sb;
                    hmList.add(hm);

                    // Only keys of zero or more go into myKeys, so rows with keys 12, -1 and 40
                    // give "[12,40]".
                    if (hi.getMykey() >= 0) {
                        if (keys.length() == 0) {
                            keys.append("[");
                        } else {
                            keys.append(",");
                        }
                        keys.append(hi.getMykey());
                    }

                }
                if (keys.length() != 0) {
                    keys.append("]");
                }
                myKeys = keys.toString();
                // The server fetch starts whenever history exists, even if myKeys is empty.
                new GetDataTask(TYPE_DATA, myKeys).execute();
            }
            // Rows show local data with zero counts right away, before the server reply is merged
            // in.
            pAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Local rows start with zero likes and comments; real counts arrive only if a later server
     * reply is merged in through mergeList.
     */
    private HallItem beanToHallItem(WelvilixDBMgr.SaveBean dbBean) {
        HallItem hi = new HallItem();
        hi.setCommentsNum(0);
        hi.setLikeNum(0);
        // createtime takes the saved date, and path takes the local thumbnail, which getView
        // prefixes with "file3:".
        hi.setCreatetime(dbBean.date);
        hi.setPath(dbBean.thumb);
        // Rows whose save name holds no key get -1, so they are left out of myKeys and are never
        // matched by a server item.
        int mykey = getMykeyByName(dbBean.save_name);
        hi.setMykey(String.valueOf(mykey));
        return hi;
    }

    /**
     * Reads save_name as a JSON object with an integer "mykey", so {"mykey":7} gives 7. Text that
     * is not JSON, or has no such field, gives -1.
     */
    private int getMykeyByName(String save_name) {
        int mykey = -1;
        try {
            JSONObject json = new JSONObject(save_name);
            mykey = json.getInt("mykey");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mykey;
    }

    /**
     * Does nothing while a pull refresh is running; otherwise it reloads the history and fetches
     * the server data again.
     */
    public void refresh() {
        if (!isRefreshing) {
            loadHistory();
        }
    }

}
