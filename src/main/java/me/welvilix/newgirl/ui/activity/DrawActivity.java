/*
 * Splash screen that picks a save folder and a language-specific splash image, then either opens a
 * picture named by a push notification or runs resource initialization and goes on to
 * GuideActivity. A non-empty "result" extra sends onCreate through readTpush, where UpdateXqTask
 * refreshes that item before opening ShowPicActivity; any failure there falls back to initRes.
 * onResInitDone and the walkthrough's start button share SP_FEELING_END and resInitDone, so
 * whichever finishes second calls gotoMain. A launcher shortcut is created once, guarded by a
 * stored flag.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.MyConstants;
import me.welvilix.newgirl.R;
import me.welvilix.newgirl.bean.CopyModel;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.ui.util.AnalyAgent;
import me.welvilix.newgirl.ui.util.ResInitUtil;
import me.welvilix.newgirl.ui.widget.LoadingAniView;
import me.welvilix.newgirl.util.BASE64Util;
import me.welvilix.newgirl.util.ImportUtil;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.PhoneUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawActivity extends FragmentActivity implements ResInitUtil.ResInitListener {
	private Activity mActivity;
	/**
	 * Key of the stored flag that marks the feelings walkthrough as finished. onResInitDone reads
	 * it with default true, so an unset key counts as finished.
	 */
	public static String SP_FEELING_END = "SharedPreference_feeling_end";

	private View feelingsLayout;
	private RelativeLayout loadingLayout;
	private ImageView ivSplash;
	/**
	 * Chooses the splash drawable, the default save-folder name and the start-button background.
	 */
	private boolean isChinese;

	private ViewPager fPager;
	private FeelingsAdapter fAdapter;
	private List<ImageView> stepIvList;

	/**
	 * Set only when initialization ends before the start button is pressed; the button reads it to
	 * choose between going on and hiding the pager.
	 */
	private boolean resInitDone = false;
	private WelvilixDBMgr dbMgr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		mActivity = this;
		feelingsLayout = findViewById(R.id.feelings_layout);
		loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
		ivSplash = (ImageView) findViewById(R.id.iv_splash);

		// Must be set before setSavePath, whose last fallback depends on it.
		isChinese = LangUtils.isChinese(LangUtils.getSysLang());
		if (isChinese) {
			ivSplash.setImageResource(R.drawable.splash_c);
		} else {
			ivSplash.setImageResource(R.drawable.splash_e);
		}
		setSavePath();

		// A non-empty value marks a launch from a push notification.
		String result = getIntent().getStringExtra("result");
		Log.i("test", "result:" + result);
		if (TextUtils.isEmpty(result)) {
			initRes();
		} else {
			// readTpush opens the pushed picture, or falls back to initRes.
			readTpush();
		}

		// createDeskShortCut stores the flag itself, so this runs on first launch only.
		if (!SharedPreferenceUtil.readShortCut()) {
			createDeskShortCut();
		}
		dbMgr= new WelvilixDBMgr(this);
	}

	/**
	 * For a new install the walkthrough flag is stored as done before init starts, so
	 * onResInitDone goes straight to gotoMain.
	 */
	private void initRes() {
		boolean ifIsNew = false;
		if (PhoneUtil.isNew(this)) {
			ifIsNew = true;
			SharedPreferenceUtil.putKeyBoolean(SP_FEELING_END, true);
		}
		new ResInitUtil().resInit(this, true, ifIsNew);
	}

	/**
	 * A stored non-empty path skips everything. Otherwise an existing NAME_CN folder under SDPATH
	 * wins, then an existing NAME_EN folder, and only if neither exists does the language pick the
	 * name. For example, an English system with only the NAME_CN folder present still stores the
	 * NAME_CN path. The folder is not created here.
	 */
	private void setSavePath() {
		String path = SharedPreferenceUtil.getKeyString(MyConstants.NAME_KEY, null);
		if (TextUtils.isEmpty(path)) {
			path = MyConstants.SDPATH + File.separator + MyConstants.NAME_CN;
			File file_cn = new File(path);
			if (file_cn.exists()) {
				SharedPreferenceUtil.putKeyString(MyConstants.NAME_KEY, path);
			} else {
				path = MyConstants.SDPATH + File.separator + MyConstants.NAME_EN;
				File file_en = new File(path);
				if (file_en.exists()) {
					SharedPreferenceUtil.putKeyString(MyConstants.NAME_KEY, path);
				} else {
					String name = isChinese ? MyConstants.NAME_CN : MyConstants.NAME_EN;
					path = MyConstants.SDPATH + File.separator + name;
					SharedPreferenceUtil.putKeyString(MyConstants.NAME_KEY, path);
				}
			}
		}
	}

	/**
	 * The empty body swallows Back, so the splash cannot be dismissed by it.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// One animation view: a later focus (after a dialog, say) finds it there.
		if (hasFocus && loadingLayout.getChildCount() == 0) {
			// The layout's width and height are read here because the window has been laid out by
			// the time it gains focus. The colour argument is opaque grey.
			final LoadingAniView aniview = new LoadingAniView(mActivity, loadingLayout.getWidth(), loadingLayout.getHeight(), 0xff888888);
			loadingLayout.addView(aniview);
			aniview.startAni();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onPause() {
		AnalyAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyAgent.onResume(this);
	}

	private void readTpush() {
		// Returns the clicked push message, or null when there is none; null falls back to normal
		// initialization.
		XGPushClickedResult click = XGPushManager.onActivityStarted(DrawActivity.this);
		if (click != null) {
			String json = click.getCustomContent();
			Log.d("demo1", "json:" + json);
			new UpdateXqTask(json).execute();
		} else {
			initRes();
		}
	}

	/**
	 * Builds the walkthrough pager with its three step dots and makes the walkthrough layout
	 * visible.
	 */
	private void initFeeling() {
		fPager = (ViewPager) findViewById(R.id.welvilix_feelings);
		fAdapter = new FeelingsAdapter(getSupportFragmentManager());
		fPager.setOnPageChangeListener(new FeelingListener());
		fPager.setAdapter(fAdapter);
		stepIvList = new ArrayList<ImageView>();
		stepIvList.add((ImageView) findViewById(R.id.feelings_step1));
		stepIvList.add((ImageView) findViewById(R.id.feelings_step2));
		stepIvList.add((ImageView) findViewById(R.id.feelings_step3));
		feelingsLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * ResInitUtil callback. If the walkthrough is not yet finished, this only records that init is
	 * done and leaves navigation to the start button.
	 */
	@Override
	public void onResInitDone() {
		if (SharedPreferenceUtil.getKeyBoolean(SP_FEELING_END, true)) {
			gotoMain();
		} else {
			resInitDone=true;
		}
	}

	/**
	 * Registers this splash with the app object before starting GuideActivity; the splash itself
	 * is not finished here.
	 */
	private void gotoMain() {
		((MyApp)MyApp.app()).setSplashActivity(this);
		Intent intent = new Intent(mActivity, GuideActivity.class);
		startActivity(intent);
	}

	class FeelingListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		/**
		 * index++ compares before incrementing, so position 1 gives the second dot the selected
		 * drawable and the other two the unselected one.
		 */
		@Override
		public void onPageSelected(int position) {
			int index = 0;
			for (ImageView iv : stepIvList) {
				if (index++ == position) {
					iv.setImageResource(R.drawable.step_point_d);
				} else {
					iv.setImageResource(R.drawable.step_point_u);
				}
			}
		}

	}

	class FeelingsAdapter extends FragmentPagerAdapter {
		private final List<FeelingFragment> steps = new ArrayList<FeelingFragment>();

		public FeelingsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Indexes steps directly, so position must be below getCount.
			return steps.get(position);
		}

		@Override
		public int getCount() {
			return steps.size();
		}
	}

	class FeelingFragment extends Fragment {
		ImageView feelingIv;
		Button feelingBtn;
		TextView feelingTv1;
		FeelStep step;
		boolean showStart = false;

		public FeelingFragment() {
		}

		public FeelingFragment(FeelStep step, boolean showStart) {
			this.step = step;
			this.showStart = showStart;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_feeling, container,
					false);
			initView(view);
			return view;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
		}

		private void initView(View view) {
			feelingIv = (ImageView) view.findViewById(R.id.fragment_iv);
			feelingBtn = (Button) view.findViewById(R.id.fragment_btn);
			feelingTv1 = (TextView) view.findViewById(R.id.fragment_tv1);
			feelingTv1.setText(step.text1);
			// inScaled false decodes the image at its own pixel size. It is then stretched onto a
			// screen-sized ARGB_8888 bitmap with filtering and dithering, without keeping the
			// aspect ratio. For example, a 720x1280 source on a 1080x1920 screen is scaled by 1.5
			// on both axes. The source is recycled because only the copy is displayed.
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inScaled = false;
			Bitmap bm = BitmapFactory.decodeResource(getResources(),
					step.imgId, opt);
			DisplayMetrics dm = new DisplayMetrics();
			DrawActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			Bitmap cBm = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(cBm);
			Paint p = new Paint();
			p.setFilterBitmap(true);
			p.setDither(true);
			c.drawBitmap(bm, null, new Rect(0, 0, width, height), p);
			bm.recycle();
			feelingIv.setImageBitmap(cBm);
			// Only a step built with showStart shows the start button, and its text is hidden in
			// exchange.
			if (showStart) {
				if (isChinese) {
					feelingBtn
							.setBackgroundResource(R.drawable.feel_start_btn_c);
				}
				feelingBtn.setVisibility(View.VISIBLE);
				feelingBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The flag is stored before resInitDone is checked. If init is still
						// running, the pager is hidden, and onResInitDone will later find the flag
						// set and call gotoMain.
						SharedPreferenceUtil.putKeyBoolean(SP_FEELING_END, true);
						if(resInitDone){
							gotoMain();
						} else {
							feelingsLayout.setVisibility(View.INVISIBLE);
						}
					}
				});
				feelingTv1.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Holds resource ids: one drawable and two strings.
	 */
	class FeelStep {
		int imgId;
		int text1;
		int text2;

		private FeelStep(int imgId, int text1, int text2) {
			this.imgId = imgId;
			this.text1 = text1;
			this.text2 = text2;
		}
	}

	/**
	 * doInBackground returns true only when the pushed mykey already exists in the local database.
	 * The network reply is parsed and saved if usable, but true is also returned when the reply is
	 * empty or its status is not "1", and then the stored copy is opened. A JSONException gives
	 * false, which leads to initRes.
	 */
	private class UpdateXqTask extends AsyncTask<Void, Integer, Boolean> {

		/**
		 * Stays -1 only if parsing fails before optInt runs. optInt returns 0 for a missing key.
		 */
		private int mykey = -1;
		private String content;

		public UpdateXqTask(String content) {
			this.content = content;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (!TextUtils.isEmpty(content)) {
				JSONObject contentJson;
				try {
					contentJson = new JSONObject(content);
					mykey = contentJson.optInt("mykey");
					Log.d("demo1", "mykey:" + mykey);
					// only items already stored locally are refreshed
					if (dbMgr.queryXq(mykey) != null) {
						// Sends a one-element JSON array, so mykey 42 goes out as "[42]".
						String result = NetworkUtil.updateImgData(DrawActivity.this, "[" + mykey + "]");
						Log.d("demo1", "h result:" + result);
						List<HallItem> list = new ArrayList<HallItem>();
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							String status = json.optString("status");
							if ("1".equals(status)) {
								SharedPreferenceUtil.editHasGet(true);
								JSONObject jsonMsg = json.optJSONObject("msg");
								JSONArray aryRes = jsonMsg.optJSONArray("res");
								// Only category 0 entries are decoded: imgData is Base64-decoded
								// to JSON and turned into a CopyModel, and the entry is skipped if
								// that yields null. Entries of other categories are added with
								// only their category set.
								for (int i = 0; i < aryRes.length(); i++) {
									JSONObject res = aryRes.optJSONObject(i);
									String imgData = res.optString("imgData");
									HallItem item = new HallItem();
									item.setCategory(res.optString("category"));
									if (item.getCategory() == 0) {
										String str = BASE64Util.decode(imgData);
										CopyModel cm = ImportUtil.json2cModel(str);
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
										// The path is stored only when both parts are non-empty,
										// as "url:" plus the base URL plus the path; base B and
										// path p give "url:Bp".
										if (!TextUtils.isEmpty(base_url) && !TextUtils.isEmpty(path)) {
											item.setPath("url:" + base_url + path);
										}
									}
									list.add(item);
								}
							}
						}
						Log.d("demo1", "list:" + list.size());
						if (!list.isEmpty()) {
							dbMgr.saveXqs(list);
						}
					} else {
						return false;
					}
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Re-reads the item from the database so the extras reflect the refreshed copy. The
			// splash then finishes so it does not stay underneath ShowPicActivity.
			if (result && mykey != -1) {
				HallItem hi = dbMgr.queryXq(mykey);
				Intent intent = new Intent(DrawActivity.this, ShowPicActivity.class);
				intent.putExtra("mykey", String.valueOf(hi.getMykey()));
				intent.putExtra("likeNum", hi.getLikeNum());
				intent.putExtra("replyNum", hi.getCommentsNum());
				intent.putExtra("data_json", hi.getJs());
				intent.putExtra("path", hi.getPath());
				startActivity(intent);
				finish();
			} else {
				initRes();
			}
		}
	}

	/**
	 * The shortcut relaunches this activity as a launcher entry excluded from recents, and
	 * "duplicate" false is sent with it. When this activity was started with
	 * ACTION_CREATE_SHORTCUT, the shortcut intent is returned as the result and the activity
	 * finishes. Otherwise it is broadcast to the launcher's install-shortcut action.
	 */
	public void createDeskShortCut() {
		SharedPreferenceUtil.editShortCut(true);
		String action = getIntent().getAction();
		Intent shortcutIntent = new Intent();
		shortcutIntent.setClass(this, DrawActivity.class);
		shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		Intent intent = new Intent();
		intent.putExtra("duplicate", false);
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			setResult(RESULT_OK, intent);
			finish();
		} else {
			intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			sendBroadcast(intent);
		}
	}

}
