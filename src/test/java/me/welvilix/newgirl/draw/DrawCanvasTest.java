/*
 * Robolectric tests of DrawCanvasActivity on a 360 by 640 dp screen with native graphics. Each
 * test reaches the screen from the guide, as a user does. The helpers find views in canvas_layout
 * by position: child 1 is the canvas and child 2 is the pop layout. Each test checks a change
 * twice: on the models in DrawResourceMgr's static groupMap, and on bitmaps that shot draws from
 * the canvas and compares with sameAs. Because groupMap is shared static state, a model is read
 * only after the action that changed it.
 */
package me.welvilix.newgirl.draw;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.TestApp;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.dialog.ChooseDialog;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.activity.DrawCanvasActivity;
import me.welvilix.newgirl.ui.activity.GuideActivity;
import me.welvilix.newgirl.ui.adapter.ResFragment;
import me.welvilix.newgirl.ui.adapter.ResPagerAdapter;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.widget.PopFocusView;
import me.welvilix.newgirl.ui.widget.PopFrameView;
import me.welvilix.newgirl.ui.widget.PopLayout;
import me.welvilix.newgirl.ui.widget.WelviLixCanvas;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawing screen's jobs, each reached from the guide screen as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class DrawCanvasTest {

	/**
	 * The controller is kept so a test can drive the lifecycle, as the autosave test does with
	 * pause and stop.
	 */
	private ActivityController<DrawCanvasActivity> ctl;
	/**
	 * open sets this field, and the photo test sets it with its own launch. Every helper reads it.
	 */
	private DrawCanvasActivity a;

	/** Taps a girl on the guide screen; the canvas builds when the window gets focus. */
	private void open(int girl) {
		GuideActivity guide = TestApp.launchToGuide().get();
		guide.findViewById(girl).performClick();
		ctl = TestApp.follow(guide, DrawCanvasActivity.class);
		a = ctl.get();
		// The focus call is made directly because the canvas build waits on it. Without it the
		// tabs never fill and the wait below runs out.
		a.onWindowFocusChanged(true);
		final ViewGroup tabs = (ViewGroup) a.findViewById(R.id.tab_layout);
		// Busy from the refresh after the parts are loaded until the next frame draws.
		TestApp.waitUntil(() -> tabs.getChildCount() > 0 && canvas().isRuning()
				&& a.findViewById(R.id.iv_load).getVisibility() != View.VISIBLE);
		// One drawing here ends the busy state that the refresh started, so each test begins with
		// an idle canvas.
		shot();
	}

	private WelviLixCanvas canvas() {
		// This depends on the child order in canvas_layout: index 1 must be the canvas, and every
		// helper using it breaks if that order changes.
		return (WelviLixCanvas) ((ViewGroup) a.findViewById(R.id.canvas_layout)).getChildAt(1);
	}

	private PopLayout pops() {
		// Index 2 of the same layout is the PopLayout that holds the accessory pops.
		return (PopLayout) ((ViewGroup) a.findViewById(R.id.canvas_layout)).getChildAt(2);
	}

	private static GroupModel group(DrawItemType t) {
		return DrawResourceMgr.groupMap.get(t);
	}

	/** What the canvas shows now (drawing it also ends its busy state, as a frame does). */
	private Bitmap shot() {
		View v = canvas();
		// The bitmap takes the view's laid-out size. createBitmap throws for a width or height of
		// 0, so this only works after layout.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	private void waitChanged(final Bitmap before) {
		// A fresh drawing is taken on each poll, so redraws posted to the looper get their turn
		// before the comparison.
		TestApp.waitUntil(() -> !shot().sameAs(before));
	}

	/** The grid of a group's tab, after tapping the tab. */
	private GridView grid(DrawItemType t) {
		((ViewGroup) a.findViewById(R.id.tab_layout)).getChildAt(group(t).getId()).performClick();
		// A condition that is already true just idles the main looper once, which lets the tab
		// click switch the pager page.
		TestApp.waitUntil(() -> true);
		ViewPager vp = (ViewPager) a.findViewById(R.id.res_pager);
		// The fragment of the current page is taken from the adapter, and its view holds that
		// group's grid.
		ResFragment f = (ResFragment) ((FragmentPagerAdapter) vp.getAdapter()).getItem(vp.getCurrentItem());
		return (GridView) f.getView().findViewById(R.id.grid_res);
	}

	private void swipe(View v, float dx, float dy) {
		// A single touch moves from 200, 300 by dx, dy through down, move and up events 50 ms
		// apart. For example, 150, 0 ends at 350, 300, which is a purely horizontal swipe.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200 + dx, 300 + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200 + dx, 300 + dy, 0));
	}

	@Test
	public void opensBothStylesWithBodyHeadAndParts() throws Exception {
		open(R.id.left_girl);
		assertEquals(DrawResourceMgr.RES_STYLE_DY, DrawResourceMgr.resStyle);
		// Tapping the help layout hides it, as the help test shows, so the screenshot shows the
		// canvas itself.
		a.findViewById(R.id.layout_help).performClick();
		TestApp.screenshot(a, "canvas_dy");
		// A new launch and a tap on the other girl switch resStyle, and every group in the map
		// must get its own tab.
		open(R.id.right_girl);
		assertEquals(DrawResourceMgr.RES_STYLE_JXD, DrawResourceMgr.resStyle);
		assertEquals(DrawResourceMgr.groupMap.size(), ((ViewGroup) a.findViewById(R.id.tab_layout)).getChildCount());
		a.findViewById(R.id.layout_help).performClick();
		TestApp.screenshot(a, "canvas_jxd");
	}

	@Test
	public void gridTapAndHorizontalSwipeChangeThePart() {
		open(R.id.left_girl);
		// A locked hair is not applied.
		grid(DrawItemType.HAIR).performItemClick(null, 1, 1);
		// The click passes a null view, so the grid handler has to work from position and id
		// alone. Position 1 of the hair grid is locked in dy, so the first hair stays.
		assertEquals("dy_hair_1", group(DrawItemType.HAIR).getSubId());
		Bitmap before = shot();
		GridView g = grid(DrawItemType.FACE);
		g.performItemClick(null, 1, 1);
		// Position 1 of the face grid is the second face.
		assertEquals("dy_face_2", group(DrawItemType.FACE).getSubId());
		waitChanged(before);
		before = shot();
		// A 150 px swipe to the right steps the current tab's group back by one, here from
		// dy_face_2 to dy_face_1.
		swipe(canvas(), 150, 0);
		assertEquals("dy_face_1", group(DrawItemType.FACE).getSubId());
		waitChanged(before);
		// A real emoji hides the face parts and their tabs.
		grid(DrawItemType.EMOJI).performItemClick(null, 2, 2);
		// After the emoji pick, the tab row loses the face-part tabs and ends at 10.
		assertEquals(10, ((ViewGroup) a.findViewById(R.id.tab_layout)).getChildCount());
		// The same adapter switched from the full set back to this one keeps no face page.
		ViewPager vp = (ViewPager) a.findViewById(R.id.res_pager);
		ResPagerAdapter ad = (ResPagerAdapter) vp.getAdapter();
		// The adapter is switched to the full set, moved to page 3, then switched back. Page 3
		// must still be the fragment that the FragmentManager holds under the FragmentPagerAdapter
		// tag android:switcher, pager id, position.
		ad.setGroupList(false);
		vp.setCurrentItem(3);
		ad.setGroupList(true);
		assertSame(ad.getItem(3), a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.res_pager + ":3"));
	}

	@Test
	public void verticalSwipeNudgesAMovablePart() {
		open(R.id.right_girl);
		// Opening the brow tab makes brow the group that a vertical swipe acts on, even though the
		// returned grid is not used.
		grid(DrawItemType.BROW);
		Bitmap before = shot();
		swipe(canvas(), 0, 150);
		// A downward swipe of 150 px gives a positive offset.
		assertTrue(group(DrawItemType.BROW).getOffset() > 0);
		waitChanged(before);
		// The face cannot move.
		grid(DrawItemType.FACE);
		swipe(canvas(), 0, 150);
		assertEquals(0f, group(DrawItemType.FACE).getOffset(), 0f);
	}

	@Test
	public void huePanelSeekBarAndButtonsRecolour() {
		open(R.id.right_girl);
		a.findViewById(R.id.title_btn_color).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.draw_color_layout).getVisibility());
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar_font);
		Bitmap before = shot();
		bar.setProgress(120);
		// The listener is called directly with fromUser true, and then the stop callback, in the
		// order a finished drag would give. In the jxd style the hue lands on the hand group.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 120, true);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(120, group(DrawItemType.HAND).getHue());
		assertFalse(shot().sameAs(before));
		a.findViewById(R.id.iv_black).performClick();
		// iv_black sets the hue to 359, the same value the bar shows after the help button at the
		// end.
		assertEquals(359, group(DrawItemType.HAND).getHue());
		a.findViewById(R.id.iv_default).performClick();
		assertEquals(0, group(DrawItemType.HAND).getHue());
		// Hue 0 draws exactly like the picture taken before any change, so the default button
		// restores the original colours.
		assertTrue(shot().sameAs(before));
		a.findViewById(R.id.title_btn_help).performClick();
		assertEquals(359, bar.getProgress());
	}

	@Test
	public void randomPicksAPresetLook() {
		open(R.id.left_girl);
		// These are the three dy presets, written as face, eye and mouth ids. Every random pick
		// must match one of them.
		List<String> presets = Arrays.asList("dy_face_1 dy_eye_1 dy_mouth_1", "dy_face_2 dy_eye_2 dy_mouth_2",
				"dy_face_2 dy_eye_2 dy_mouth_1");
		String first = null;
		for (int i = 0; i < 2; i++) {
			// Drawing first ends the busy state, so the wait at the end of the loop only passes
			// once the click's refresh has started.
			shot();
			a.findViewById(R.id.title_btn_random).performClick();
			String look = group(DrawItemType.FACE).getSubId() + " " + group(DrawItemType.EYE).getSubId()
					+ " " + group(DrawItemType.MOUTH).getSubId();
			assertTrue(look, presets.contains(look));
			// Two picks in a row must differ. On the first round first is null, which no look
			// equals.
			assertNotEquals(first, look);
			first = look;
			TestApp.waitUntil(() -> canvas().isRuning());
		}
	}

	@Test
	public void accessoryBubbleAddDragScaleMirrorClose() throws Exception {
		open(R.id.right_girl);
		a.findViewById(R.id.layout_help).performClick();
		grid(DrawItemType.HAT).performItemClick(null, 1, 1);
		// Choosing a hat adds a PopFocusView as child 1, next to the PopFrameView at child 0.
		TestApp.waitUntil(() -> pops().getChildCount() > 1);
		PopFocusView focus = (PopFocusView) pops().getChildAt(1);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) focus.getLayoutParams();
		int left = lp.leftMargin, width = lp.width;
		swipe(focus.findViewById(R.id.iv_pao), 40, 30);
		// Dragging the iv_pao handle by 40, 30 moves the pop's left margin by exactly 40.
		assertEquals(left + 40, lp.leftMargin);
		// The canvas sits below a status bar, as on a device; the handle gets screen points.
		a.getWindow().getDecorView().setPadding(0, 50, 0, 0);
		TestApp.waitUntil(() -> true);
		int[] at = new int[2];
		pops().getLocationOnScreen(at);
		long t = SystemClock.uptimeMillis();
		View scale = focus.findViewById(R.id.iv_scale);
		// The scale handle is touched at the pop's bottom-right corner in screen coordinates: the
		// pop layout's screen position plus the focus view's right and bottom.
		float x = at[0] + focus.getRight(), y = at[1] + focus.getBottom();
		scale.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		scale.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + 30, y + 30, 0));
		// Moving that point 30, 30 outward must widen the pop.
		assertTrue(lp.width > width);
		// Pulling the handle straight out from the pop's centre, below it and then above it,
		// scales without turning.
		float cx = at[0] + (focus.getLeft() + focus.getRight()) / 2f;
		float cy = at[1] + (focus.getTop() + focus.getBottom()) / 2f;
		float turned = focus.getRotation();
		for (int dy : new int[] {30, -30}) {
			// Each round goes from 40 px right of centre and dy below or above it, to 60 px right
			// and 1.5 times dy. For example, 40, 30 becomes 60, 45, a point on the same ray from
			// the centre, so the rotation may move by less than 0.5 degrees.
			scale.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx + 40, cy + dy, 0));
			scale.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, cx + 60, cy + dy * 1.5f, 0));
			assertEquals(turned, focus.getRotation(), 0.5f);
		}
		// Another pop puts the hat into the frame; a tap low on the hat focuses it again.
		grid(DrawItemType.BAG).performItemClick(null, 1, 1);
		PopFrameView frame = (PopFrameView) pops().getChildAt(0);
		Rect hat = frame.getPopList().get(0).rect;
		// The tap lands at the hat rectangle's centre x and 10 px above its bottom, shifted by the
		// pop layout's screen position.
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
				at[0] + hat.centerX(), at[1] + hat.bottom - 10, 0));
		// Focusing the hat takes it back out of the frame, which leaves the bag first in the
		// frame's list.
		assertEquals(DrawItemType.BAG, frame.getPopList().get(0).type);
		focus.findViewById(R.id.iv_convert).performClick();
		assertTrue(focus.isConvert());
		// A history save keeps the mirror of the focused hat, which is saved after the frame's bag.
		WelvilixDBMgr db = new WelvilixDBMgr(a);
		List<PopLayout.Pop> saved = new ArrayList<PopLayout.Pop>();
		// saveHistory returns the row id, and restoreHistory fills saved from it.
		long id = db.saveHistory(DrawResourceMgr.resStyle, DrawResourceMgr.groupMap, pops().getPops(), null, null);
		db.restoreHistory(DrawResourceMgr.resStyle, DrawResourceMgr.groupMap, saved, id, 1, null);
		assertEquals(DrawItemType.HAT, saved.get(1).type);
		assertTrue(saved.get(1).convert);
		TestApp.screenshot(a, "canvas_pop");
		focus.findViewById(R.id.iv_close).performClick();
		assertEquals(View.INVISIBLE, focus.getVisibility());
		// Closing the pop also resets the hat group to index 0.
		assertEquals(0, group(DrawItemType.HAT).getSubIndex());
	}

	@Test
	public void leavingAutoSavesAndReturningRestores() {
		open(R.id.left_girl);
		grid(DrawItemType.HAIR).performItemClick(null, 0, 0);
		grid(DrawItemType.MOUTH).performItemClick(null, 1, 1);
		// Pause and stop trigger the autosave, and the next open from a fresh launch must bring
		// back the mouth chosen at grid position 1.
		ctl.pause().stop();
		open(R.id.left_girl);
		assertEquals("dy_mouth_2", group(DrawItemType.MOUTH).getSubId());
	}

	@Test
	public void longPressDeletesASavedFaceEmoji() throws Exception {
		// The face emoji is a PNG saved under the .dpt name in face_emoji, with a same-named
		// thumbnail in face_emoji_thumb. Both exist before the screen opens, so the emoji group
		// lists it.
		File face = new File(FileUtil.getDrawPath() + "/face_emoji/Face_Emoji_1.dpt");
		File thumb = new File(FileUtil.getDrawPath() + "/face_emoji_thumb/Face_Emoji_1.dpt");
		for (File f : new File[] {face, thumb}) {
			f.getParentFile().mkdirs();
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
					new FileOutputStream(f));
		}
		open(R.id.left_girl);
		GroupModel emoji = group(DrawItemType.EMOJI);
		// The saved emoji sits at position 2 of the emoji list.
		assertTrue(emoji.getResList().get(2).isFaceEmoji);
		GridView g = grid(DrawItemType.EMOJI);
		// The long-click listener is called directly with a null view. It opens a dialog whose
		// btn_start performs the delete.
		g.getOnItemLongClickListener().onItemLongClick(g, null, 2, 2);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_start).performClick();
		assertFalse(face.exists() || thumb.exists());
		assertFalse(emoji.getResList().get(2).isFaceEmoji);
		// Deleting marks the resources for a new init, so the next open rebuilds the lists.
		assertTrue(DrawResourceMgr.needResInit());
	}

	@Test
	public void helpShowsOnFirstUseAndBackLeaves() {
		// The first-help flag is set so that help shows on this open, whatever earlier tests left
		// in the preferences.
		SharedPreferenceUtil.editFirstHelp(true);
		open(R.id.right_girl);
		View help = a.findViewById(R.id.layout_help);
		assertEquals(View.VISIBLE, help.getVisibility());
		help.performClick();
		assertEquals(View.INVISIBLE, help.getVisibility());
		assertFalse(SharedPreferenceUtil.readFirstHelp());
		a.findViewById(R.id.title_btn_back).performClick();
		assertTrue(a.isFinishing());
		open(R.id.left_girl);
		// Dismissing help cleared the flag, so the next open keeps help hidden.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.layout_help).getVisibility());
	}

	@Test
	public void photoButtonSavesAPngOrClearsTheLoadingWhenRenderingFails() {
		GuideActivity guide = TestApp.launchToGuide().get();
		guide.findViewById(R.id.left_girl).performClick();
		// Without the focus call the canvas is never built.
		a = TestApp.follow(guide, DrawCanvasActivity.class).get();
		// Before the canvas is built there is nothing to render.
		a.findViewById(R.id.title_btn_share).performClick();
		// With nothing to render, the loading background must end invisible instead of staying up.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.loading_bg).getVisibility());
		open(R.id.left_girl);
		a.findViewById(R.id.title_btn_share).performClick();
		TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ChooseDialog);
		// After a built canvas renders, the ChooseDialog appears and at least one PNG exists in
		// the draw folder.
		assertTrue(new File(FileUtil.getDrawPath()).list((d, n) -> n.endsWith(".png")).length > 0);
	}
}
