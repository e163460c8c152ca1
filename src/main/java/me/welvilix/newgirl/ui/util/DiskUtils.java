/*
 * Returns the external storage root path when its state reads mounted, otherwise the empty string
 * it started with.
 */
package me.welvilix.newgirl.ui.util;

import android.os.Environment;

import java.io.File;

public class DiskUtils {

	/*
	 * 获取SDCard路径
	 */
	public static String getSDCardPath() {
		String sdPath = "";
		boolean sdCardExist = Environment.MEDIA_MOUNTED.equalsIgnoreCase(
				Environment.getExternalStorageState());
		if (sdCardExist) {
			File sdDir = Environment.getExternalStorageDirectory();
			sdPath = sdDir.getPath();
		}
		return sdPath;
	}

}
