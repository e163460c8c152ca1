package me.welvilix.newgirl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import me.welvilix.newgirl.ui.activity.DrawCanvasActivity;
import me.welvilix.newgirl.ui.activity.GuideActivity;
import me.welvilix.newgirl.ui.activity.HallActivity;

import static org.robolectric.Shadows.shadowOf;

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
		// The stub servers go up before the launch, so every request the app makes finds them.
		stubserver.StubServer.start();
		GuideActivity guide = TestApp.launchToGuide().get();
		show(guide, "guide");
		guide.findViewById(R.id.left_girl).performClick();
		// Nothing started right away means the click opened a dialog first instead of the canvas.
		if (shadowOf(guide).peekNextStartedActivity() == null) {
			// the update check found a newer version: its dialog comes first, "Later" goes on
			TestApp.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog update = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("== update dialog: " + TestApp.texts(update.getWindow().getDecorView()));
			update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		TestApp.waitUntil(() -> shadowOf(guide).peekNextStartedActivity() != null);
		final DrawCanvasActivity draw = TestApp.follow(guide, DrawCanvasActivity.class).get();
		// No real window here gives focus, and the canvas is only built on focus.
		draw.onWindowFocusChanged(true);
		TestApp.waitUntil(() -> ((ViewGroup) draw.findViewById(R.id.tab_layout)).getChildCount() > 0
				&& draw.findViewById(R.id.iv_load).getVisibility() != View.VISIBLE);
		// Closes the help overlay so the picture shows the canvas itself.
		draw.findViewById(R.id.layout_help).performClick();
		show(draw, "draw");
		// The guide is still alive, so its buttons can start the other screens one after another.
		guide.findViewById(R.id.iv_guide_setting).performClick();
		Activity settings = TestApp.follow(guide, me.welvilix.newgirl.ui.activity.SettingActivity.class).get();
		show(settings, "settings");
		settings.findViewById(R.id.setting_share).performClick();
		show(TestApp.follow(settings, me.welvilix.newgirl.ui.activity.ShareActivity.class).get(), "share");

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

	/**
	 * Prints where the picture went, then one line for each visible text or clickable view.
	 */
	private static void show(Activity a, String name) throws Exception {
		System.out.println("== " + a.getClass().getSimpleName() + ": " + TestApp.screenshot(a, name));
		for (String t : TestApp.texts(a.getWindow().getDecorView())) {
			System.out.println("   " + t);
		}
	}
}
