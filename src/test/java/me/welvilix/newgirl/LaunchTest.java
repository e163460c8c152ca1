/*
 * Robolectric tests of the app's start and of one control on the guide screen. Both tests start
 * from TestApp.launchToGuide, which takes the launcher intent through DrawActivity and then builds
 * the GuideActivity that DrawActivity opened. The first test checks that resources for both styles
 * are ready once the guide is reached. The second test checks that the guide's sound button flips
 * the saved sound flag and its icon together.
 */
package me.welvilix.newgirl;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.activity.DrawActivity;
import me.welvilix.newgirl.ui.activity.GuideActivity;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherReachesGuideWithBothStylesLoaded() {
		GuideActivity guide = TestApp.launchToGuide().get();
		// Reaching the guide means the resource init has already run, so no further init may be
		// pending.
		assertFalse(DrawResourceMgr.needResInit());
		assertTrue(DrawResourceMgr.gmListDy.size() > 4);
		assertTrue(DrawResourceMgr.gmListJxd.size() > 4);
		assertNotNull(guide.findViewById(R.id.left_girl));
		// a start with a result extra and no push goes on to the guide too
		DrawActivity again = Robolectric.buildActivity(DrawActivity.class,
				new Intent().putExtra("result", "ok")).setup().get();
		// This only checks that the second DrawActivity starts some activity; its class is not
		// asserted.
		TestApp.waitUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
	}

	@Test
	public void soundButtonFlipsPrefAndIcon() {
		GuideActivity guide = TestApp.launchToGuide().get();
		boolean before = SharedPreferenceUtil.readSoundOn();
		ImageView sound = (ImageView) guide.findViewById(R.id.iv_guide_sound);
		sound.performClick();
		// The click must invert the stored flag whichever value it held, so the test does not
		// depend on the starting preference.
		assertEquals(!before, SharedPreferenceUtil.readSoundOn());
		// The icon is read back from the drawable's resource id, and it must show the state after
		// the flip.
		assertEquals(before ? R.drawable.guide_sound_off : R.drawable.guide_sound_on,
				shadowOf(sound.getDrawable()).getCreatedFromResId());
	}
}
