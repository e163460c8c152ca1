package me.welvilix.newgirl;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import me.welvilix.newgirl.ui.activity.GuideActivity;
import me.welvilix.newgirl.ui.activity.HallActivity;

/**
 * The start command (README): runs the app under Robolectric from the manifest's launcher, with the
 * stand-in servers up, and shows each screen it reaches as a picture under target/screens and as
 * its texts. Not part of the test run (mvn test -Dtest=Start runs it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		stubserver.StubServer.start();
		GuideActivity guide = TestApp.launchToGuide().get();
		show(guide, "guide");

		// The community hall: the guide's history button, the newest posts from the stand-in server.
		guide.onClickEvent(guide.findViewById(R.id.guide_history));
		HallActivity hall = TestApp.follow(guide, HallActivity.class).get();
		android.widget.ListView posts = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
				hall.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// Row 1 is a post with a picture: wait until it has come in place of the grey stub.
		TestApp.waitUntil(() -> posts.getChildCount() > 1 && ((android.widget.ImageView) posts.getChildAt(1)
				.findViewById(R.id.iv_bg)).getDrawable().getIntrinsicWidth() > 100);
		show(hall, "hall");
	}

	private static void show(Activity a, String name) throws Exception {
		System.out.println("== " + a.getClass().getSimpleName() + ": " + TestApp.screenshot(a, name));
		for (String t : TestApp.texts(a.getWindow().getDecorView())) {
			System.out.println("   " + t);
		}
	}
}
