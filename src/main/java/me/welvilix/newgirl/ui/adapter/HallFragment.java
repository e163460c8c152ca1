/*
 * Shows a pull-to-refresh list of posts, with at most one activity card placed as the third row,
 * loading pages in the background and caching them in the local database. The first data load runs
 * when the page first becomes visible; a pull-down fetches newer posts, and reaching the last row
 * fetches older ones. Each load runs through GetDataTask, which builds the request for its type,
 * passes the JSON reply to dealResult to parse, save and merge, and then updates mListItems and
 * PullAdapter on the UI thread. The isRefreshing, isInit and isReInit flags control when loads may
 * start, and static fields on ShowPicActivity carry like, reply and picture changes back from the
 * detail screen to onStart. onCreate reads mContext, so the three-argument constructor must have
 * supplied the context and database first.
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
import android.widget.AbsListView;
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
import me.welvilix.newgirl.ui.util.ShareUtils;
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

/**
 * Hall页面
 */
public class HallFragment extends Fragment {

	/**
	 * Read from preferences in onCreate; while false, playMusic returns without starting a thread.
	 */
	private boolean soundFlag;
	private SoundPool soundPool;// 音效池
	/**
	 * Sound ID that SoundPool.load returns for the heart sound; the heart click handler passes it
	 * to playMusic.
	 */
	private int raw_item; // 爱心

	/**
	 * Set only by the three-argument constructor; the no-argument constructor leaves this and
	 * dbMgr unset, although onCreate, the adapter and the tasks all read them.
	 */
	private Context mContext;
	/**
	 * Saved under KEY_CONTENT in onSaveInstanceState and restored in onCreate.
	 */
	private String typeName;// type
	private WelvilixDBMgr dbMgr;

	private ImageLoader iLoad;
	private RelativeLayout layout_root, layout_load, layout_error;
	private ImageView iv_pic, iv_error;
	private PullToRefreshListView pListView;
	/**
	 * Backing list of PullAdapter. The NEW branch of onPostExecute replaces it with a new list,
	 * which the adapter sees because it reads this field on every call.
	 */
	private List<HallItem> mListItems;
	private PullAdapter pAdapter;

	/**
	 * Bundle key under which typeName is saved and restored.
	 */
	private static final String KEY_CONTENT = "HallFragment:Content";// 取值标识
	/**
	 * Task type for the first load; dealResult falls back to the database cache only for this
	 * type.
	 */
	private static final String TYPE_DATA = "data";
	private static final String TYPE_NEW = "new";
	private static final String TYPE_MORE = "more";

	/**
	 * Only a reply whose "status" equals this value is parsed; any other reply takes the failure
	 * path at the end of dealResult.
	 */
	private static final String TYPE_STATUS = "1";// hall返回成功的状态值

	/**
	 * Becomes true only after a DATA load delivers a non-empty list, so each time the page becomes
	 * visible before that, another DATA task starts.
	 */
	private boolean isInit;
	/**
	 * Set to false when a post opens ShowPicActivity; onStart resets it and applies the
	 * detail-screen changes once on return.
	 */
	private boolean isReInit;

	public HallFragment() {

	}

	/**
	 * Supplies the context and database that onCreate, the adapter and the tasks depend on.
	 */
	public HallFragment(String title, Context context, WelvilixDBMgr db) {
		this.typeName = title;
		this.mContext = context;
		this.dbMgr = db;
	}

	/**
	 * Plays on a new thread only when sound is enabled and the ID is not -1.
	 */
	private void playMusic(final int soundID) {
		if (soundFlag) {
			new Thread() {
				@Override
				public void run() {
					if (soundID != -1) {
						soundPool.play(soundID, 1.0f, 1.0f, 0, 0, 1.0f);
					}
				}
			}.start();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Allows one stream at a time on the system stream.
		soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		raw_item = soundPool.load(mContext, R.raw.item, 1);
		soundFlag = SharedPreferenceUtil.readSoundOn();

		iLoad = new ImageLoader(mContext, R.drawable.logogirl_gray);

		// A recreated fragment gets typeName from the saved state.
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			typeName = savedInstanceState.getString(KEY_CONTENT);
		}

		this.isInit = false;
		// Starts as true so onStart syncs nothing until a post has been clicked.
		this.isReInit = true;

		// Created before onCreateView so that getCount has a list to read as soon as the adapter
		// is attached.
		this.mListItems = new ArrayList<HallItem>();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pager_hall, null);

		layout_root = (RelativeLayout) view.findViewById(R.id.layout_root);
		layout_root.setBackgroundColor(getResources().getColor(
				R.color.base_white));
		layout_load = (RelativeLayout) view.findViewById(R.id.layout_load);
		layout_error = (RelativeLayout) view.findViewById(R.id.layout_error);
		iv_pic = (ImageView) view.findViewById(R.id.iv_pic);
		iv_error = (ImageView) view.findViewById(R.id.iv_error);
		pListView = (PullToRefreshListView) view
				.findViewById(R.id.pull_refresh_list);
		// 设置监听事件
		pListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The guard stops overlapping refresh tasks. The flag is cleared by the
						// NEW result handling, by the delayed runnable below, or by onStop.
						if (!isRefreshing) {
							isRefreshing = true;
							long time = System.currentTimeMillis();
							String label = DateUtils.formatDateTime(mContext,
									time, DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							refreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);
							// When NetworkUtil declines a refresh, the pull indicator is still
							// closed after 1000 ms so the spinner does not stay on screen.
							if (NetworkUtil.isNeedRefresh()) {
								// Records the refresh time before the task starts.
								SharedPreferenceUtil.editRefreshDate(time);

								new GetDataTask(TYPE_NEW)
										.execute();
							} else {
								Log.i("test==", "post");
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										pListView.onRefreshComplete();
										isRefreshing = false;
									}
								}
										, 1000);
							}
						}
					}
				});

		pListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Load-more runs only when NetworkUtil allows it; the refresh date is
						// updated on the same path.
						if (NetworkUtil.isNeedLoadMore()) {
							Toast.makeText(mContext, R.string.txt_load_more,
									Toast.LENGTH_SHORT).show();
							SharedPreferenceUtil
									.editRefreshDate(System.currentTimeMillis());

							new GetDataTask(TYPE_MORE)
									.execute();
						}
					}
				});

		pAdapter = new PullAdapter();
		pListView.setAdapter(pAdapter);
		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Loads lazily: the DATA task starts only when the page is visible and its first load has
		// not yet succeeded.
		if ((isVisibleToUser) && (!isInit)) {
			new GetDataTask(TYPE_DATA).execute();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Applies the changes from the detail screen. For example, likeNum 5 with click_num 1 and
		// reply_num 2 becomes 6 likes and commentsNum + 2; a non-empty pic_path replaces the row's
		// path.
		if (!isReInit) {// 从详情页返回，同步点赞、回复数和图片
			isReInit = true;
			if (!TextUtils.isEmpty(ShowPicActivity.click_mykey)) {

				int len = pAdapter.getCount();
				// Linear search by mykey, which stops at the first match.
				for (int i = 0; i < len; i++) {
					HallItem item = pAdapter.getItem(i);
					if (ShowPicActivity.click_mykey.equals(String.valueOf(item
							.getMykey()))) {
						item.setLikeNum(item.getLikeNum()
								+ ShowPicActivity.click_num);
						item.setCommentsNum(item.getCommentsNum()
								+ ShowPicActivity.reply_num);
						if(!TextUtils.isEmpty(ShowPicActivity.pic_path)){
							item.setPath(ShowPicActivity.pic_path);
						}

						pAdapter.notifyDataSetChanged();
						// Writes the change to the database so later cached loads and dealResult's
						// path lookup see the new values.
						dbMgr.updateXq(item);
						break;
					}
				}

			}
		}
	}
	
	
	/**
	 * Shared by the refresh listener, refresh() and GetDataTask; it is read and written on the UI
	 * thread.
	 */
	boolean isRefreshing;
	@Override
	public void onStop() {
		super.onStop();
		// Clears the flag so a refresh that was still running when the fragment stopped does not
		// block later pulls.
		isRefreshing = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the sound pool created in onCreate.
		soundPool.release();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(KEY_CONTENT, typeName);
	}

	/**
	 * 
	 * @param type
	 *            new和more共用,data单独使用
	 */
	private List<HallItem> dealResult(String type, String result, int lastId) {
		// Returns null on failure (except for DATA, which falls back to the cache), an empty list
		// when the server has nothing new, or otherwise the parsed items.
		List<HallItem> list = null;

		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject json = new JSONObject(result);

				String status = json.optString("status");
				if (TYPE_STATUS.equals(status)) {
					
					// Marks that at least one successful fetch happened; the DATA task then asks
					// the database for its last ID instead of using 0.
					SharedPreferenceUtil.editHasGet(true);

					JSONObject jsonMsg = json.optJSONObject("msg");
					// A missing "msg" object raises a NullPointerException, and a missing "num"
					// makes parseInt fail. Both are caught below and lead to the fallback at the
					// end.
					JSONArray aryRes = jsonMsg.optJSONArray("res");

					/** new和data时记录刷新时间 */
					if (!TYPE_MORE.equals(type)) {
						// Only NEW and DATA record the server's last update time; MORE pages leave
						// it unchanged.
						String lastupdatetime = jsonMsg.optString("lastupdatetime");
						SharedPreferenceUtil.editLastRefresh(lastupdatetime);
					}

					// 有新数据
					int num = Integer.parseInt(jsonMsg.optString("num"));
					if (num != 0) {
						list = new ArrayList<HallItem>();
						for (int i = 0; i < aryRes.length(); i++) {
							JSONObject res = aryRes.optJSONObject(i);

							String imgData = res.optString("imgData");
							HallItem item = new HallItem();
							item.setCategory(res.optString("category"));

							// Category 0 is a post: imgData is Base64-decoded into JSON and turned
							// into a CopyModel, and a post whose model cannot be built is skipped.
							if (item.getCategory() == 0) {
								String js = BASE64Util.decode(imgData);
								CopyModel cm = ImportUtil.json2cModel(js);
								if (cm == null) {
									continue;
								}
								item.setImgData(cm);
								item.setMykey(res.optString("mykey"));
								item.setUid(res.optString("uid"));
								item.setVersion(res.optString("version"));
								item.setJs(js);
								item.setLikeNum(res.optString("likeNum"));
								item.setViewNum(res.optString("viewNum"));
								item.setCommentsNum(res.optString("commentsNum"));
								item.setCreatetime(res.optString("createtime"));
								
								// The "url:" prefix tells getView to download the image. For
								// example, base "B" and path "p" give "url:Bp". If either part is
								// empty, no path is set and the row shows text only.
								String base_url = SharedPreferenceUtil.readBaseUrl();
								String path = res.optString("path");
								if(!TextUtils.isEmpty(base_url) && !TextUtils.isEmpty(path)){
									item.setPath(("url:" + base_url + path));
								}
							} else if (item.getCategory() == 1) {
								item.setTitle(res.optString("title"));
								item.setImage("url2:"
										+ res.optString("image"));
								
								// 保存最新的活动信息
								SharedPreferenceUtil.putKeyString("hd_title",
										item.getTitle());
								SharedPreferenceUtil.putKeyString("hd_image",
										item.getImage());
							}

							list.add(item);
						}

						// Saves every parsed row before DATA trims the list, so the database keeps
						// the whole page.
						dbMgr.saveXqs(list);// 存入数据库

						// For the first load, the activity is taken out, the posts are trimmed or
						// topped up to 25, then sorted and deduplicated before the activity goes
						// back in.
						if (TYPE_DATA.equals(type)) {
							HallItem hdItem = null;
							Iterator<HallItem> iter = list.iterator();
							while (iter.hasNext()) {
								HallItem hi = iter.next();
								if (hi.getCategory() == 1) {
									hdItem = hi;
									iter.remove();
									break;
								}
							}

							// For example, 30 posts keep the first 25, while 10 posts ask the
							// database for 15 more rows through queryXqsFromIdLen(lastId, 15).
							if (list.size() > 25) {
								list = list.subList(0, 25);
							} else {
								int len = 25 - list.size();
								if (len >= 0) {
									List<HallItem> his = dbMgr
											.queryXqsFromIdLen(lastId, len);
									if (his != null) {
										list.addAll(list.size(), his);
									}
								}
							}

							// With no activity in this reply, the one saved in preferences is
							// used.
							if (hdItem == null) {
								hdItem = getHdItem();
							}

							// The order comes from HallItem's compareTo.
							Collections.sort(list);
							// Server rows and database rows can overlap; duplicates are found by
							// HallItem's equals and hashCode.
							list = removeDuplicateWithOrder(list);

							if (hdItem != null) { // 防空
								// The activity item is inserted at index 2 after sorting and
								// trimming, so it stays fixed as the third row (the last one when
								// fewer than two posts remain).
								list.add(Math.min(2, list.size()), hdItem);
							}

						}
						
						//判断path是否存在
						for (HallItem hi : list) {
							// A non-empty path already stored for the post, such as one written by
							// onStart through updateXq, replaces the path built from the reply.
							if (hi.getCategory() == 0) {
								HallItem temp = dbMgr.queryXq(hi.getMykey());
								if(temp != null && !TextUtils.isEmpty(temp.getPath())){
									hi.setPath(temp.getPath());
								}
							}
						}

						return list;
					} else {// 无最新数据
						// With num 0, DATA shows the cache, while NEW and MORE get an empty list
						// that onPostExecute reports as nothing new.
						if (TYPE_DATA.equals(type)) {
							return loadData();
						} else {
							return new ArrayList<HallItem>();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (TYPE_DATA.equals(type)) {
			return loadData();
		}

		// null tells onPostExecute to show the error toast or the error screen.
		return null;
	}

	/**
	 * 加载缓存数据
	 */
	private List<HallItem> loadData() {
		// Reads cached posts through queryXqs with the current time; the MORE path passes the last
		// row's createtime instead.
		List<HallItem> list = dbMgr.queryXqs(System.currentTimeMillis());
		// An empty cache returns null, so a failed first load shows the error layout instead of an
		// empty list.
		if (list == null || list.isEmpty()) {
			return null;
		} else {
			HallItem hdItem = getHdItem();
			if (hdItem != null) {
				// Same index-2 rule as the first load.
				list.add(Math.min(2, list.size()), hdItem);
			}
		}
		return list;
	}

	/**
	 * Rebuilds the activity card from preferences; it returns null unless both the title and the
	 * image are non-empty.
	 */
	private HallItem getHdItem() {
		HallItem item = null;
		String hd_title = SharedPreferenceUtil.getKeyString("hd_title", null);
		String hd_image = SharedPreferenceUtil.getKeyString("hd_image", null);
		if (!TextUtils.isEmpty(hd_image) && !TextUtils.isEmpty(hd_title)) {
			item = new HallItem();
			item.setCategory(1);
			item.setTitle(hd_title);
			item.setImage(hd_image);
		}

		return item;
	}

	/**
	 * Keeps the first copy of each item in the order they appear. For example, [A, B, A] becomes
	 * [A, B].
	 */
	private List<HallItem> removeDuplicateWithOrder(List<HallItem> list) {
		Set<HallItem> set = new HashSet<HallItem>();
		List<HallItem> newList = new ArrayList<HallItem>();
		Iterator<HallItem> iter = list.iterator();
		while (iter.hasNext()) {
			HallItem hi = iter.next();
			if (set.add(hi)) {
				newList.add(hi);
			}
		}
		return newList;
	}

	/**
	 * Shows the pull indicator from code; it does nothing while a refresh is already running.
	 */
	public void refresh() {
		if (!isRefreshing) {
			Log.i("test==", "pListView.setRefreshing()");
			pListView.setRefreshing();
		}
	}

	/**
	 * 加载大厅数据（首次、下拉刷新、加载更多）
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<HallItem>> {
		private String type;

		public GetDataTask(String type) {
			this.type = type;
		}

		@Override
		protected List<HallItem> doInBackground(Void... params) {
			String result = null;
			// Set only by the DATA branch; the other types pass -1 to dealResult.
			int lastId = -1;

			// NEW sends the first row's mykey as the anchor, or 0 when the list is empty.
			if (TYPE_NEW.equals(type)) {
				if (!mListItems.isEmpty()) {
					HallItem item = mListItems.get(0);
					result = NetworkUtil.getImgData(mContext, NetworkUtil.ACT_NEW,
							item.getMykey(), NetworkUtil.NEW);
				} else {
					result = NetworkUtil.getImgData(mContext, NetworkUtil.ACT_NEW, 0, NetworkUtil.NEW);
				}
			} else if (TYPE_MORE.equals(type)) {
				// MORE first looks for cached rows older than the last row's createtime and uses
				// the network only when there are none. With an empty list, result stays null and
				// the user sees the error toast.
				if (!mListItems.isEmpty()) {
					HallItem hi = mListItems.get(mListItems.size() - 1);
					List<HallItem> list = dbMgr.queryXqs(hi.getCreatetime());
					if (list == null || list.isEmpty()) {
						result = NetworkUtil.getImgData(mContext, NetworkUtil.ACT_OLD,
								hi.getMykey(), NetworkUtil.NEW);
					} else {
						// Cached rows go straight to onPostExecute without dealResult, so no
						// activity card is merged in.
						return list;
					}
				}
			} else if (TYPE_DATA.equals(type)) {
				boolean hasGet = SharedPreferenceUtil.readHasGet();
				// Before any successful fetch, lastId 0 asks for the feed from the start.
				lastId = hasGet ? dbMgr.queryLastXq() : 0;
				Log.i("test==", "lastId:" + lastId);
				result = NetworkUtil.getImgData(mContext, NetworkUtil.ACT_NEW, lastId, NetworkUtil.NEW);
			}

			Log.i("test==", type + "==" + result);

			return dealResult(type, result, lastId);
		}

		@Override
		protected void onPostExecute(List<HallItem> list) {
			// null means failure: DATA switches to the error layout, while NEW and MORE show a
			// toast, and only NEW closes the pull indicator.
			if (list == null) {
				if (TYPE_DATA.equals(type)) {
					layout_load.setVisibility(View.GONE);
					layout_error.setVisibility(View.VISIBLE);
					iv_pic.setImageResource(R.drawable.unconnected_pic_gray);
					iv_error
							.setImageResource(LangUtils.isChinese() ? R.drawable.unconnected_cn
									: R.drawable.unconnected);
					layout_root.setBackgroundColor(getResources().getColor(
							R.color.base_white));
				} else {
					ToastUtil.showToast(mContext, R.string.hall_error);
					if (TYPE_NEW.equals(type)) {
						pListView.onRefreshComplete();
						isRefreshing = false;
					}
				}
			} else if (list.isEmpty()) {// 没有新数据
				if (TYPE_NEW.equals(type)) {
					ToastUtil.showToast(mContext, R.string.hall_has_no_new);
					pListView.onRefreshComplete();
					isRefreshing = false;
				} else if (TYPE_MORE.equals(type)) {
					ToastUtil.showToast(mContext, R.string.hall_has_no_more);
				} else if (TYPE_DATA.equals(type)) {
					// A DATA result can be empty when every parsed post was skipped; the loading
					// layout then stays visible.
					layout_load.setVisibility(View.VISIBLE);
				}
			} else {
				// A non-empty result hides the loading and error layouts and switches to the grey
				// list background.
				layout_load.setVisibility(View.GONE);
				layout_error.setVisibility(View.GONE);
				layout_root.setBackgroundColor(Color.LTGRAY);

				if (TYPE_NEW.equals(type)) {

					// The activity card from the new batch wins; otherwise the existing one is
					// kept. It is removed from both lists so that sorting and trimming do not move
					// it.
					HallItem hdItem = null;
					Iterator<HallItem> iter = list.iterator();
					while (iter.hasNext()) {
						HallItem hi = iter.next();
						if (hi.getCategory() == 1) {
							hdItem = hi;
							iter.remove();
							break;
						}
					}

					/** 提出原有集合的活动对象 */
					iter = mListItems.iterator();
					while (iter.hasNext()) {
						HallItem hi = iter.next();
						if (hi.getCategory() == 1) {
							if (hdItem == null) {
								hdItem = hi;
							}
							iter.remove();
							break;
						}
					}

					if (!list.isEmpty()) {
						// Adds the new rows at the front of the list before the sort.
						mListItems.addAll(0, list);
					}
					Collections.sort(mListItems);
					mListItems = removeDuplicateWithOrder(mListItems);
					if (mListItems.size() > 25) {
						// For example, 25 rows plus 4 new ones give 29, which are sorted,
						// deduplicated and cut to 25; the activity card is then inserted at index
						// 2, giving 26 rows.
						mListItems = mListItems.subList(0, 25);
					}

					if (hdItem != null) {
						mListItems.add(Math.min(2, mListItems.size()), hdItem);
					}

					pAdapter.notifyDataSetChanged();

					pListView.onRefreshComplete();
					isRefreshing = false;
				} else if (TYPE_MORE.equals(type)) {
					// Older rows are appended at the end without sorting or deduplication.
					mListItems.addAll(mListItems.size(), list);
					pAdapter.notifyDataSetChanged();
				} else if (TYPE_DATA.equals(type)) {
					// Marks the first load as done so setUserVisibleHint starts no more DATA
					// tasks.
					isInit = true;
					mListItems.clear();
					mListItems.addAll(list);
					pAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds post rows and the activity row from mListItems, reusing views through ViewHolder
	 * tags.
	 */
	class PullAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private AsyncLoadIcon asyncLoadIcon;

		public PullAdapter() {
			this.inflater = LayoutInflater.from(mContext);
			this.asyncLoadIcon = AsyncLoadIcon.getInstance();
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
		public int getItemViewType(int position) {
			// The category is the view type, so it must be 0 or 1 to stay within getViewTypeCount.
			return getItem(position).getCategory();
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder vh = null;
			int type = getItemViewType(position);

			// ListView hands back only a recycled view of the same type, so the ViewHolder already
			// has the fields this type needs.
			if (convertView == null) {
				vh = new ViewHolder();

				if (type == 0) { // 帖子

					convertView = inflater.inflate(R.layout.item_hall, parent,
							false);

					vh.listitem_layout = (RelativeLayout) convertView
							.findViewById(R.id.listitem_layout);
					vh.iv_bg = (ImageView) convertView.findViewById(R.id.iv_bg);
					vh.view_gap = convertView.findViewById(R.id.view_gap);
					vh.tv_con = (TextView) convertView.findViewById(R.id.tv_con);
					vh.tv_hall = (TextView) convertView
							.findViewById(R.id.tv_hall);
					vh.tv_date = (TextView) convertView
							.findViewById(R.id.tv_date);
					vh.tv_reply = (TextView) convertView
							.findViewById(R.id.tv_reply);
					vh.view_divider = convertView
							.findViewById(R.id.view_divider);
					vh.tv_heart = (TextView) convertView
							.findViewById(R.id.tv_heart);
					vh.iv_heart = (ImageView) convertView
							.findViewById(R.id.iv_heart);

					vh.tv_ver = (TextView) convertView
							.findViewById(R.id.tv_ver);

				} else { // 活动

					convertView = inflater.inflate(R.layout.item_huo, parent,
							false);

					vh.listitem_layout = (RelativeLayout) convertView
							.findViewById(R.id.listitem_layout);
					// Makes the activity row a square whose side is MyApp.width.
					vh.listitem_layout.setLayoutParams(new AbsListView.LayoutParams(MyApp.width, MyApp.width));
					vh.layout = (RelativeLayout) convertView
							.findViewById(R.id.layout);
					vh.layout_title = (RelativeLayout) convertView
							.findViewById(R.id.layout_title);
					vh.tv_title = (TextView) convertView
							.findViewById(R.id.tv_title);
					vh.ib_draw = (Button) convertView
							.findViewById(R.id.ib_draw);
					vh.ib_share = (Button) convertView
							.findViewById(R.id.ib_share);
					vh.view_divider = convertView
							.findViewById(R.id.view_divider);

				}

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			final HallItem item = getItem(position);
			
			Log.i("demo1", "position:" + position + "|ver:" + item.getVersion());

			if (type == 0) {

				// Hides the divider below the last row.
				if (position == getCount() - 1) {// 帖子最后一条
					vh.view_divider.setVisibility(View.GONE);
				} else{
					vh.view_divider.setVisibility(View.VISIBLE);
				}

				// 异步下载图片
				String path = item.getPath();
				if (!TextUtils.isEmpty(path)) {
					// A "url" path has its "url:" prefix removed and is loaded remotely; any other
					// path is decoded from a local file and passed through cutBitmap.
					if (path.startsWith("url")) {
						
						String url = path.substring("url:".length());
						iLoad.DisplaySquareImage(url, vh.iv_bg);
					} else {
						vh.iv_bg.setImageBitmap(ImageLoader.cutBitmap(BitmapFactory
								.decodeFile(path)));
					}

					// Shows the image as a square of side MyApp.width.
					vh.iv_bg.setLayoutParams(new RelativeLayout.LayoutParams(
							MyApp.width, MyApp.width));

					vh.iv_bg.setVisibility(View.VISIBLE);
					vh.tv_hall.setVisibility(View.INVISIBLE);
					vh.view_gap.setVisibility(View.INVISIBLE);
					vh.tv_con.setVisibility(View.VISIBLE);
				} else {
					// Without a path, the row switches to the text-only layout and clears any
					// image left over from a recycled view.
					vh.iv_bg.clearAnimation();
					vh.iv_bg.setVisibility(View.GONE);
					vh.iv_bg.setImageDrawable(null);
					vh.tv_hall.setVisibility(View.VISIBLE);
					vh.view_gap.setVisibility(View.VISIBLE);
					vh.tv_con.setVisibility(View.GONE);
				}

				vh.tv_date.setText(DateUtil.formatDate(item.getCreatetime()));
				
				String version = item.getVersion();
				if(TextUtils.isEmpty(version)){
					vh.tv_ver.setText("");
				}else{
					vh.tv_ver.setText(getString(R.string.txt_version)+item.getVersion());
				}
				
				vh.tv_reply.setText(item.getCommentsNum() + "");
				vh.listitem_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the item when the click happens; the static fields are reset so
						// that onStart adds only the changes made on the detail screen.
						HallItem hi = mListItems.get(position);

						isReInit = false;
						ShowPicActivity.click_mykey = String.valueOf(hi
								.getMykey());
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

				// Whether this device liked the post is stored in preferences under "mykey" plus
				// the post key.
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

						// Toggles the like locally, updating the icon, the count and the stored
						// flag, then sends "1" or "-1" on a background thread. For example, 5
						// likes not yet liked become 6 and send "1"; the server reply is only
						// logged.
						playMusic(raw_item);

						boolean hasLike = SharedPreferenceUtil.getKeyBoolean(
								"mykey" + item.getMykey(), false);

						final String like;
						if (hasLike) {
							vhXq_final.iv_heart
									.setImageResource(R.drawable.heart_gray);
							item.setLikeNum(item.getLikeNum() - 1);
							vhXq_final.tv_heart.setText(String.valueOf(item
									.getLikeNum()));

							like = "-1";
						} else {
							vhXq_final.iv_heart
									.setImageResource(R.drawable.heart_red);
							item.setLikeNum(item.getLikeNum() + 1);
							vhXq_final.tv_heart.setText(String.valueOf(item
									.getLikeNum()));

							like = "1";
						}

						SharedPreferenceUtil.putKeyBoolean("mykey"
								+ item.getMykey(), !hasLike);

						// 点赞同步到服务器
						new Thread() {
							@Override
							public void run() {
								String result = NetworkUtil.likeImg(mContext,
										item.getMykey(), like);

								Log.i("test", "likeImg:" + result);
							}
						}.start();
					}
				});
				vh.tv_heart.setText(String.valueOf(item.getLikeNum()));

				// Shows the text from the post's CopyModel, or a placeholder string when the model
				// or its text is missing.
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

			} else {

				if (position == getCount() - 1) {// 活动最后一条
					vh.view_divider.setVisibility(View.GONE);
				} else {
					vh.view_divider.setVisibility(View.VISIBLE);
				}

				// 异步加载活动封面
				final String imgid = item.getImage();
				// The tag holds the image key so the async callback sets the background only if
				// this recycled row still shows the same card. The value loadDrawable returns is
				// applied right away.
				vh.layout_title.setTag(imgid);
				final RelativeLayout layout_final = vh.layout_title;
				Drawable drawable = asyncLoadIcon.loadDrawable(imgid,
						new AsyncLoadIcon.ImageCallback() {
							@Override
							public void imageLoad(Drawable image, String imageUrl) {
								if (imageUrl.equals((layout_final.getTag()))) {
									layout_final.setBackgroundDrawable(image);
								}
							}
						});

				vh.layout_title.setBackgroundDrawable(drawable);

				vh.tv_title.setText(item.getTitle());

				/* 绑定监听器 */
				vh.ib_draw.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Closes the host activity.
						getActivity().finish();
					}
				});
				vh.ib_share.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Shares text through ShareUtils.
						ShareUtils.shareText(mContext);
					}
				});
			}

			return convertView;
		}

		/**
		 * Holds the views of one row; each row type fills only its own subset of fields.
		 */
		class ViewHolder {
			RelativeLayout listitem_layout, layout, layout_title;
			View view_gap, view_divider;
			ImageView iv_bg, iv_heart;
			TextView tv_con, tv_reply, tv_title, tv_heart, tv_hall, tv_date,tv_ver;
			Button ib_draw, ib_share;
		}

		/**
		 * drawble转化为bitmap，并且截取中间区域图片
		 * 
		 * @param drawable
		 */
		protected Bitmap getImageBitmap(Drawable drawable) {
			// Expects a BitmapDrawable. It returns the width-by-width square at the top-left
			// corner, so Bitmap.createBitmap throws if the bitmap is shorter than it is wide.
			BitmapDrawable bd = (BitmapDrawable) drawable;
			Bitmap bm = bd.getBitmap();
			int width = bm.getWidth();
			// 截取图片中间
			return Bitmap.createBitmap(bm, 0, 0, width, width);
		}
	}

}
