package me.welvilix.rescache;

import android.content.Context;

import java.io.File;

/**
 * Downloaded resources, one file per url in the app's cache folder.
 */
public class FileCache {

	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "rescache");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	public File getFile(String url) {
		String name = url.substring(url.lastIndexOf("/") + 1);
		// The hash prefix keeps apart urls that end in the same name, e.g. a/x.png and b/x.png.
		return new File(cacheDir, String.valueOf(url.hashCode()) + "_" + name);
	}
}
