/*
 * Checks a remote server for a newer app version and resource set, then offers and performs the
 * update. checkUpdate starts CheckThread, which runs doCheckUpdate off the main thread.
 * doCheckUpdate posts device and app details, parses the JSON reply through checkIsNew and downUrl
 * into static fields and preferences, and compares versions; the outcome reaches mHandler as a
 * what code. showNoticeDialog reads those static fields, so it only shows real data after a
 * successful check; its confirm button calls update, which either opens a store or enqueues a
 * DownloadManager download. updateApk later installs that download only when its signatures match
 * the installed app.
 */
package me.welvilix.newgirl.util;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.MyConstants;
import me.welvilix.newgirl.R;
import me.welvilix.rescache.ImageLoader;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtils {

	/**
	 * Message codes sent by CheckThread to mHandler; a Handler passed to the third constructor
	 * receives the same values.
	 */
	public static final int VERSION_NEWSET = 3;
	public static final int VERSION_UPDATE = 4;
	public static final int VERSION_ERROR = 5;

	private final Context mContext;
	
	private UpdateListener listener = null;

	/**
	 * These static fields hold the last parsed server reply and are shared by every instance;
	 * downUrl overwrites them on each successful parse, even when no update results.
	 */
	private static String downApkUrl;

	private static String apkInfo;

	private static String apksize;

	private static String serverVersion;

	private static String serviceurl;
	
	private static String resourcezip;
	
	private static String jsonVersion;
	
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that constructs this
	 * object, so that thread must have one, and it must be a thread that may show Toasts.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// 发现新版本
			case VERSION_UPDATE:{
				Log.d("demo1", "VERSION_UPDATE");
				if (listener != null) {
					listener.updateTips();
				}
			}
				break;
			// 已是最新版本
			case VERSION_NEWSET:
				// inbackgroud is set by checkUpdate; a background check shows nothing when there
				// is no update or the check fails.
				if (!inbackgroud) {
					Toast.makeText(mContext, R.string.soft_update_no,
							Toast.LENGTH_SHORT).show();
				}
				break;
			// 版本检测发生了异常 
			case VERSION_ERROR:
				if (!inbackgroud) {
					Toast.makeText(mContext, R.string.soft_update_again,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	private long downid = 0;

	/**
	 * True by default, so a check started without the flag stays quiet.
	 */
	private boolean inbackgroud = true;

	public UpdateUtils(Context context) {
		mContext = context;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String versionName = context.getPackageManager()
				.getPackageInfo("me.welvilix.mygirl", 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The listener parameter shadows the UpdateListener field, so the negative button calls the
	 * DialogListener passed here.
	 */
	public void showNoticeDialog(DialogListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_update_title);

		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.updateinfo, null);
		((TextView) v.findViewById(R.id.update_tip))
				.setText(""
						+ mContext.getResources().getString(
								R.string.soft_update_info));
		((TextView) v.findViewById(R.id.update_new_version)).setText(""
				+ serverVersion);
		((TextView) v.findViewById(R.id.update_new_size)).setText("" + apksize);
		((TextView) v.findViewById(R.id.update_new_des)).setText("" + apkInfo);
		builder.setView(v);

		builder.setPositiveButton(R.string.soft_update_updatebtn,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirm dismisses the dialog first, then hands update the URL and
						// version from the last check.
						dialog.dismiss();
						// 更新
						update(mContext, downApkUrl, serverVersion);
					}
				});
		builder.setNegativeButton(R.string.soft_update_later,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 以后再说
						if (listener != null) {
							listener.doOnDismiss();
						}
					}
				});

		AlertDialog noticeDialog = builder.create();
		noticeDialog.show();
	}
	
	public UpdateUtils(Context context, UpdateListener listener) {
		this(context);

		this.listener = listener;
	}
	
	/**
	 * Replacing mHandler bypasses the default listener and Toast handling; the new handler gets
	 * VERSION_UPDATE with a Bundle holding info, size, version and downurl.
	 */
	public UpdateUtils(Context context, Handler handler) {
		this(context);

		mHandler = handler;
	}

	public void update(Context context, String downurl, String version) {
		// When ApkUtils.isGooglePlay is true, the store is used only if hasGooglePlay finds it.
		// Otherwise a Chinese system language forces the direct download, and any other language
		// uses the store if present. Example: a non-store build on a Chinese-language device
		// always downloads directly.
		boolean usegp = ApkUtils.isGooglePlay(context);
		if (usegp) {
			usegp = ApkUtils.hasGooglePlay(context);
		} else if (LangUtils.isChinese(LangUtils.getSysLang())) {
			usegp = false;
		} else {
			usegp = ApkUtils.hasGooglePlay(context);
		}

		if (usegp) {
			ApkUtils.openStore(context);
		} else {
			welvilixUpdate(context, downurl, version);
		}
	}

	public void welvilixUpdate(Context context, String downurl, String version) {
		// Only URLs starting with http, which includes https, are downloaded; anything else is
		// ignored silently.
		if (downurl.startsWith("http")) {
			Uri dataUri = Uri.parse(downurl);
			DownloadManager.Request down = new DownloadManager.Request(dataUri);
			down.setShowRunningNotification(true);
			down.setTitle(context.getString(R.string.app_name)
					+ context.getString(R.string.soft_updating));
			down.setVisibleInDownloadsUi(true);
			// The description uses the static serverVersion, not the version argument.
			down.setDescription(serverVersion);
			// The file name embeds the version argument, e.g. version 2.5 saves
			// Downloads/WelviLix_2.5.apk.
			down.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "WelviLix_"+version + ".apk");
			DownloadManager manger = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			try {
				// The id is kept both here and on the application object, so updateApk can be
				// given it later from elsewhere. A RuntimeException from enqueue is only logged
				// and leaves downid unchanged.
				downid = manger.enqueue(down);
				((MyApp) MyApp.app()).setDownid(downid);
			} catch (java.lang.RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void updateApk(Context context, long downid) {
		DownloadManager manger = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
		myDownloadQuery.setFilterById(downid);
		Cursor myDownload = manger.query(myDownloadQuery);
		// No row for the id means nothing is installed; the cursor is closed in both cases.
		if (myDownload.moveToFirst()) {
			int fileUriIdx = myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
			String fileUri = myDownload.getString(fileUriIdx);
			String apkPath = fileUri != null && fileUri.startsWith("file:") ? Uri.parse(fileUri).getPath() : fileUri;
			// Installation proceeds only when the downloaded archive is signed exactly like the
			// running app.
			if (apkPath != null && hasSameSignature(context, apkPath)) {
				ApkUtils.installApk(context, new File(apkPath));
			}
		}
		myDownload.close();
	}

	private static boolean hasSameSignature(Context context, String apkPath) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// An unparsable archive or a missing signature list counts as a mismatch.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null) {
				return false;
			}
			// Arrays.equals compares the Signature arrays element by element in order, so the same
			// signers listed in another order would not match.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void checkUpdate(Context context) {
		checkUpdate(context, true);
	}

	public void checkUpdate(Context context, boolean backgroud) {
		// The flag is set before the thread starts, so the handler sees the mode of this check.
		inbackgroud = backgroud;
		new CheckThread().start();
	}

	/**
	 * 取到需要升级的版本号或者路径,只要进入此方法，一般都可以认为需要从服务器端取到
	 */
	public boolean doCheckUpdate(Context context) {
		// Runs a blocking POST, so it must run off the main thread, as in CheckThread. Returns
		// false on no response, non-JSON text, a status other than ok, or a JSONException while
		// reading msg; a NumberFormatException from the version comparison reaches the caller.
		boolean result = false;
		FinalHttp fh = new FinalHttp();
        AjaxParams params = new AjaxParams(); 
        params.put("uid",AndroidUtil.getUdid(context)); 
        params.put("action","checkfile"); 
        params.put("version",MyApp.getVersion(context));
        params.put("type","android");
		params.put("channel", MyConstants.APK_CHANNEL);
		params.put("lang", LangUtils.getSysLang());
		params.put("token", SharedPreferenceUtil.readTpushToken());
		String response = (String) fh.postSync("http://www.app-updates.example/android/truecheckfile.php",
                params);
		if (response == null) {
			// 服务器无响应，视为没有新版
		} else {

			// 看返回的是不是一个json的数据
			boolean isJsonData = false;
			// The reply is parsed twice: once to test that it is JSON, then again to read it.
			try {
				JSONObject j = new JSONObject(response);
				if (j instanceof JSONObject) {
					isJsonData = true;
				}
			} catch (JSONException jsonException) {
				isJsonData = false;
			}
			if (isJsonData) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// 检查返回状态
					if (checkIsNew(jsonObject)) {
						try {
							downUrl(jsonObject);

							// The server version is compared with this package's own versionName.
							String localVersion = getVersionName(context);
							
							result = chkIsUpdateByVersionName(localVersion,
									serverVersion);
							// The stored web version and URL are set on an update and cleared
							// otherwise, so values from an earlier check do not linger.
							if (result) {
								SharedPreferenceUtil.editWebVersion(serverVersion);
								SharedPreferenceUtil.editWebUrl(downApkUrl);
							} else {
								SharedPreferenceUtil.editWebVersion("");
								SharedPreferenceUtil.editWebUrl("");
							}
						} catch (JSONException e) {
						}

					} else {
						return false;
					}
				} catch (JSONException e) {
				}
			}
		}
		return result;
	}

	/**
	 * 返回是否是新版
	 * 
	 * @param localversion
	 * @param serverversion
	 * @return
	 */
	private static boolean chkIsUpdateByVersionName(String localversion,
			String serverversion) {
		// 检测是否是合法的版本
		boolean bResult = false;
		// A versionName containing test after its first character never updates; a match at
		// position 0 is not caught, since indexOf then returns 0.
		if (localversion.indexOf("test") > 0) {
			return false;
		}
		if (localversion.equalsIgnoreCase(serverversion)) {
			// 版本相同，不需要升级
			bResult = false;
		} else {
			// Only two-part versions are compared; e.g. 1.2.3 against 1.3 yields false.
			String[] lastarr = serverversion.split("\\.");
			String[] curarr = localversion.split("\\.");
			if (lastarr == null || curarr == null
					|| lastarr.length != curarr.length
					|| lastarr.length != 2) {
				// 不合规则,当成相等
				bResult = false;
			} else {
				// 找到第一个不相等的数，小的就是需要升级的
				for (int i = 0; i < 2; i++) {
					// Parts are compared as integers, so 1.10 is newer than 1.9: the first parts
					// tie, then 10 > 9 gives true. A non-numeric part throws
					// NumberFormatException.
					if (Integer.parseInt(lastarr[i]) > Integer
							.parseInt(curarr[i])) {
						bResult = true;
						break;
					} else if (Integer.parseInt(lastarr[i]) < Integer
							.parseInt(curarr[i])) {
						bResult = false;
						break;
					}
				}
			}
		}
		return bResult;
	}

	/**
	 * 解析出需要下载的URL及版本、资源信息
	 * 
	 * @param jsonObject
	 * @throws JSONException
	 */
	private void downUrl(JSONObject jsonObject) throws JSONException {
		// Every key except jsontime is required; a missing one throws JSONException and leaves the
		// static fields partly updated.
		JSONObject objMsg = jsonObject.getJSONObject("msg");
		downApkUrl = objMsg.getString("url");
		apkInfo = objMsg.getString("intro");
		apksize = objMsg.getString("size");
		serverVersion = objMsg.getString("version");
		serviceurl = objMsg.getString("serviceurl");
		resourcezip = objMsg.getString("resourcezip");
		jsonVersion = objMsg.optString("jsontime", "1.0");
		
		SharedPreferenceUtil.editServiceUrl(serviceurl);
		SharedPreferenceUtil.editResUrl(resourcezip);
		
		// Resource JSON is fetched only when the server's jsontime differs from the stored one;
		// the new value is stored last, after the listener call.
		if (!SharedPreferenceUtil.readJsonVer().equals(jsonVersion)) {
			ImageLoader iLoader= new ImageLoader(MyApp.app());
			Log.d("demo2", "url js:"+resourcezip+"res1.json");
			
			iLoader.getJsonPath(resourcezip+"res1.json");
			iLoader.getJsonPath(resourcezip+"res2.json");
			SharedPreferenceUtil.editNewRes(true);
			if (listener != null) {
				listener.updataRes();
			}
			
			SharedPreferenceUtil.editJsonVer(jsonVersion);
		}
	}

	/**
	 * 是否是最新的版本，目前只检查返回的状态，不进行版本的验证
	 * 
	 * @param jsonObject
	 * @return
	 */
	private static boolean checkIsNew(JSONObject jsonObject) {
		// True only when status equals ok, ignoring case; a missing status key is logged and
		// yields false.
		boolean result = false;
		if (jsonObject == null) {
			result = false;
		} else {
			String getStatus = null;
			boolean isNotExecpt = false;
			try {
				getStatus = jsonObject.getString("status");
				if (getStatus != null && getStatus.equalsIgnoreCase("ok")) {
					result = true;
				} else {
					result = false;
				}
			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
			} finally {
				if (isNotExecpt
						&& getStatus.equalsIgnoreCase("ok")) {
					result = true;
				}
			}

		}
		return result;
	}

	/**
	 * 获取软件版本号
	 * 
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context) {
		// Returns the empty string if this package cannot be found.
		String versionname = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionname = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionname;
	}

	private class CheckThread extends Thread {
		@Override
		public void run() {
			try {
				// Any exception thrown during the check is turned into VERSION_ERROR.
				if (doCheckUpdate(mContext)) {
					Message msMessage = Message.obtain();
					Bundle bundle = new Bundle();
					bundle.putString("info", apkInfo);
					bundle.putString("size", apksize);
					bundle.putString("version", serverVersion);
					bundle.putString("downurl", downApkUrl);
					msMessage.setData(bundle);
					msMessage.what = VERSION_UPDATE;
					mHandler.sendMessage(msMessage);
				} else {
					mHandler.sendEmptyMessage(VERSION_NEWSET);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				mHandler.sendEmptyMessage(VERSION_ERROR);
			}
		}
	}
	
	/**
	 * Called from the later button in showNoticeDialog.
	 */
	public interface DialogListener {
		public void doOnDismiss();
	}
	
	/**
	 * The default handler calls updateTips on its own thread when a newer version is found;
	 * downUrl calls updataRes on the checking thread when new resource JSON was requested.
	 */
	public interface UpdateListener{
		public void updateTips();
		
		public void updataRes();
	}
}
