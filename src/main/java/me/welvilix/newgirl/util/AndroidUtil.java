package me.welvilix.newgirl.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class AndroidUtil {

	private static final String KEY_UDID = "welvilix_udid";

	/**
	 * The device id: ANDROID_ID, or an id made once and kept in the preferences.
	 */
	public static String getUdid(Context context) {
		// ANDROID_ID can be empty. A random UUID without dashes is then stored, so later calls
		// return the same id.
		String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(udid)) {
			udid = SharedPreferenceUtil.getKeyString(KEY_UDID, null);
			if (TextUtils.isEmpty(udid)) {
				udid = UUID.randomUUID().toString().replace("-", "");
				SharedPreferenceUtil.putKeyString(KEY_UDID, udid);
			}
		}
		return udid;
	}
}
