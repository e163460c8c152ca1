/*
 * Helpers that drive the app in Robolectric the way its launcher does and record what its screens
 * show. waitUntil is the polling loop that the other helpers use: it runs the main looper between
 * checks, so work that other threads post to it gets handled. launchToGuide and follow each take
 * the last intent an activity started, assert its class and build that activity. screenshot writes
 * a window as a PNG under target/screens, and texts turns a window into the strings and bracketed
 * control names it shows.
 */
package me.welvilix.newgirl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.welvilix.newgirl.ui.activity.DrawActivity;
import me.welvilix.newgirl.ui.activity.GuideActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: start the app as the launcher does, wait for its threads, take screenshots.
 */
public class TestApp {

	/**
	 * Runs the main looper until the condition holds (other threads go on meanwhile).
	 */
	public static void waitUntil(Callable<Boolean> cond) {
		// The wait is bounded by 20 seconds of wall-clock time, not looper time. Because the
		// condition is checked right after the first idle, one that is already true returns at
		// once.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (System.currentTimeMillis() < end) {
				ShadowLooper.idleMainLooper();
				if (cond.call()) {
					return;
				}
				// The sleep gives background threads time to post their results. Idling the looper
				// for 100 ms then lets delayed messages come due.
				Thread.sleep(20);
				ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			}
		} catch (Exception e) {
			// A condition that throws ends the wait at once, with its exception wrapped as
			// unchecked.
			throw new RuntimeException(e);
		}
		// This is reached only after the deadline passes with the condition still false.
		fail("condition not met in time");
	}

	/**
	 * The launcher's start: DrawActivity, its resource init, then the GuideActivity it opens.
	 */
	public static ActivityController<GuideActivity> launchToGuide() {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		final DrawActivity splash = Robolectric.buildActivity(DrawActivity.class, launch).setup().get();
		// getNextStartedActivity below takes this intent off the started-activity queue, and the
		// assert requires it to be GuideActivity.
		waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(GuideActivity.class, next).setup();
	}

	/**
	 * Starts the activity that the given one started last.
	 */
	public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
		// The intent is removed from the queue, so a second follow from the same activity needs a
		// new start in between, or it fails with nothing started.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup();
	}

	/**
	 * Draws the activity's window into target/screens/NAME.png.
	 */
	public static File screenshot(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		// A window not yet laid out reports width 0. It is then measured and laid out at 480 by
		// 800, so the bitmap and the drawing get a real size.
		int w = root.getWidth() > 0 ? root.getWidth() : 480;
		int h = root.getHeight() > 0 ? root.getHeight() : 800;
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, w, h);
		}
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		File dir = new File("target/screens");
		dir.mkdirs();
		File f = new File(dir, name + ".png");
		FileOutputStream out = new FileOutputStream(f);
		// The PNG is written at quality 100, and the returned file lets callers print where it
		// went.
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	/**
	 * The texts of the visible TextViews (buttons included) under the view.
	 */
	public static List<String> texts(View v) {
		List<String> list = new ArrayList<String>();
		collect(v, list);
		return list;
	}

	/**
	 * Walks the view tree depth first, and an invisible view hides its whole subtree. A TextView
	 * with text adds that text. Any other view that is clickable and has an id adds its resource
	 * entry name in brackets, and so does a TextView with empty text, which makes image buttons
	 * show up.
	 */
	private static void collect(View v, List<String> list) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			list.add(((TextView) v).getText().toString());
		} else if (v.hasOnClickListeners() && v.getId() != View.NO_ID) {
			list.add("[" + v.getResources().getResourceEntryName(v.getId()) + "]");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), list);
			}
		}
	}
}
