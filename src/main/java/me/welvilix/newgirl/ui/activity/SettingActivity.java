/*
 * Settings screen that keeps a saved push-notification switch in step with registration on the
 * push service, shows the app version, opens the update dialog, the share and feedback screens,
 * and loads a store page in an embedded WebView. Downloads started from that page go to the system
 * DownloadManager. A broadcast receiver then looks up the finished download by id and either
 * installs the file or removes a failed entry. The field dm is shared by the enqueue and query
 * steps, and onCreate must set it before any page can start a download.
 */
package me.welvilix.newgirl.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.util.Date;

import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.R;
import me.welvilix.newgirl.ui.FeedbackAgentEx;
import me.welvilix.newgirl.util.ApkUtils;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.UpdateUtils;

public class SettingActivity extends Activity {
	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
	 */
	public final static long TIPS_TIME = 1000 * 60 * 60 * 24;
	private static final String MSG_SENDTO = "feedback@mail.example";
	private ImageView ivUpdate, ivTpush;
	/**
	 * Set to true by showUpdateTips when more than a day has passed since the last tip, and
	 * cleared when update() opens the dialog.
	 */
	private boolean updateTipsFlag = false;
	private UpdateUtils upUtil;
	private FeedbackAgentEx agent;
	private DownloadManager dm;
	/**
	 * Page loaded into the WebView by loadStore; the listener's url parameter hides this field
	 * inside onDownloadStart.
	 */
	private String url = "http://www.apphost.example/download.php?action=ForAndroid&sys=welvilix";
	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		ivUpdate = (ImageView) findViewById(R.id.iv_update);
		ivTpush = (ImageView) findViewById(R.id.iv_tpush);
		// The icon starts from the stored preference, and setTpush keeps it in step on each
		// toggle.
		if (SharedPreferenceUtil.readTpushEnable()) {
			ivTpush.setImageResource(R.drawable.setting_on);
		} else {
			ivTpush.setImageResource(R.drawable.setting_off);
		}

		// UpdateUtils reports back through GUpdateListener, whose updateTips routes into
		// showUpdateTips.
		upUtil = new UpdateUtils(this, new GUpdateListener());
		// 新建一个下载对象
		dm = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
		agent = new FeedbackAgentEx(this);
		TextView tv_version = (TextView) findViewById(R.id.tv_version);
		String version = UpdateUtils.getVersionName(this);
		tv_version.setText("v" + version);
		// Runs after dm is assigned, so a download started from the page always finds the
		// DownloadManager set.
		initWeb();
	}

	private void initWeb() {
		webview = (WebView) findViewById(R.id.web);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			// Loading the link here and returning true keeps navigation inside this WebView.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				// The view is made visible only once a load reports progress 100.
				if (newProgress == 100) {
					webview.setVisibility(View.VISIBLE);
				}
			}
		});
		webview.setDownloadListener(new MyWebViewDownLoadListener());
	}

	private void showUpdateTips() {
		ivUpdate.setImageResource(R.drawable.guide_b_btn_update_p);
		long time = new Date().getTime();
		long last = SharedPreferenceUtil.readUpdateTime();
		// Example: if the saved time is 90,000,000 ms ago, that exceeds 86,400,000, so the flag is
		// set and now is saved; the icon changes either way.
		if (time - last > TIPS_TIME) {
			updateTipsFlag = true;
			SharedPreferenceUtil.editUpdateTime(time);
		}
	}

	/**
	 * Dispatches on the clicked view's id and ignores unknown ids; setting_store goes to
	 * loadStore, not store.
	 */
	public void onClickEvent(View v) {
		switch (v.getId()) {
		case R.id.title_btn_back:
			finish();
			break;
		case R.id.setting_update:
			update();
			break;
		case R.id.setting_share:
			share();
			break;
		case R.id.setting_store:
			loadStore();
			break;
		case R.id.setting_contact:
			feedback();
			break;
		case R.id.setting_tpush:
			setTpush();
			break;
		default:
			break;
		}
	}

	private void setTpush() {
		boolean enable = SharedPreferenceUtil.readTpushEnable();
		if (enable) {
			enable = false;
		} else {
			enable = true;
		}
		// The new state is saved before registering or unregistering, so the preference reflects
		// the choice even if those calls fail.
		SharedPreferenceUtil.editTpushEnable(enable);
		if (enable) {
			ivTpush.setImageResource(R.drawable.setting_on);
			// 注册接口,打开push
			XGPushManager.registerPush(getApplicationContext());
			// A token is saved only when non-empty; turning push off stores an empty token
			// instead.
			String token = XGPushConfig.getToken(this);
			if (!TextUtils.isEmpty(token)) {
				SharedPreferenceUtil.editTpushToken(token);
			}
		} else {
			ivTpush.setImageResource(R.drawable.setting_off);
			// 全局反注册接口，关闭push
			XGPushManager.unregisterPush(getApplicationContext());
			SharedPreferenceUtil.editTpushToken("");
		}
	}

	private void feedback() {
		agent.startFeedbackActivity();
	}

	public void update() {
		String serverVersion = SharedPreferenceUtil.readWebVersion();
		// An empty stored server version shows the no-update toast, and otherwise the update
		// dialog opens.
		if (TextUtils.isEmpty(serverVersion)) {
			Toast.makeText(this, R.string.soft_update_no, Toast.LENGTH_SHORT)
					.show();
		} else {
			updateTipsFlag = false;
			upUtil.showNoticeDialog(null);
		}
	}

	class GUpdateListener implements UpdateUtils.UpdateListener {
		@Override
		public void updataRes() {
		}

		@Override
		public void updateTips() {
			showUpdateTips();
		}
	}

	public void share() {
		// The system language picks the share screen; both get the same "content" extra.
		if (LangUtils.isChinese(LangUtils.getSysLang())) {
			Intent intent = new Intent(this, CnShareActivity.class);
			intent.putExtra("content", getString(R.string.share_content));
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, ShareActivity.class);
			intent.putExtra("content", getString(R.string.share_content));
			startActivity(intent);
		}

	}

	public void mail() {
		Intent theIntent = new Intent(Intent.ACTION_SEND);
		String theSubject = getString(R.string.feedback_title);
		String theBody = getString(R.string.feedback_msg);

		theIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { MSG_SENDTO });
		theIntent.putExtra(Intent.EXTRA_TEXT, theBody);
		theIntent.putExtra(Intent.EXTRA_SUBJECT, theSubject);
		theIntent.setType("message/rfc822");
		// Checks whether any activity can handle the mail intent; if none can, the site URL from
		// resources opens in a viewer instead.
		Boolean hasSendRecipients = getPackageManager().queryIntentActivities(
				theIntent, 0).size() > 0;

		if (hasSendRecipients) {
			startActivity(theIntent);
		} else {
			Uri uri = Uri.parse(getString(R.string.welvilix_url));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	/**
	 * @description:跳转到Webview
	 */
	public void store() {

		try {
			// lang is 0 for Chinese and 1 otherwise, giving for example
			// ?lang=0&appid=welvilix&sys=1&version=<version>&channel=1; any exception is only
			// logged.
			String s = LangUtils.isChinese(LangUtils.getSysLang()) ? "0" : "1";
			String appid = "welvilix";
			String sys = "1";
			String version = MyApp.getVersion(this);
			String channel = "1";
			StringBuffer uriStr = new StringBuffer(
					"http://www.recommend.example/getRecommendUrl.php");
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

	public void loadStore() {
		webview.loadUrl(url);
	}

	@SuppressLint("NewApi")
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Toast.makeText(SettingActivity.this, R.string.down,
					Toast.LENGTH_SHORT).show();
			Log.d("demo1", "outUrl:" + url);
			// The file name is the text after the last slash: ".../files/app.apk" gives "app.apk".
			String name = url.substring(url.lastIndexOf("/") + 1);
			// 指定下载地址
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // Media scanning and a completion notification are requested only on API 11 and above.
            if (Build.VERSION.SDK_INT >= 11){
            	request.allowScanningByMediaScanner();    
    			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);  
            }
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
			dm.enqueue(request);
			// The receiver is registered each time a download starts, so it hears the completion
			// broadcast for that download.
			SettingActivity.this.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
	}

	// 实例化广播监听器
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Falls back to id 0 when the broadcast carries no download id.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			queryDownloadStatus(id);
		}
	};

	private void queryDownloadStatus(long id) {
		// 查询下载状态
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);
		Cursor c = dm.query(query);
		// If nothing matches the id, moveToFirst is false and no action is taken; the cursor is
		// still closed below.
		if (c != null && c.moveToFirst()) {
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
			Log.i("test==", "filename:" + filename);
			switch (status) {
			// A successful download is handed to ApkUtils to install, a failed one is removed from
			// the DownloadManager, and other statuses are ignored.
			case DownloadManager.STATUS_SUCCESSFUL://成功
				ApkUtils.installApk(this, filename);
				break;
			case DownloadManager.STATUS_FAILED://失败
				this.dm.remove(id);
				break;
			default:
				break;
			}
		}
		if (c != null) {
			c.close();
		}
	}

}
