/*
 * Resolves a resource path to either an asset bundled in the app or a file downloaded from a
 * server into a local cache. The constructor does the whole lookup on the calling thread. Callers
 * then read inAss, getCachePath and isCacheFailed.
 */
package me.welvilix.rescache;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ResCache {

	private String assPath;
	private boolean cacheFailed;
	private boolean inAss;
	private String cachePath;
	private ImageLoader iLoader;
	private Handler mHandler;

	public ResCache(String assPath, ImageLoader iLoader,Handler h) {
		this.assPath = assPath;
		this.iLoader = iLoader;
		this.mHandler = h;

		Log.d("demo1", "ResCache:" + assPath);
		// A null or empty path skips the lookup, so inAss and cacheFailed stay false and cachePath
		// stays null.
		if (!TextUtils.isEmpty(assPath)) {
			init();
		}
	}

	public boolean inAss() {
		return inAss;
	}

	public String getCachePath() {
		return cachePath;
	}

	private void init() {
		try {
			// Opening and closing the asset only probes that it exists. Any exception, not only a
			// missing asset, leads to the download path.
			iLoader.assMgr.open(assPath).close();
			inAss = true;
		} catch (Exception e) {
			inAss = false;
			initCache();
		}
	}

	private void initCache() {
		// Only the last path segment is kept, so "img/a.png" requests serverUrl + "a.png".
		String name = assPath.substring(assPath.lastIndexOf("/") + 1);
		String url = iLoader.serverUrl + name;
		File f = iLoader.fileCache.getFile(url);
		// An existing cache file is reused without checking its size or age.
		if (f.exists()) {
			cachePath = f.getAbsolutePath();
		} else {
			try {
				if(mHandler!=null){
					mHandler.sendEmptyMessage(6);
				}
				URL imageUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				conn.setInstanceFollowRedirects(true);
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(f);
				Utils.CopyStream(is, os);
				os.close();
				// Set only after the copy completes; on any failure cachePath stays null, the
				// partial file is removed and cacheFailed is true.
				cachePath = f.getAbsolutePath();
			} catch (Throwable ex) {
				Log.d("demo1", "time out ?");
				cacheFailed = true;
				f.delete();
				ex.printStackTrace();
			}
		}
	}

	public boolean isCacheFailed() {
		return cacheFailed;
	}
}
