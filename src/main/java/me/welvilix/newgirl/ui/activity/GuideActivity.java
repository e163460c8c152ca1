/*
 * Runs the home screen where the user picks one of two drawing styles, or a downloadable one, and
 * then opens the drawing canvas once the drawing resources are ready. onResume starts resource
 * initialization when DrawResourceMgr needs it, and onResInitDone sets resFlag so later choices
 * can go ahead. Each choice passes through checkBeforeDraw, which may hold it in tmpId while an
 * update notice is shown; DismissListener replays it when that notice closes. startDraw either
 * builds resources at once, or initializes them on a background thread and finishes on the main
 * thread through FaceHandler, with goStyle carrying the style between them. An embedded web view
 * hands its downloads to the system DownloadManager, and a broadcast receiver installs each
 * finished file.
 */
package me.welvilix.newgirl.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.R;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.task.BtnListener;
import me.welvilix.newgirl.task.DownloadTask;
import me.welvilix.newgirl.ui.FeedbackAgentEx;
import me.welvilix.newgirl.ui.util.AnalyAgent;
import me.welvilix.newgirl.ui.util.ResInitUtil;
import me.welvilix.newgirl.util.ApkUtils;
import me.welvilix.newgirl.util.DialogManager;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.PhoneUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.UpdateUtils;

public class GuideActivity extends Activity
		implements ResInitUtil.ResInitListener, AdapterView.OnItemClickListener {
	/**
	 * One day in milliseconds (1000 × 60 × 60 × 24 = 86,400,000); appTop reloads the web page only
	 * after this much time has passed since the stored time.
	 */
	public static final long REPEAT_TIME = 1000 * 60 * 60 * 24;
	/**
	 * Same one-day span; showUpdateTips raises updateTipsFlag at most once per this interval.
	 */
	public static final long TIPS_TIME = 1000 * 60 * 60 * 24;

	/**
	 * Sent by ResThread when resource initialization finishes; FaceHandler reacts by building
	 * goStyle and opening the canvas.
	 */
	private static final int R_HD_RELOAD_DONE = 3;

	private ImageView ivGuide;
	private ImageView ivSetting;
	private ImageView ivSound;

	/**
	 * SoundPool sample ids stay -1 until onCreate loads them; the choose methods skip playback
	 * while an id is -1.
	 */
	private int raw_item = -1;
	private int raw_dy = -1;
	private int raw_jxd = -1;

	/**
	 * Stays false until resources need no initialization or onResInitDone fires; while it is
	 * false, checkBeforeDraw holds every style choice back.
	 */
	private boolean resFlag = false;
	/**
	 * Raised by showUpdateTips; checkBeforeDraw clears it before showing the notice, so each
	 * raised tip is shown once.
	 */
	private boolean updateTipsFlag = false;
	/**
	 * Mirrors the stored sound preference; playMusic plays only while it is true.
	 */
	private boolean soundFlag = false;

	private UpdateUtils upUtil;
	private FaceHandler handler;
	private Activity mActivity;
	/**
	 * Written by startDraw before ResThread starts, and read by the handler on the main thread
	 * after initialization.
	 */
	private String goStyle;
	private Context mContext;

	private DialogManager dialogManager;

	private ImageView iv_tip_download;// 文件下载提示图标
	private boolean isCn = false;// 是否中文手机

	// 清理大师链接地址
	private WebView webview;

	private String url = "http://www.partner-host.example/download.php?action=ForAndroid&sys=welvilix";
	private ImageView iv_history;

	private GuideDialogMgr dMgr;
	private FeedbackAgentEx agent;
	private UMSocialService mController;

	// 资源初始化或更新提示时暂存所选的风格：0 为 dy，1 为 jxd
	int tmpId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MyApp) MyApp.app()).finishSplashActivity();
		setContentView(R.layout.activity_guide);
		mActivity = this;
		mContext = this;

		handler = new FaceHandler();
		upUtil = new UpdateUtils(mActivity, new GUpdateListener());
		// The result of the update check comes back through GUpdateListener.
		upUtil.checkUpdate(this);
		ivGuide = (ImageView) findViewById(R.id.iv_guide_tip);
		ivSound = (ImageView) findViewById(R.id.iv_guide_sound);
		iv_history = (ImageView) findViewById(R.id.guide_history);
		ivSetting = (ImageView) findViewById(R.id.iv_guide_setting);
		iv_tip_download = (ImageView) findViewById(R.id.iv_tip_download);

		// 判断语言
		isCn = LangUtils.isChinese(LangUtils.getSysLang());
		// The stored new-resource flag decides whether the download hint icon shows; tapping the
		// download button clears it.
		boolean flag = SharedPreferenceUtil.readNewRes();
		iv_tip_download.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);

		if (isCn) {
			ivGuide.setImageResource(R.drawable.guide_tip_c);
			iv_history.setImageResource(R.drawable.btn_history_sel_c);
		} else {
			ivGuide.setImageResource(R.drawable.guide_tip_e);
			iv_history.setImageResource(R.drawable.btn_history_sel_e);
		}

		// Allows one stream at a time, so a new sound replaces the one still playing.
		soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);

		raw_dy = soundPool.load(this, R.raw.dy, 1);
		raw_jxd = soundPool.load(this, R.raw.jxd, 1);
		raw_item = soundPool.load(mContext, R.raw.item, 1);

		soundFlag = SharedPreferenceUtil.readSoundOn();
		checkSound();

		// Logs the Base64 SHA digest of each signing certificate of the named package.
		keyhash();

		dialogManager = new DialogManager(mContext);

		// The social controller is kept so onActivityResult can route sign-on results to it.
		mController = UMServiceFactory.getUMSocialService("me.welvilix.mygirl",
				RequestType.SOCIAL);

		initWeb();
		dMgr = new GuideDialogMgr(mContext);

		// Outer and inner rings on both sides spin with two different animations.
		View roundOL = findViewById(R.id.l_o_round);
		View roundIL = findViewById(R.id.l_i_round);
		View roundOR = findViewById(R.id.r_o_round);
		View roundIR = findViewById(R.id.r_i_round);
		Animation aniOL = AnimationUtils.loadAnimation(mContext,
				R.anim.guide_round_w);
		Animation aniIL = AnimationUtils.loadAnimation(mContext,
				R.anim.guide_round_n);
		Animation aniOR = AnimationUtils.loadAnimation(mContext,
				R.anim.guide_round_w);
		Animation aniIR = AnimationUtils.loadAnimation(mContext,
				R.anim.guide_round_n);
		roundOL.startAnimation(aniOL);
		roundIL.startAnimation(aniIL);
		roundOR.startAnimation(aniOR);
		roundIR.startAnimation(aniIR);
	}

	private void checkUpdateNotify() {
	}

	private boolean clFlag = false;
	private boolean crFlag = false;

	private void checkSound() {
		if (soundFlag) {
			ivSound.setImageResource(R.drawable.guide_sound_on);
		} else {
			ivSound.setImageResource(R.drawable.guide_sound_off);
		}
	}

	/**
	 * Toggles the stored preference and rereads it, so soundFlag and the icon show what was
	 * actually saved.
	 */
	private void changeSound() {
		boolean flag = SharedPreferenceUtil.readSoundOn();
		SharedPreferenceUtil.editSoundOn(!flag);
		soundFlag = SharedPreferenceUtil.readSoundOn();
		checkSound();
	}

	public void keyhash() {
		try {
			// If the package is not installed, the NameNotFoundException only prints a stack trace
			// and nothing is logged.
			PackageInfo info = getPackageManager().getPackageInfo("me.welvilix.mygirl",
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
				Log.d("KeyHash:", keyHash);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onPause() {
		AnalyAgent.onPause(this);
		super.onPause();
	}

	private DownloadManager dm;

	@SuppressLint("SetJavaScriptEnabled")
	private void initWeb() {
		// JavaScript is enabled, every link opens inside this view, the view appears only when
		// loading reaches 100, and downloads go to DownloadManager.
		dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		webview = (WebView) findViewById(R.id.web);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps navigation inside this web view
				// rather than handing it to another app.
				view.loadUrl(url);
				return true;// 需要设置为true
			}
		});
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					// The web view stays hidden until a page has fully loaded.
					webview.setVisibility(View.VISIBLE);
				}
			}
		});
		webview.setDownloadListener(new MyWebViewDownLoadListener());
	}

	@SuppressLint("NewApi")
	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Toast.makeText(GuideActivity.this, R.string.cleanwiz_download, Toast.LENGTH_SHORT)
					.show();
			Log.d("demo1", "outUrl:" + url);
			// The file name is the text after the last slash, so ".../a/b.apk" gives "b.apk"; with
			// no slash, -1 + 1 = 0 keeps the whole URL.
			String name = url.substring(url.lastIndexOf("/") + 1);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			// 在通知栏中显示
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			}
			// Saved in the public Downloads directory under that name.
			request.setDestinationInExternalPublicDir(
					Environment.DIRECTORY_DOWNLOADS, name);
			dm.enqueue(request);
			// The receiver hears every download-complete broadcast; queryDownloadStatus narrows it
			// down by the id in the intent.
			registerReceiver(receiver, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// get the refid from the download manager
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			queryDownloadStatus(id);
		}

	};

	/**
	 * Reads the single row for this id, and acts only on success, which installs the local file,
	 * or failure, which removes the entry; the other states do nothing. The cursor is closed
	 * whether or not a row was found.
	 */
	private void queryDownloadStatus(long id) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);
		Cursor c = dm.query(query);
		if (c != null && c.moveToFirst()) {
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			String filename = c.getString(c
					.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
			Log.i("test==", "filename:" + filename);
			switch (status) {
			case DownloadManager.STATUS_PAUSED:

				break;
			case DownloadManager.STATUS_PENDING:
				break;
			case DownloadManager.STATUS_RUNNING:
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				// 完成
				ApkUtils.installApk(this, filename);
				break;
			case DownloadManager.STATUS_FAILED:
				// 清除已下载的内容
				dm.remove(id);
				break;
			}
		}
		if (c != null) {
			c.close();
		}
	}

	@Override
	protected void onResume() {
		// Checked on every resume; resFlag stays false until ResInitUtil calls onResInitDone on
		// this activity.
		if (DrawResourceMgr.needResInit()) {
			new ResInitUtil().resInit(this, false, PhoneUtil.isNew(this));
			resFlag = false;
		} else {
			resFlag = true;
		}

		// A new feedback agent is made on each resume; its sync reports developer replies to
		// FeedBackListener, which sets the stored feedback-new flag.
		agent = new FeedbackAgentEx(this);
		agent.getDefaultConversation().sync(
				new FeedBackListener());

		AnalyAgent.onResume(this);
		super.onResume();
	}

	public void onClickEvent(View v) {
		switch (v.getId()) {
		case R.id.guide_history:
			playMusic(raw_item);
			startActivity(new Intent(this, HallActivity.class));
			break;
		case R.id.left_girl:
			chooseDy();
			break;
		case R.id.right_girl:
			chooseJxd();
			break;

		case R.id.iv_guide_setting:
			// Puts back the normal settings image that showUpdateTips replaced with the alternate
			// one.
			ivSetting.setImageResource(R.drawable.guide_btn_setting);
			Intent i = new Intent();
			i.setClass(this, SettingActivity.class);
			startActivity(i);
			break;
		case R.id.iv_guide_sound:
			changeSound();
			break;
		case R.id.iv_guide_download:
			// Opening the cache clears the new-resource flag and hides the hint icon.
			dMgr.showCache();
			SharedPreferenceUtil.editNewRes(false);
			iv_tip_download.setVisibility(View.INVISIBLE);
			break;
		}
	}

	/**
	 * If more than REPEAT_TIME has passed since the stored time, the page loads in the embedded
	 * web view and the time is saved. For example, a last load at 10:00 yesterday and now 10:01
	 * gives 86,460,000 > 86,400,000. Otherwise the recommendation URL opens in WebviewActivity.
	 */
	private void appTop() {
		long time = new Date().getTime();
		if (time - SharedPreferenceUtil.readCleanWiz() > REPEAT_TIME) {
			webview.loadUrl(url);
			SharedPreferenceUtil.editCleanWiz(time);
		} else {
			// 去加载软件的链接页面
			try {
				// Language parameter is "0" for a Chinese system and "1" for any other.
				String s = LangUtils.isChinese(LangUtils.getSysLang()) ? "0"
						: "1";
				String appid = "welvilix";
				String sys = "1";
				String version = MyApp.getVersion(this);
				String channel = "1";

				StringBuffer uriStr = new StringBuffer(
						"http://www.app-host.example/getRecommendUrl.php");
				uriStr.append("?");
				uriStr.append("lang=").append(s).append("&");
				uriStr.append("appid=").append(appid).append("&");
				uriStr.append("sys=").append(sys).append("&");
				uriStr.append("version=").append(version).append("&");
				uriStr.append("channel=").append(channel);
				Intent intent = new Intent(this, WebviewActivity.class);
				intent.putExtra("url", uriStr.toString());
				startActivity(intent);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * When checkBeforeDraw holds the choice back, the choice is kept as tmpId 1; otherwise it
	 * plays the sound, starts drawing and records an analytics event.
	 */
	private void chooseJxd() {
		if (checkBeforeDraw()) {
			tmpId = 1;
		} else {
			if (raw_jxd != -1) {
				playMusic(raw_jxd);
			}
			startDraw("res_style_jxd");
			AnalyAgent.onBtnGuide(this, "gmListJxd");
		}
	}

	/**
	 * Same as chooseJxd, but the held choice is kept as tmpId 0.
	 */
	private void chooseDy() {
		if (checkBeforeDraw()) {
			tmpId = 0;
		} else {
			if (raw_dy != -1) {
				playMusic(raw_dy);
			}
			startDraw("res_style_dy");
			AnalyAgent.onBtnGuide(this, "gmListDy");
		}
	}

	/**
	 * Removes the extension from the link's last segment ("androidsrc.zip" becomes "androidsrc")
	 * and looks for that directory under the app's files directory. If it exists and has entries,
	 * resources are built from it and the canvas opens with that name as the style. Otherwise a
	 * dialog asks first: its second button starts DownloadTask, and its first closes the dialog.
	 */
	private void down() {
		final String srcLink = "http://app-host.example/android/source-tq/20140826/androidsrc.zip";
		String fileName = srcLink
				.substring(srcLink.lastIndexOf("/") + 1);
		fileName = fileName.substring(0, fileName.lastIndexOf("."));
		final String destPath = mContext.getFilesDir().getPath();
		File file = new File(destPath, fileName);
		if (file.exists()) {
			String[] fileList = file.list();
			// File.list returns null when the path is not a directory or cannot be read, so that
			// case is treated like an empty directory.
			if (fileList == null || fileList.length == 0) {
				// down
				dialogManager.showDownTipDialog(R.string.need_down,
						R.string.btn_cancel, R.string.btn_confrim,
						new BtnListener() {
							@Override
							public void onBtn2Click() {
								new DownloadTask(mContext,
										srcLink, false,
										dialogManager).execute();
							}

							@Override
							public void onBtn1Click() {
								dialogManager.cancelDownDialog();

							}
						});
			} else {
				DrawResourceMgr.buildDownStyleResource(this,
						file.getAbsolutePath(), fileName);
				gotoDrawFaceActivity(fileName);
			}
		} else {
			// down
			dialogManager.showDownTipDialog(R.string.need_down,
					R.string.btn_cancel, R.string.btn_confrim,
					new BtnListener() {
						@Override
						public void onBtn2Click() {
							new DownloadTask(mContext,
									srcLink, false,
									dialogManager).execute();
						}

						@Override
						public void onBtn1Click() {
							dialogManager.cancelDownDialog();

						}
					});
		}
	}

	/**
	 * An empty stored server version shows the no-update toast. Otherwise the tip flag is cleared
	 * so the next style choice does not show the notice again, and the notice opens with no
	 * dismiss listener.
	 */
	private void update() {
		String serverVersion = SharedPreferenceUtil.readWebVersion();
		if (TextUtils.isEmpty(serverVersion)) {
			Toast.makeText(this, R.string.soft_update_no, Toast.LENGTH_SHORT)
					.show();
		} else {
			updateTipsFlag = false;
			upUtil.showNoticeDialog(null);
		}
	}

	/**
	 * After the update notice closes, replays the choice held in tmpId and calls checkBeforeDraw
	 * again, because resources may still be unready.
	 */
	class DismissListener implements UpdateUtils.DialogListener {
		@Override
		public void doOnDismiss() {
			if (tmpId == 0) {
				if (checkBeforeDraw()) {
					tmpId = 0;
				} else {
					if (raw_dy != -1) {
						playMusic(raw_dy);
					}
					startDraw("res_style_dy");
				}
			} else if (tmpId == 1) {
				if (checkBeforeDraw()) {
					tmpId = 1;
				} else {
					if (raw_jxd != -1) {
						playMusic(raw_jxd);
					}
					startDraw("res_style_jxd");
				}
			}
		}
	}

	/**
	 * Returns false only when resources are ready and no update tip is pending. A pending tip is
	 * shown, with DismissListener, and returns true; unready resources also return true.
	 */
	private boolean checkBeforeDraw() {
		if (resFlag) {
			if (updateTipsFlag) {
				updateTipsFlag = false;
				upUtil.showNoticeDialog(new DismissListener());
				return true;
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Builds the same recommendation URL as appTop but opens it with an ACTION_VIEW intent. An
	 * ActivityNotFoundException from startActivity is caught by the general catch.
	 */
	private void go2Rec() {
		try {
			String s = LangUtils.isChinese(LangUtils.getSysLang()) ? "0" : "1";
			String appid = "welvilix";
			String sys = "1";
			String version = MyApp.getVersion(mActivity);
			String channel = "1";

			StringBuffer uriStr = new StringBuffer("http://www.app-host.example/getRecommendUrl.php");
			uriStr.append("?");
			uriStr.append("lang=").append(s).append("&");
			uriStr.append("appid=").append(appid).append("&");
			uriStr.append("sys=").append(sys).append("&");
			uriStr.append("version=").append(version).append("&");
			uriStr.append("channel=").append(channel);

			Uri uri = Uri.parse(uriStr.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the feedback screen and clears the flag that FeedBackListener sets.
	 */
	private void feedback() {
		agent.startFeedbackActivity();
		SharedPreferenceUtil.editFeedbackNew(false);
	}

	/**
	 * Always switches the settings icon to its alternate image, but sets the tip flag only if more
	 * than TIPS_TIME has passed since the last stored tip time, which is then replaced with now.
	 */
	private void showUpdateTips() {
		ivSetting.setImageResource(R.drawable.guide_btn_setting_p);
		long time = new Date().getTime();
		long last = SharedPreferenceUtil.readUpdateTime();
		if (time - last > TIPS_TIME) {
			updateTipsFlag = true;
			SharedPreferenceUtil.editUpdateTime(time);
		}
	}

	/**
	 * Needs goStyle set before the thread starts, because the handler reads it after
	 * initialization; with ready resources, it builds them and opens the canvas at once.
	 */
	private void startDraw(String style) {
		if (DrawResourceMgr.needResInit()) {
			goStyle = style;
			new ResThread().start();
		} else {
			DrawResourceMgr.buildStyleResource(style);
			gotoDrawFaceActivity(style);
		}
	}

	/**
	 * The message is handled on the main thread, because the handler was created in onCreate and
	 * is bound to that thread's looper.
	 */
	class ResThread extends Thread {
		@Override
		public void run() {
			DrawResourceMgr.initResource(mContext);
			handler.sendEmptyMessage(R_HD_RELOAD_DONE);
			super.run();
		}
	}

	@SuppressLint("HandlerLeak")
	class ResHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R_HD_RELOAD_DONE:
				DrawResourceMgr.buildStyleResource(goStyle);
				gotoDrawFaceActivity(goStyle);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * The canvas reads the style from the "bundle_key_style" extra.
	 */
	private void gotoDrawFaceActivity(String style) {
		Intent intent = new Intent(mActivity, DrawCanvasActivity.class);
		intent.putExtra("bundle_key_style", style);
		startActivity(intent);
	}

	private SoundPool soundPool;

	/**
	 * Plays on a new thread at full volume on both channels, priority 0, no loop and normal rate;
	 * does nothing while sound is off.
	 */
	private void playMusic(final int soundID) {
		if (soundFlag) {
			new Thread() {
				@Override
				public void run() {
					soundPool.play(soundID, 1, 1, 0, 0, 1);
				}
			}.start();
		}
	}

	@Override
	public void onResInitDone() {
		resFlag = true;
	}

	/**
	 * Positions 0 and 1 pick the two styles, 2 starts the download flow, and any other position is
	 * ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (position) {
		case 0:
			chooseDy();
			break;
		case 1:
			chooseJxd();
			break;
		case 2:
			down();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@SuppressLint("HandlerLeak")
	class FaceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R_HD_RELOAD_DONE:
				DrawResourceMgr.buildStyleResource(goStyle);
				gotoDrawFaceActivity(goStyle);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Any non-empty list of developer replies sets the feedback-new flag; null or empty lists
	 * leave it unchanged.
	 */
	class FeedBackListener implements Conversation.SyncListener {

		@Override
		public void onSendUserReply(List<Reply> replies) {
		}

		@Override
		public void onReceiveDevReply(List<DevReply> replies) {
			if (replies != null && replies.size() > 0) {
				SharedPreferenceUtil.editFeedbackNew(true);
			}
		}

	}

	/**
	 * updateTips marks the settings icon and may raise the tip flag; updataRes updates the hint
	 * icon on the UI thread, whatever thread calls it.
	 */
	class GUpdateListener implements UpdateUtils.UpdateListener {
		@Override
		public void updateTips() {
			showUpdateTips();
			checkUpdateNotify();
		}

		@Override
		public void updataRes() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					boolean flag = SharedPreferenceUtil.readNewRes();
					iv_tip_download.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
				}
			});
		}
	}

	private long exitTime = 0;

	/**
	 * Back needs two presses within 2000 ms to exit. With exitTime 0, the first press shows a
	 * toast and records the time; a second press 1500 ms later finishes and ends the process,
	 * while one 2500 ms later shows the toast again. Back is always consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(getApplicationContext(), getString(R.string.txt_tab_again),
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
