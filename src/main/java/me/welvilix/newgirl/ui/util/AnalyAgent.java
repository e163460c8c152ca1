/*
 * Static wrappers over the Umeng MobclickAgent that forward activity pause and resume for session
 * tracking and record button clicks under fixed event ids, with the guide kind or share key as
 * label.
 */
package me.welvilix.newgirl.ui.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class AnalyAgent {

	public static void onPause(Context context) {
		MobclickAgent.onPause(context);
	}

	public static void onResume(Context context) {
		MobclickAgent.onResume(context);
	}

	public static void onBtnGuide(Context context, String kind) {
		MobclickAgent.onEvent(context, "btnguide", kind);
	}

	public static void onBtnRandom(Context context) {
		MobclickAgent.onEvent(context, "btnrandom");
	}

	public static void onBtnShare(Context context, String key) {
		MobclickAgent.onEvent(context, "btnshare", key);
	}
	
	
}
