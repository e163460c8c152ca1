package me.welvilix.newgirl;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The application under Robolectric (it picks Test + the manifest's application class): the same
 * app, with the external storage mounted as on a device before it starts.
 */
public class TestMyApp extends MyApp {

	@Override
	public void onCreate() {
		// Set before super.onCreate, so the app's own start already finds the storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		super.onCreate();
	}
}
