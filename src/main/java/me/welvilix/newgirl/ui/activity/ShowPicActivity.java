/*
 * Shows one picture, identified by an intent key, with its like and comment counts, and floats its
 * comments across it as scrolling danmaku text. onCreate checks the extras and then gets the
 * shared bm field in one of three ways: PicThread renders it from the JSON description (after
 * resource setup if needed), LoadImageTask resolves a "url"-prefixed path through ImageLoader, or
 * a local file is decoded directly. Each way ends in showPic, which records the file path and
 * displays bm. LoadCommentsTask fills the replys list, and the loop thread started in onStart
 * replays it through replyHandler onto the danmaku view until onStop. Likes and new comments go to
 * the network on background threads, and the public static fields click_num, reply_num and
 * pic_path hold results from this screen.
 */
package me.welvilix.newgirl.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.DanmakuFactory;
import master.flame.danmaku.ui.widget.DanmakuSurfaceView;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.bean.Reply;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.util.ResInitUtil;
import me.welvilix.newgirl.ui.util.ShareUtils;
import me.welvilix.newgirl.util.AndroidUtil;
import me.welvilix.newgirl.util.DensityUtil;
import me.welvilix.newgirl.util.DialogManager;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.ImportUtil;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.ToastUtil;
import me.welvilix.rescache.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPicActivity extends Activity implements
		ResInitUtil.ResInitListener, View.OnClickListener {

	/**
	 * Modes for LoadCommentsTask: TYPE_DATA rebuilds replys from the server plus the local
	 * database, while TYPE_MORE appends the batch that follows the last entry in replys.
	 */
	private static final String TYPE_DATA = "data";
	private static final String TYPE_MORE = "more";

	/**
	 * 制图完成的标识
	 */
	public static final int BUILD_PIC_DONE = 0;
	/**
	 * Intent extra keys; DATA_PATH holds either a local file path or a value prefixed with "url:",
	 * and at least one of DATA_PATH or DATA_JSON must be non-empty.
	 */
	public static final String DATA_PATH = "path";
	public static final String DATA_JSON = "data_json";
	/**
	 * Besides being an extra key, MYKEY + mykey is the preference key that stores whether this
	 * picture is liked, e.g. key "12" gives "mykey12".
	 */
	public static final String MYKEY = "mykey";
	public static final String LIKENUM = "likeNum";
	public static final String REPLYNUM = "replyNum";

	/**
	 * Each new danmaku takes a random text colour from this table.
	 */
	private static final int[] COLORS = { -256, -26317, -26113, -65281, -65281, -10092544, -10145024, -10158592, -10027162, -10093110, -10092545, -9987329, -10144259, -39423, -13312, -25699, -131587, -104757, -91546, -39372, -10092035, -1 };
	
	/**
	 * Path of the image file on screen; while it is empty, savePic still writes bm to the temp
	 * directory.
	 */
	private String out_path;
	private String path;
	private String jsPic;
	private DialogManager dialogManager;
	private String localPath;
	private Bitmap bm;// 拼接完成的图片
	/**
	 * Receives the text typed into the comment dialog and posts it through ReplyTask.
	 */
	private DialogManager.OnBtnListener listener = new DialogManager.OnBtnListener() {

		@Override
		public void onClick(String content) {
			new ReplyTask(content).execute();
		}
	};
	private WelvilixDBMgr dbMgr;
	private String mykey;
	public static String click_mykey;
	private int likeNum;
	private int replyNum;
	/**
	 * Net change to this picture's like state since the screen opened: -1, 0 or 1.
	 */
	public static int click_num;
	private TextView tv_heart;
	private TextView tv_comment;
	private ImageView iv_heart;
	private ImageView iv_show;
	private ImageView iv_error;
	private Context mContext;
	private RelativeLayout layout_content;
	LinearLayout layout_heart;
	private RelativeLayout layout_load;
	DanmakuSurfaceView mDanmakuView;

	private BaseDanmakuParser mParser;
	private Random random;
	private View layout_btn;
	private View title_btn_share;
	private View errorView;
	private ImageLoader imageLoader;// 图片加载器
	private int twentyDip;
	private List<Reply> replys;
	/**
	 * Created on the main thread, so it turns each Reply posted by the loop thread into a danmaku
	 * on the UI thread.
	 */
	private Handler replyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Reply r = (Reply) msg.obj;
			if (r != null) {
				addDanmaku(r);
			}
		}

	};
	private boolean soundFlag;
	private SoundPool soundPool;
	private int raw_item;
	/**
	 * Volatile so the loop thread sees onStop clearing it; each loop compares it against itself to
	 * decide whether to keep running.
	 */
	private volatile Thread replyLoop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mykey = intent.getStringExtra(MYKEY);
		// -1 marks a missing extra; replyNum may stay -1 and is then shown as is.
		likeNum = intent.getIntExtra(LIKENUM, -1);
		replyNum = intent.getIntExtra(REPLYNUM, -1);
		jsPic = intent.getStringExtra(DATA_JSON);
		path = intent.getStringExtra(DATA_PATH);

		Log.i("demo1", "jsPic:" + jsPic);
		Log.i("demo1", "likeNum:" + likeNum);
		Log.i("demo1", "mykey:" + mykey);

		// A key and like count are required, plus either a JSON description or a path; otherwise
		// the screen closes at once and nothing else is set up.
		if (TextUtils.isEmpty(mykey) || likeNum == -1
				|| (TextUtils.isEmpty(jsPic) && TextUtils.isEmpty(path))) {// 参数不全则关闭

			finish();
			return;
		}

		mContext = this;
		imageLoader = new ImageLoader(mContext, R.drawable.logogirl_gray);
		setContentView(R.layout.activity_show);
		assMgr = getAssets();
		dbMgr = new WelvilixDBMgr(this);
		initView();

		out_path = null;
		if (TextUtils.isEmpty(path)) {
			parseJson2Image();
		} else {
			Log.i("test", "path:" + path);
			// For example "url:abc" is loaded in the background from "abc", while any other path
			// is decoded synchronously here and shown straight away.
			if (path.startsWith("url")) {
				new LoadImageTask().execute();
			} else {
				out_path = path;
				bm = BitmapFactory.decodeFile(path);
				showPic(out_path);
			}
		}

		// A one-stream pool; the like sound is loaded asynchronously and played only when the
		// sound preference is on.
		soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		raw_item = soundPool.load(this, R.raw.item, 1);

		soundFlag = SharedPreferenceUtil.readSoundOn();

		random = new Random();
		twentyDip = DensityUtil.dip2px(this, 20);
		replys = new ArrayList<Reply>();
		dialogManager = new DialogManager(this);
		// The first comment load always runs in TYPE_DATA mode, whatever way the picture is
		// obtained.
		new LoadCommentsTask(TYPE_DATA).execute();
	}

	/**
	 * Expects a BitmapDrawable; it adopts its bitmap, then saves it if no file path is known yet,
	 * or shows the known path.
	 */
	protected void showImage(Drawable image) {
		bm = ((BitmapDrawable) image).getBitmap();

		if (TextUtils.isEmpty(out_path)) {
			savePic();
		} else {
			showPic(out_path);
		}
	}

	private AssetManager assMgr;

	/**
	 * When resources still need setting up, ResInitUtil is given this activity as listener, and
	 * onResInitDone starts the same rendering thread afterwards.
	 */
	public void parseJson2Image() {
		if (DrawResourceMgr.needResInit()) {
			new ResInitUtil().resInit(this, false, false);
		} else {
			layout_load.setVisibility(View.VISIBLE);

			// 如果有素材资源的数据JS，直接用本地数据;数据获取 & 绘制 >> 耗时
			Thread picThread = new PicThread();// 开启线程，避免阻塞界面
			picThread.start();
		}
	}

	/**
	 * What 999 carries a file path in obj to show; BUILD_PIC_DONE comes from PicThread, and a null
	 * bm then hides the buttons and shows the error view.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 999) {// 显示图片
				showPic((String) msg.obj);
			} else if (msg.what == BUILD_PIC_DONE) {
				if (bm != null) {// 生成图片成功，则显示图片并保存到指定的位置
					savePic();
				} else {
					layout_btn.setVisibility(View.GONE);
					title_btn_share.setVisibility(View.GONE);
					errorView.setVisibility(View.VISIBLE);
				}
			}
		};
	};

	/**
	 * Keeps the first reply for each id and preserves order, e.g. ids 5, 3, 5, 2 become 5, 3, 2.
	 */
	private List<Reply> removeDuplicateWithOrder(List<Reply> list) {
		Set<Integer> set = new HashSet<Integer>();
		List<Reply> newList = new ArrayList<Reply>();
		for (Iterator<Reply> iter = list.iterator(); iter.hasNext();) {
			Reply reply = iter.next();

			if (set.add(reply.getId())) {
				newList.add(reply);
			}

		}
		return newList;
	}

	/**
	 * Rendering runs off the main thread; the result goes into bm before the message is sent, so
	 * mHandler reads the finished bitmap.
	 */
	class PicThread extends Thread {
		@Override
		public void run() {

			bm = buildPic(jsPic);
			mHandler.sendEmptyMessage(BUILD_PIC_DONE);

			super.run();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The loop below runs until onStop clears replyLoop or a later onStart replaces it.
		replyLoop = new Thread() {
			@Override
			public void run() {
				while (replyLoop == this) {
					if (replys != null&&!replys.isEmpty()) {
						// Replies are posted one second apart and a round ends with a four-second
						// pause, e.g. three replies go out at 0, 1 and 2 s and the next round
						// starts at 6 s.
						for (int i = 0; i <replys.size(); i++) {
							
							Message msg = new Message();
							msg.what = 1;
							msg.obj = replys.get(i);
							replyHandler.sendMessage(msg);
							if (i != replys.size() - 1) {
								SystemClock.sleep(1000);
							}

						}
						SystemClock.sleep(4000);
					} else {
						// With no replies yet, the loop polls once a second until LoadCommentsTask
						// fills the list.
						SystemClock.sleep(1000);
					}
				}
			}

		};
		replyLoop.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The running loop notices on its next check, which comes after its current sleep, so it
		// can post a few more messages before stopping.
		replyLoop = null;
	}

	private void playMusic(final int soundID) {
		if (soundFlag) {
			new Thread() {
				@Override
				public void run() {
					// soundID is the id returned by load; -1 skips playback.
					if (soundID != -1)
						soundPool.play(soundID, 1, 1, 0, 0, 1);
				}
			}.start();
		}
	}

	private void initView() {

		layout_content = (RelativeLayout) findViewById(R.id.layout_content);
		layout_load = (RelativeLayout) findViewById(R.id.layout_load);
		tv_heart = (TextView) findViewById(R.id.tv_heart);
		tv_comment = (TextView) findViewById(R.id.tv_comment);
		iv_heart = (ImageView) findViewById(R.id.iv_heart);
		iv_show = (ImageView) findViewById(R.id.iv_show);

		layout_heart = (LinearLayout) findViewById(R.id.layout_heart);
		layout_btn = findViewById(R.id.layout_btn);
		errorView = findViewById(R.id.layout_error);
		iv_error = (ImageView) findViewById(R.id.iv_error);

		findViewById(R.id.title_btn_back).setOnClickListener(this);
		title_btn_share = findViewById(R.id.title_btn_share);
		title_btn_share.setOnClickListener(this);
		findViewById(R.id.layout_comment).setOnClickListener(this);

		if (LangUtils.isChinese(LangUtils.getSysLang())) {
			iv_error.setImageResource(R.drawable.unconnected_cn);
		} else {
			iv_error.setImageResource(R.drawable.unconnected);
		}
		tv_comment.setText(String.valueOf(replyNum));
		tv_heart.setText(String.valueOf(likeNum));
		// Like state when the screen opened, kept fixed so click_num measures change against it.
		final boolean outHasLike = SharedPreferenceUtil.getKeyBoolean(MYKEY
				+ mykey, false);
		if (outHasLike) {

			iv_heart.setImageResource(R.drawable.heart_p);
		} else {
			iv_heart.setImageResource(R.drawable.heart_n);
		}

		layout_heart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				playMusic(raw_item);

				// Re-reading the stored flag on each click makes successive clicks alternate
				// between like and unlike.
				boolean hasLike = SharedPreferenceUtil.getKeyBoolean(MYKEY
						+ mykey, false);
				final String likeValue;
				if (hasLike) {
					iv_heart.setImageResource(R.drawable.heart_n);
					tv_heart.setText(String.valueOf(--likeNum));
					likeValue = "-1";
					// Example: opened liked, so an unlike gives click_num -1, and liking again
					// gives 0.
					click_num = outHasLike ? -1 : 0;
				} else {
					iv_heart.setImageResource(R.drawable.heart_p);
					tv_heart.setText(String.valueOf(++likeNum));
					likeValue = "1";
					click_num = outHasLike ? 0 : 1;
				}
				SharedPreferenceUtil.putKeyBoolean(MYKEY + mykey, !hasLike);
				new Thread() {
					@Override
					public void run() {
						// The key is parsed as an int for the request; the result is only logged,
						// so the count, icon and stored flag have already changed whatever the
						// server answers.
						String result = NetworkUtil.likeImg(ShowPicActivity.this, Integer.parseInt(mykey),likeValue);
						Log.i("demo==", "likeImg:"+result);
					}
				}.start();

			}
		});

		initDanmaku();
	}

	/**
	 * The parser yields an empty collection, so all danmaku come from addDanmaku; the view starts
	 * itself once its prepared callback fires.
	 */
	private void initDanmaku() {
		// 初始化设置弹幕控件
		this.mDanmakuView = (DanmakuSurfaceView) findViewById(R.id.danmaku);
		// Drawing on top with a translucent format lets the text appear over the picture without
		// hiding it.
		mDanmakuView.setZOrderOnTop(true);
		mDanmakuView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

		// danmaku global config
		DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(2, 3); // set
															// stroke
															// thickness

		mParser = new BaseDanmakuParser() {
			@Override
			protected Danmakus parse() {
				return new Danmakus();
			}
		};

		mParser.setTimer(new DanmakuTimer());

		mDanmakuView.setCallback(new DrawHandler.Callback() {

			@Override
			public void updateTimer(DanmakuTimer timer) {

			}

			@Override
			public void prepared() {
				mDanmakuView.start();
			}
		});
		mDanmakuView.prepare(mParser);
		mDanmakuView.enableDanmakuDrawingCache(true);
	}

	/**
	 * Any exception while converting or drawing yields null, which mHandler turns into the error
	 * view.
	 */
	private Bitmap buildPic(String js) {
		Bitmap bm = null;
		try {
			bm = BitmapUtil.buildPic(ImportUtil.json2cModel(js), getAssets());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bm;
	}

	@Override
	public void onResInitDone() {
		layout_load.setVisibility(View.VISIBLE);

		// 如果有素材资源的数据JS，直接用本地数据;数据获取 & 绘制 >> 耗时
		Thread picThread = new PicThread();// 开启线程，避免阻塞界面
		picThread.start();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_btn_back) {
			finish();
		} else if (v.getId() == R.id.title_btn_share) {
			doNext();
		} else if (v.getId() == R.id.layout_comment) {
			dialogManager.showEditDialog("", listener, 40);
		}
	}

	/**
	 * 显示图片并自动保存至指定位置
	 */
	private void savePic() {
		// 保存到临时目录，已存在则直接显示
		if (bm != null && TextUtils.isEmpty(out_path)) {

			// The file name depends only on the key, e.g. key "12" gives temp_12.jpg; an existing
			// file is shown as is, otherwise saving is handed to BitmapUtil together with
			// mHandler.
			String path = FileUtil.getTempPath();
			String name = "temp_" + mykey + ".jpg";

			File file = new File(path, name);
			if (file.exists()) {
				showPic(file.getAbsolutePath());
			} else {
				BitmapUtil.saveImage(this, bm, path, name, mHandler);

			}

		}
	}

	/**
	 * Sharing does nothing until showPic has set localPath.
	 */
	private void doNext() {
		Log.i("test", "localPath:" + localPath);
		if (!TextUtils.isEmpty(localPath)) {
			ShareUtils.shareImage(this, localPath);
		}
	}

	public static String pic_path;

	/**
	 * 显示图片
	 * 
	 * @param path
	 */
	private void showPic(String path) {
		// localPath always points at the file on screen for sharing; for a JSON-rendered picture
		// the path is stored in the database, while a picture opened by path keeps the original
		// extra in out_path and pic_path.
		localPath = path;
		out_path = path;

		if (TextUtils.isEmpty(this.path)) {
			dbMgr.updateXq(mykey, out_path);
		} else {
			out_path = this.path;
		}
		pic_path = out_path;
		Log.i("test======", "path:" + pic_path);
		layout_load.setVisibility(View.GONE);
		layout_content.setVisibility(View.VISIBLE);
		iv_show.setImageBitmap(bm);

	}

	/**
	 * Background comment loader whose result replaces or extends replys in onPostExecute on the
	 * main thread.
	 */
	private class LoadCommentsTask extends AsyncTask<Void, Integer, List<Reply>> {

		private String type;

		public LoadCommentsTask(String type) {
			this.type = type;
		}

		@Override
		protected List<Reply> doInBackground(Void... params) {
			JSONObject json;

			List<Reply> list = null;
			if (TYPE_DATA.equals(type)) {
				// The newest comment id stored locally, sent to the server and used as the
				// starting point for local lookups.
				int lastcommentid = dbMgr.queryLastReply();

				String result = NetworkUtil.getCommentImg(mContext, mykey, "1",
						String.valueOf(lastcommentid));
				Log.i("test==", "mykey:" + mykey + ",result:" + result);

				try {
					json = new JSONObject(result);
					String status = json.optString("status");
					// Status "1" marks success; the update time is stored per key and the count in
					// num drives how many entries are read from res.
					if ("1".equals(status)) {
						JSONObject msg = json.optJSONObject("msg");
						String commentlastupdatetime = msg
								.optString("commentlastupdatetime");
						SharedPreferenceUtil.editCommentlastupdatetime(mykey,
								commentlastupdatetime);
						JSONArray ary = msg.optJSONArray("res");
						int num = Integer.parseInt(msg.optString("num"));
						int likeNum = Integer.parseInt(msg.optString("likeNum"));

						list = new ArrayList<Reply>();
						if (num > 0) {
							for (int i = 0; i < num; i++) {
								JSONObject res = ary.optJSONObject(i);
								Reply r = getReply(res);
								list.add(r);
							}
							dbMgr.saveReplys(list);
						}

						// Tops the list up from local storage to 25, e.g. 10 from the server with
						// a known last id asks the database for 15 more.
						if (list.size() < 25 && lastcommentid > 0) {
							List<Reply> temp = dbMgr.queryReplysFromIdLen(
									Integer.parseInt(mykey), lastcommentid, 25
											- list.size());
							if (temp != null && !temp.isEmpty()) {
								list.addAll(list.size(), temp);
							}
						}

					} else {
						list = new ArrayList<Reply>();
						if (lastcommentid > 0) {
							List<Reply> temp = dbMgr.queryReplysFromIdLen(
									Integer.parseInt(mykey), lastcommentid, 25);
							if (temp != null && !temp.isEmpty()) {
								list.addAll(temp);
							}
						}
					}
					// Duplicates between server and local results are removed before sorting by
					// Reply's own ordering.
					list = removeDuplicateWithOrder(list);
					Collections.sort(list);
				} catch (Exception e) {
					e.printStackTrace();
					list = new ArrayList<Reply>();
					if (lastcommentid > 0) {
						List<Reply> temp = dbMgr.queryReplysFromIdLen(
								Integer.parseInt(mykey), lastcommentid, 25);
						if (temp != null && !temp.isEmpty()) {
							list.addAll(temp);
						}
					}
					list = removeDuplicateWithOrder(list);
					Collections.sort(list);
				}

			} else if (TYPE_MORE.equals(type)) {

				// The next batch starts after the last reply's id; the database is tried first and
				// the server ("2") only when it has nothing.
				if (!replys.isEmpty()) {
					Reply reply = replys.get(replys.size() - 1);

					list = dbMgr.queryReplys(Integer.parseInt(mykey),
							reply.getId());
					if (list == null || list.isEmpty()) {

						String result = NetworkUtil.getCommentImg(mContext,
								mykey, "2", String.valueOf(reply.getId()));

						try {
							json = new JSONObject(result);
							String status = json.optString("status");
							if ("1".equals(status)) {
								JSONObject msg = json.optJSONObject("msg");
								JSONArray ary = msg.optJSONArray("res");
								int num = Integer
										.parseInt(msg.optString("num"));

								// This local list shadows the field, so the shared replys list is
								// changed only in onPostExecute.
								List<Reply> replys = new ArrayList<Reply>();

								if (num > 0) {
									for (int i = 0; i < num; i++) {
										JSONObject res = ary.optJSONObject(i);
										Reply r = getReply(res);
										replys.add(r);
									}
									dbMgr.saveReplys(replys);
								}
								list = removeDuplicateWithOrder(replys);
								Collections.sort(list);
							} else {
								list = null;
							}

						} catch (Exception e) {
							e.printStackTrace();
							list = null;
						}
					}

				}
			}

			return list;
		}

		/**
		 * Missing JSON fields become empty strings through optString.
		 */
		private Reply getReply(JSONObject res) {
			Reply r = new Reply();
			r.setId(res.optString("commentid"));
			r.setUid(res.optString("uid"));
			r.setContent(res.optString("content"));
			r.setMykey(res.optString("mykey"));
			r.setCreatetime(res.optString("createtime"));
			r.setLikeNum(res.optString("likeNum"));
			return r;
		}

		@Override
		protected void onPostExecute(List<Reply> result) {
			Log.i("test==", type + "==" + result);
			if (TYPE_DATA.equals(type)) {
				// TYPE_DATA replaces the list even when the result is null or empty, leaving it
				// empty; TYPE_MORE only ever appends.
				replys.clear();
				if (result != null && !result.isEmpty()) {
					replys.addAll(result);
				}
			}else if(TYPE_MORE.equals(type)){
				if (result != null && !result.isEmpty()) {
					replys.addAll(replys.size(),result);
				}
			}
		}
	}

	/**
	 * Posts one new comment and, on success, stores it locally and shows it at once.
	 */
	class ReplyTask extends AsyncTask<Void, Integer, Reply> {
		private String content;

		public ReplyTask(String content) {
			this.content = content;
		}

		@Override
		protected Reply doInBackground(Void... params) {
			String result = NetworkUtil
					.commentImg(mContext, mykey, content);
			Log.i("test==", "result:" + result);
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					String status = json.optString("status");
					// Only a status "1" response builds a Reply; any other status, empty result or
					// JSON error returns null and a failure toast.
					if ("1".equals(status)) {
						JSONObject msg = json.optJSONObject("msg");
						Reply r = new Reply();
						r.setId(msg.optString("commentid"));
						// The device id is stored as uid so addDanmaku can recognise this device's
						// own comments.
						r.setUid(AndroidUtil.getUdid(mContext));
						r.setCreatetime(msg.optString("createtime"));
						r.setMykey(mykey);
						r.setContent(content);
						dbMgr.saveReply(r);
						return r;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Reply result) {
			if (result != null) {
				ToastUtil.showToast(mContext, R.string.txt_send_success);

				// Inserted at the front so the next replay round shows it first; the comment count
				// shown rises by one.
				replys.add(0, result);
				tv_comment.setText(String.valueOf(++replyNum));
				addDanmaku(result);
				// Counts successful sends; nothing on this screen resets it.
				reply_num++;
			} else {
				ToastUtil.showToast(mContext, R.string.txt_send_fail);
			}
		}
	}

	public static int reply_num;

	private class LoadImageTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// Drops the four-character "url:" prefix, resolves it to a local file through the
			// image loader, and decodes that file off the main thread.
			String url = path
					.substring("url:".length());
			out_path = imageLoader.getSrcPath(url);
			bm = BitmapFactory.decodeFile(out_path);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// When decoding fails the placeholder is shown instead.
			if (bm == null) {
				bm = BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.logogirl_gray);
			}
			showPic(out_path);
		}

	}

	private void addDanmaku(Reply r) {
		if (r != null) {
			BaseDanmaku danmaku = null;
			// Asks the factory up to three times for a right-to-left scrolling item and gives up
			// if every attempt returns null.
			for (int i = 3; i > 0; i--) {
				danmaku = DanmakuFactory.createDanmaku(
						BaseDanmaku.TYPE_SCROLL_RL);
				if (danmaku != null) {
					break;
				}
			}
			if (danmaku != null) {
				danmaku.text = r.getContent();
				danmaku.padding = 5;
				danmaku.priority = 1;
				// Timed 100 ms past the current timer so it enters shortly after being added; the
				// text size is 20 dp in pixels.
				danmaku.time = mParser.getTimer().currMillisecond + 100;
				danmaku.textSize = twentyDip;
				danmaku.textColor = COLORS[random.nextInt(COLORS.length)];
				danmaku.textShadowColor = Color.BLACK;

				Log.i("aabbcc", "AndroidUtil.getUdid(mContext):"
						+ AndroidUtil.getUdid(mContext));
				Log.i("aabbcc", "r.getUid():" + r.getUid());
				// 自己发送的弹幕加边框
				if (AndroidUtil.getUdid(mContext).equals(r.getUid())) {
					danmaku.borderColor = Color.BLACK;
				}

				mDanmakuView.addDanmaku(danmaku);
			}

		}
	}

	@Override
	protected void onDestroy() {
		// Both checks matter because onCreate can finish early, before the danmaku view or
		// database are created.
		if (mDanmakuView != null) {
			// dont forget release!
			mDanmakuView.release();
		}
		if (dbMgr != null) {
			dbMgr.close();
		}
		super.onDestroy();
	}

}
