/*
 * Loads icons and images in the background from keys of the form "head:value", where the head
 * picks the source: an APK file, an installed package, a resource id, a web URL (three variants)
 * or a local file (three variants). loadDrawable first checks a soft-reference cache. On a miss it
 * queues the work on a one-thread executor, returns the default gray logo at once, and later posts
 * the loaded drawable to the caller's ImageCallback through mHandler. getDrawableFormCode parses
 * the key and hands it to the matching loader, and it turns most failures into the default
 * drawable.
 */
package me.welvilix.newgirl.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.R;
import me.welvilix.newgirl.ui.util.BitmapUtil;

public class AsyncLoadIcon {

	/**
	 * The shared instance, created on the first getInstance call and kept for the life of the
	 * process.
	 */
	private static AsyncLoadIcon mInstance = null;

	private AsyncLoadIcon() {
			
	}

	public static AsyncLoadIcon getInstance() {
		if (mInstance == null) {
			mInstance = new AsyncLoadIcon();
		}
		return mInstance;
	}
	
	/**
	 * Keyed by the full key string passed to loadDrawable. Soft references let the VM drop entries
	 * under memory pressure, and the next call for that key then loads the image again. A default
	 * drawable returned for a failed load is cached under its key too.
	 */
	private Map<String, SoftReference<Drawable>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	/**
	 * One worker thread, so queued loads run one at a time in the order they were submitted. Two
	 * calls for the same uncached key each queue their own load.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(1);
	/**
	 * Built without an explicit Looper, so it is bound to the thread that creates the singleton;
	 * loaded drawables are posted here, and the callback runs on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 999:
				final String path = (String) msg.obj;
				// Stores the received path under "hd_image" in the same "file:" key format that
				// getDrawableFormCode parses, so the saved value can be passed back to
				// loadDrawable.
				SharedPreferenceUtil.putKeyString("hd_image", "file:" + path);
				SharedPreferenceUtil.getKeyString("hd_image", null);
				break;
			default:
				break;
			}
		}
	};

	public Drawable loadDrawable(final String imageUrl,
			final ImageCallback imageCallback) {
		// A cache hit whose drawable was already collected falls through, and the image is loaded
		// again.
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			if (softReference.get() != null) {
				return softReference.get();
			}
		}
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {

					// Any exception from here or from a loader is swallowed, and the callback is
					// then not called.
					final Drawable drawable = getDrawableFormCode(imageUrl);
					// Only a failed file2 load gives null here, because other failures become the
					// default drawable. In that case the caller keeps the placeholder returned
					// below and no callback fires.
					if (drawable != null) {
						imageCache.put(imageUrl, new SoftReference<Drawable>(
								drawable));
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								imageCallback.imageLoad(drawable, imageUrl);
							}
						});
					}
				} catch (Exception e) {
					// ignore
				}
			}
		});
		
		// The placeholder shown by the caller until the callback delivers the real image.
		return getDefaultDrawable();
	}

	private Drawable getDrawableFormCode(String imageUrl) {
		Drawable drawable;
		
		String[] arr;
		if (imageUrl.startsWith("url3:")) {
			arr = new String[] { "url3", imageUrl.substring("url3:".length()) };
		} else if (imageUrl.startsWith("url2:")) {
			arr = new String[] { "url2", imageUrl.substring("url2:".length()) };
		} else if (imageUrl.startsWith("url:")) {
			arr = new String[] { "url", imageUrl.substring("url:".length()) };
		} else {
			// Other keys are split on every colon, so a value that has its own colon, or a key
			// with no colon, does not give two parts and yields the default. Head matching below
			// ignores case, but the url prefixes above do not.
			arr = imageUrl.split(":");
		}
		
		if (arr.length != 2) {
			drawable = getDefaultDrawable();
		} else {
			drawable = null;
			String head = arr[0];
			String id = arr[1];
			if (head.equalsIgnoreCase("apk")) {
				drawable = getDrawableFormApk(id);
			} else if (head.equalsIgnoreCase("pkg")) {
				drawable = getDrawableFormPkg(id);
			} else if (head.equalsIgnoreCase("res")) {
				drawable = getDrawableFormRes(id);
			} else if (head.equalsIgnoreCase("url")) {
				drawable = getDrawableFormUrl(id);
			} else if (head.equalsIgnoreCase("url2")) {
				drawable = getDrawableFormUrl2(id);
			} else if (head.equalsIgnoreCase("url3")) {
				drawable = getDrawableFormUrl3(id);
			} else if (head.equalsIgnoreCase("file")) {
				drawable = getDrawableFormFile(id);
			} else if (head.equalsIgnoreCase("file2")) {
				drawable = getDrawableFormFile2(id);
			} else if (head.equalsIgnoreCase("file3")) {
				drawable = getDrawableFormFile3(id);
			} 
			// Unknown heads and loaders that returned null fall back to the default, except file2,
			// whose null is passed up unchanged.
			if (drawable == null) {
				if (head.equalsIgnoreCase("file2")) {
					drawable = null; 
				} else {
					drawable = getDefaultDrawable();
				}
			}
		}
		return drawable;
	}
	/**
	 * Crops the decoded image to its top-left width-by-width square. An image shorter than it is
	 * wide makes createBitmap throw, and that case returns null, as does a failed decode.
	 */
	private Drawable getDrawableFormFile2(String id) {
		File file = new File(id);
		if (file.exists()) {
			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inSampleSize = 2;
				Bitmap bm = BitmapFactory.decodeFile(id);
				int width = bm.getWidth();
				BitmapDrawable d = new BitmapDrawable(Bitmap.createBitmap(bm, 0, 0, width, width));
				// A square source comes back from createBitmap itself, so only a separate crop lets
				// the source be recycled.
				if (d.getBitmap() != bm) {
					bm.recycle();
				}
				return d;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}			
		return null;
	}
	
	/**
	 * Decodes the whole file with no sampling or cropping, and returns null if the file does not
	 * exist.
	 */
	private Drawable getDrawableFormFile3(String id) {
		File file = new File(id);
		if (file.exists()) {
			try {
				Bitmap bm = BitmapFactory.decodeFile(id);
				return new BitmapDrawable(bm);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}			
		return null;
	}

	/**
	 * inSampleSize 2 halves each dimension, so an 800x600 image decodes to 400x300 and uses a
	 * quarter of the memory.
	 */
	private Drawable getDrawableFormFile(String id) {
		File file = new File(id);
		if (file.exists()) {
			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inSampleSize = 2;
				Bitmap bm = BitmapFactory.decodeFile(id, opt);
				return new BitmapDrawable(bm);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}			
		return null;
	}
	
	/**
	 * Serves as both the placeholder and the fallback for failed loads, and is read from resources
	 * on every call.
	 */
	public Drawable getDefaultDrawable() {
		return MyApp.app().getResources().getDrawable(R.drawable.logogirl_gray);
	}

	protected Drawable getDrawableFormRes(String imageUrl) {
		Drawable drawable;
		try {
			// Integer.decode accepts decimal, "0x" or "#" hex, and octal with a leading zero, so
			// "res:0x10" and "res:16" name the same id. A bad number or a missing resource gives
			// the default.
			int resid = Integer.decode(imageUrl);
			drawable = MyApp.app().getResources().getDrawable(resid);
		} catch (Exception e) {
			drawable = getDefaultDrawable();
		}
		return drawable;
	}

	protected Drawable getDrawableFormApk(String imageUrl) {
		Drawable drawable;
		PackageManager packageManager = MyApp.app().getPackageManager();
		if (packageManager == null) {
			drawable = null;
		} else {
			// imageUrl is a path to an APK archive, which need not be installed. Its source paths
			// are set to that file below so that loadIcon reads the icon from the archive.
			PackageInfo localPackageInfo = packageManager.getPackageArchiveInfo(
					imageUrl, PackageManager.GET_ACTIVITIES);
			if (localPackageInfo == null) {
				drawable = null;
			} else {
				ApplicationInfo localApplicationInfo = localPackageInfo.applicationInfo;
				if (localApplicationInfo == null) {
					drawable = null;
				} else {
					localApplicationInfo.sourceDir = imageUrl;
					localApplicationInfo.publicSourceDir = imageUrl;
					try {
						drawable = localApplicationInfo.loadIcon(packageManager);
					} catch (Exception e) {
						drawable = getDefaultDrawable();
					}
				}
			}
		}
		return drawable;
	}

	protected Drawable getDrawableFormPkg(String imageUrl) {
		Drawable drawable;
		try {
			PackageManager packageManager = MyApp.app()
					.getPackageManager();
			// imageUrl is an installed package name. An unknown name gives the default, while
			// other exceptions reach the catch in loadDrawable.
			drawable = packageManager.getApplicationIcon(imageUrl);
		} catch (PackageManager.NameNotFoundException e) {
			drawable = getDefaultDrawable();
		}
		return drawable;
	}

	protected Drawable getDrawableFormUrl(String imageUrl) {
		Drawable drawable;
		try {
			// A blocking download on the executor thread; the name passed to createFromStream is
			// only a source label. Data that does not decode as an image makes createFromStream
			// return null, which getDrawableFormCode then replaces with the default.
			drawable = Drawable.createFromStream(new URL(imageUrl)
				.openStream(), System.currentTimeMillis()
				+ ".jpg");
		} catch (Exception e) {
			drawable = getDefaultDrawable();
		}
		return drawable;
	}

	protected Drawable getDrawableFormUrl2(String imageUrl) {
		Drawable drawable;
		Log.i("test==", "getDrawableFormUrl2");
		try {
			drawable = Drawable.createFromStream(new URL(imageUrl)
				.openStream(), System.currentTimeMillis()
				+ ".jpg");
			
			BitmapDrawable db = (BitmapDrawable) drawable;
			// Hands the downloaded bitmap and mHandler to BitmapUtil.saveTmp. A drawable that is
			// not a BitmapDrawable throws ClassCastException on the cast above, and the default is
			// returned instead.
			BitmapUtil.saveTmp(MyApp.app(), db.getBitmap(), mHandler);
		} catch (Exception e) {
			drawable = getDefaultDrawable();
		}
		return drawable;
	
	}
	
	protected Drawable getDrawableFormUrl3(String imageUrl) {
		Drawable drawable;
		Log.i("test==", "getDrawableFormUrl3");
		try {
			drawable = Drawable.createFromStream(new URL(imageUrl)
				.openStream(), System.currentTimeMillis()
				+ ".jpg");
			// Crops the download to its top-left square, as getDrawableFormFile2 does. Any failure
			// returns null, which getDrawableFormCode turns into the default.
			BitmapDrawable db = (BitmapDrawable) drawable;
			Bitmap bm = db.getBitmap();
			int width = bm.getWidth();
			drawable = new BitmapDrawable(Bitmap.createBitmap(bm, 0, 0, width, width));
			if (((BitmapDrawable) drawable).getBitmap() != bm) {
				bm.recycle();
			}
		} catch (Exception e) {
			drawable = null;
		}
		return drawable;
	
	}


	/**
	 * Receives the loaded drawable together with the exact key that was requested, on the thread
	 * of mHandler.
	 */
	public interface ImageCallback {
		public void imageLoad(Drawable drawable, String link);
	}
}
