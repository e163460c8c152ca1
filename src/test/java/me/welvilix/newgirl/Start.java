package me.welvilix.newgirl;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import me.welvilix.newgirl.ui.activity.GuideActivity;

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
		me.welvilix.newgirl.ui.util.ShareUtils.shareText(guide);
		show(TestApp.follow(guide, me.welvilix.newgirl.ui.activity.ShareActivity.class).get(), "share");
	}

	private static void show(Activity a, String name) throws Exception {
		System.out.println("== " + a.getClass().getSimpleName() + ": " + TestApp.screenshot(a, name));
		for (String t : TestApp.texts(a.getWindow().getDecorView())) {
			System.out.println("   " + t);
		}
	}
}
