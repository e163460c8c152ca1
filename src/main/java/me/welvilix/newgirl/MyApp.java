/*
 * Sets up process-wide state when the app starts: onCreate stores the instance that app() returns,
 * reads the screen width once and schedules the repeating update alarm through AlarmUtil.
 */
package me.welvilix.newgirl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import me.welvilix.newgirl.util.AlarmUtil;
import me.welvilix.newgirl.util.UpdateUtils;

/**
 * The application: keeps itself for static access, the screen width and the splash screen that
 * GuideActivity closes.
 */
public class MyApp extends Application {

	private static MyApp instance;

	/**
	 * Screen width in px.
	 */
	public static int width;

	public Activity faceCameraActivity;

	private Activity splashActivity;

	private long downid;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Read once at start, so width keeps the value of the orientation the app started in.
		width = getResources().getDisplayMetrics().widthPixels;
		AlarmUtil.sendUpdateRepeat(this);
	}

	/**
	 * Returns null if called before onCreate has run.
	 */
	public static Context app() {
		return instance;
	}

	public static String getVersion(Context context) {
		return UpdateUtils.getVersionName(context);
	}

	public void setSplashActivity(Activity activity) {
		splashActivity = activity;
	}

	public void finishSplashActivity() {
		if (splashActivity != null) {
			splashActivity.finish();
			// Clearing the field makes a second call do nothing and drops the finished activity.
			splashActivity = null;
		}
	}

	public void setDownid(long downid) {
		this.downid = downid;
	}
}
