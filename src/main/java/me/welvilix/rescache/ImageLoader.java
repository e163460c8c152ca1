package me.welvilix.rescache;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.welvilix.newgirl.MyConstants;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

/**
 * Finds resources in the assets or downloads them from the resource server into the file cache.
 */
public class ImageLoader {

	AssetManager assMgr;
	String serverUrl;
	FileCache fileCache;

	private Handler mHandler;
	private int stubId;
	/**
	 * Shared by all instances, so at most three loads run at once.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(3);

	public ImageLoader(Context context) {
		assMgr = context.getAssets();
		// Read once, when the loader is made.
		serverUrl = SharedPreferenceUtil.readResUrl();
		fileCache = new FileCache(context);
	}

	public ImageLoader(Context context, Handler handler) {
		this(context);
		mHandler = handler;
	}

	public ImageLoader(Context context, int stubId) {
		this(context);
		this.stubId = stubId;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public ResCache getResCache(String resPath) {
		if (TextUtils.isEmpty(resPath)) {
			return null;
		}
		return new ResCache(resPath, this, mHandler);
	}

	/**
	 * Makes each path available (assets or file cache) in the background, then runs task on the
	 * UI thread, or eTask when one of them could not be had.
	 */
	public void prepareRes(final List<String> resPaths, final Activity activity, final Runnable task,
			final Runnable eTask) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				boolean failed = false;
				for (String path : resPaths) {
					ResCache cache = getResCache(path);
					// Stops at the first path that is neither in the assets nor has a cache path.
					if (cache != null && !cache.inAss() && cache.getCachePath() == null) {
						failed = true;
						break;
					}
				}
				Runnable r = failed ? eTask : task;
				// A null task or eTask is not run; the runnable goes to the activity's UI thread.
				if (r != null) {
					activity.runOnUiThread(r);
				}
			}
		});
	}

	public void DisplayImage(String url, ImageView imageView) {
		display(url, imageView, false);
	}

	/**
	 * Like DisplayImage, with the stub shown while loading and the picture cut square.
	 */
	public void DisplaySquareImage(String url, ImageView imageView) {
		if (stubId != 0) {
			imageView.setImageResource(stubId);
		}
		display(url, imageView, true);
	}

	private void display(final String url, final ImageView imageView, final boolean cut) {
		// The tag marks the url the view wants now, so a view reused for another url keeps the
		// newer image.
		imageView.setTag(url);
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bm = getSrcBitmap(url);
				final Bitmap show = cut ? cutBitmap(bm) : bm;
				// On a failed load or decode the view keeps what it had, for square images the
				// stub.
				if (show == null) {
					return;
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(show);
						}
					}
				});
			}
		});
	}

	/**
	 * A square cut from the top of the bitmap.
	 */
	public static Bitmap cutBitmap(Bitmap bm) {
		if (bm == null) {
			return null;
		}
		// A square of the shorter side from the top-left: a 300x500 bitmap gives its top 300x300.
		int size = Math.min(bm.getWidth(), bm.getHeight());
		return Bitmap.createBitmap(bm, 0, 0, size, size);
	}

	public boolean isExists(String url) {
		return fileCache.getFile(url).exists();
	}

	/**
	 * Downloads the url into the file cache unless it is there.
	 * 
	 * @return the local path, or null when the download failed
	 */
	public String getSrcPath(String url) {
		File f = fileCache.getFile(url);
		// An existing file is used as it is, without asking the server again.
		if (f.exists() || download(url, f)) {
			return f.getAbsolutePath();
		}
		return null;
	}

	public Bitmap getSrcBitmap(String url) {
		String path = getSrcPath(url);
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	/**
	 * Downloads a resource list to MyConstants.CACHE_PATH as name.djt.
	 */
	public String getJsonPath(String url) {
		File dir = new File(MyConstants.CACHE_PATH);
		dir.mkdirs();
		File f = new File(dir, url.substring(url.lastIndexOf("/") + 1) + ".djt");
		return download(url, f) ? f.getAbsolutePath() : null;
	}

	private boolean download(String url, File f) {
		// Written to .tmp and renamed only after a full copy, so f never holds a partial download.
		File tmp = new File(f.getPath() + ".tmp");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setInstanceFollowRedirects(true);
			// Only HTTP 200 counts; any other code returns false with nothing written.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(tmp);
			Utils.CopyStream(is, os);
			os.close();
			is.close();
			return tmp.renameTo(f);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed copy removes the partial .tmp file.
			tmp.delete();
			return false;
		}
	}
}
