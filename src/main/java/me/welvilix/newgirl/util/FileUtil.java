/*
 * Works out the draw and temp folders, checks external storage, reads streams as UTF-8 text and
 * tests whether a file decodes as an image. It also unpacks zip archives from the draw folder or
 * the assets into the app's files folder. The draw path comes from preferences, with a default
 * under MyConstants.SDPATH. Both unzip entry points share unZip and report failure through their
 * return value rather than by throwing.
 */
package me.welvilix.newgirl.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.MyConstants;

public class FileUtil {

	/**
	 * The save folder that DrawActivity.setSavePath keeps under MyConstants.NAME_KEY.
	 */
	public static String getDrawPath() {
		String path = SharedPreferenceUtil.getKeyString(MyConstants.NAME_KEY, null);
		// An unset or empty preference falls back to SDPATH/NAME_EN.
		if (TextUtils.isEmpty(path)) {
			path = MyConstants.SDPATH + File.separator + MyConstants.NAME_EN;
		}
		return path;
	}

	public static String getDrawTempPath() {
		return getDrawPath() + File.separator + "temp";
	}

	public static String getTempPath() {
		return MyApp.app().getCacheDir().getAbsolutePath();
	}

	/**
	 * @return "mkdir_success", "sd_no" or "mkdir_fail"
	 */
	public static String mkDirInSD(String dir) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return "sd_no";
		}
		File file = new File(dir);
		// An existing directory counts as success, so repeated calls do not report failure; mkdirs
		// also creates any missing parents.
		if (file.isDirectory() || file.mkdirs()) {
			return "mkdir_success";
		}
		return "mkdir_fail";
	}

	/**
	 * Free bytes of the external storage.
	 */
	public static long getSDAvailaleSize() {
		StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return sf.getAvailableBytes();
	}

	public static String readString(InputStream in, String name) {
		return InputStream2String(in);
	}

	public static String InputStream2String(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			// All bytes are gathered before decoding, so multi-byte UTF-8 characters split across
			// reads stay intact.
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean isImage(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only the bounds are decoded, so no pixel memory is allocated; a file that can't be
		// decoded leaves the sizes non-positive and gives false.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return opts.outWidth > 0 && opts.outHeight > 0;
	}

	/**
	 * Unpacks getDrawPath()/zipName into filesDir/destName.
	 * 
	 * @return null on success, "load_error" otherwise
	 */
	public static String unZipInSD(Context context, String zipName, String destName) {
		try {
			unZip(new FileInputStream(new File(getDrawPath(), zipName)),
					new File(context.getFilesDir(), destName));
			// Here null means success, unlike unZipInAssets, which returns the directory path.
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return "load_error";
		}
	}

	/**
	 * Unpacks the asset zip into filesDir/dest.
	 * 
	 * @return the directory, or "" on failure
	 */
	public static String unZipInAssets(Context context, String zip, String dest) {
		File dir = new File(context.getFilesDir(), dest);
		try {
			unZip(context.getAssets().open(zip), dir);
			return dir.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	private static void unZip(InputStream in, File dir) throws IOException {
		ZipInputStream zis = new ZipInputStream(in);
		try {
			ZipEntry entry;
			byte[] buf = new byte[4096];
			while ((entry = zis.getNextEntry()) != null) {
				// Entry names are resolved relative to dir, so an entry a/b.png lands in
				// dir/a/b.png.
				File f = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// A file entry can come before its folder's own entry, so the parent is created
				// for each file.
				f.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(f);
				int len;
				while ((len = zis.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				out.close();
			}
		} finally {
			// Closing the ZipInputStream also closes the file or asset stream beneath it, even
			// when an entry fails.
			zis.close();
		}
	}
}
