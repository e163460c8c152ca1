package me.welvilix.newgirl;

import java.io.File;

import me.welvilix.newgirl.ui.util.DiskUtils;

/**
 * Static fields initialise top to bottom, and CACHE_PATH is built from SDPATH, so SDPATH must stay
 * above it.
 */
public class MyConstants {

	/**
	 * Base directory of the external storage.
	 */
	public static final String SDPATH = DiskUtils.getSDCardPath();

	/**
	 * Folder names of the save folder.
	 */
	public static final String NAME_CN = "WelviLix";
	public static final String NAME_EN = "WelviLix_Pictures";

	/**
	 * Preference key of the save folder.
	 */
	public static final String NAME_KEY = "welvilix_save_path";

	/**
	 * Downloaded resource lists; ends with a separator.
	 */
	public static final String CACHE_PATH = SDPATH + File.separator + "WelviLix" + File.separator + ".cache" + File.separator;

	/**
	 * Preference key of the last version run.
	 */
	public static final String VERSION = "welvilix_version";

	public static final String VALUE_UUID = "welvilix";

	public static final String APK_CHANNEL = "Official";
}
