/*
 * Downloads a resource in the background through NetworkUtil.downloadRes and reports percent
 * progress to a DialogManager. When progress reaches 100, the resource is unzipped on storage. The
 * progress listener returns the unzip result at completion and the percent as a string before
 * that. onPostExecute maps fixed result strings to tip dialogs, and a mobile-network result asks
 * the user before retrying. Any other result is taken as a file name that names a style: its
 * resources are built, then DrawCanvasActivity opens.
 */
package me.welvilix.newgirl.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.activity.DrawCanvasActivity;
import me.welvilix.newgirl.util.DialogManager;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.NetworkUtil;

public class DownloadTask extends AsyncTask<Object, Integer, String> {

	private final Context mContext;
	private final String url;
	private final boolean isMobile;
	private DialogManager dialogManager;

	public DownloadTask(Context context, String url, boolean isMobile,
			DialogManager dialogManager) {
		this.mContext = context;
		this.url = url;
		this.isMobile = isMobile;
		this.dialogManager = dialogManager;
	}

	@Override
	protected String doInBackground(Object... params) {
		return NetworkUtil.downloadRes(url, mContext, isMobile,
				new MyProgressListener() {
					@Override
					public String onProgress(long totalSize, long downloadedSize) {
						// Integer division truncates, so 512 of 2048 gives 25, and 100 appears
						// only once downloadedSize reaches totalSize; totalSize must be nonzero,
						// because long division by zero throws.
						int percent = (int) (100L * downloadedSize / totalSize);
						publishProgress(percent);
						String result;
						if (percent == 100) {
							/** 下载完成 */
							String sourceFileName = url.substring(url
									.lastIndexOf("/") + 1);
							// The file name is the URL text after the last slash, minus its
							// extension: ".../flower.zip" gives "flower.zip", then "flower"; the
							// name must contain a dot, or substring gets -1 and throws.
							String destinationFileName = sourceFileName
									.substring(0,
											sourceFileName.lastIndexOf("."));
							/** 解压 */
							result = FileUtil.unZipInSD(mContext,
									sourceFileName, destinationFileName);
						} else {
							result = String.valueOf(percent);
						}
						return result;
					}
				});
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Any update without exactly one value is treated as a download error and shown in a
		// one-button dialog.
		if (values == null || values.length != 1) {
			dialogManager.showDownTipDialog(R.string.down_error,
					R.string.btn_confrim,
					-1, new MyBtnListener());
		} else {
			if (values[0] < 100) {
				// Cancel only sets the shared NetworkUtil.down_stats flag; it does not stop this
				// task itself.
				dialogManager.showDownProgressDialog(values[0],
						R.string.btn_cancel, -1,
						new BtnListener() {
							@Override
							public void onBtn2Click() {
							}

							@Override
							public void onBtn1Click() {
								// 取消下载
								NetworkUtil.down_stats = NetworkUtil.DOWN_CANCEL;
							}
						});
			} else {
				// At 100 the unzip is running, so a loading tip is shown with no buttons (-1) and
				// no listener.
				dialogManager.showDownTipDialog(R.string.down_loading,
						-1,
						-1, null);
			}
		}
	}

	@Override
	protected void onPostExecute(final String result) {
		if ("network_no".equals(result)) {
			dialogManager.showDownTipDialog(R.string.network_no,
					R.string.btn_confrim, -1,
					new MyBtnListener());
		} else if ("network_mobile".equals(result)) {
			/** 移动网络 */
			dialogManager.showDownTipDialog(R.string.network_mobile,
					R.string.btn_cancel, R.string.btn_confrim,
					new BtnListener() {
						@Override
						public void onBtn2Click() {
							/** 用户选择继续，允许使用移动网络下载 */
							new DownloadTask(mContext, url, true,
									dialogManager).execute();
						}

						@Override
						public void onBtn1Click() {
							/** 用户选择取消 */
							dialogManager
									.cancelDownDialog();
						}
					});
		} else if ("sd_no".equals(result)) {
			dialogManager.showDownTipDialog(R.string.sd_no,
					R.string.btn_confrim, -1,
					new MyBtnListener());
		} else if ("sd_space".equals(result)) {
			dialogManager.showDownTipDialog(R.string.sd_space,
					R.string.btn_confrim, -1,
					new MyBtnListener());
		} else if ("mkdir_fail".equals(result)) {
			dialogManager.showDownTipDialog(R.string.dir_error,
					R.string.btn_confrim, -1,
					new MyBtnListener());
		} else if ("download_fail".equals(result)) {
			dialogManager.showDownTipDialog(R.string.down_error,
					R.string.btn_confrim, -1,
					new MyBtnListener());
		} else if ("download_cancel".equals(result)) {
			/** 下载被取消 */
			dialogManager.cancelDownDialog();
		} else if ("load_error".equals(result)) {
			dialogManager.showDownTipDialog(R.string.load_error,
					R.string.btn_confrim, -1,
					new MyBtnListener());
		} else {
			/** 取消对话框，打开涂色风格 */
			dialogManager.cancelDownDialog();
			// The result is read as a file name, and the text before its last dot is the style:
			// "flower.zip" gives "flower", stored under filesDir/flower.
			String style = result.substring(0, result.lastIndexOf("."));
			// 风格资源
			File styleDir = new File(mContext.getFilesDir().getPath(), style);
			String styleDirPath = styleDir.getAbsolutePath();
			// The style resources are built before the activity starts, and the style is passed to
			// it under "bundle_key_style".
			DrawResourceMgr.buildDownStyleResource(mContext, styleDirPath, style);
			Intent intent = new Intent(mContext, DrawCanvasActivity.class);
			intent.putExtra("bundle_key_style", style);
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * Shared by the one-button dialogs: button 1 dismisses the dialog and button 2 does nothing.
	 */
	private class MyBtnListener implements BtnListener {
		@Override
		public void onBtn2Click() {
		}

		@Override
		public void onBtn1Click() {
			// 确认
			dialogManager.cancelDownDialog();
		}
	}
}
