/*
 * Converts between dp and pixels using the display density, and reads the screen size in pixels
 * from the application's resources.
 */
package me.welvilix.newgirl.util;

import android.content.Context;

import me.welvilix.newgirl.MyApp;

public class DensityUtil {

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel; at density 1.5, 5 dp gives
		// 7.5 + 0.5, which is 8 px.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public static int getScreenWidth() {
		return MyApp.app().getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return MyApp.app().getResources().getDisplayMetrics().heightPixels;
	}
}
