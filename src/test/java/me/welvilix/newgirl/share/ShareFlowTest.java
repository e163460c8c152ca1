package me.welvilix.newgirl.share;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.SentPosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.TestApp;
import me.welvilix.newgirl.dialog.ChooseDialog;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.activity.CnShareActivity;
import me.welvilix.newgirl.ui.activity.DrawCanvasActivity;
import me.welvilix.newgirl.ui.activity.GuideActivity;
import me.welvilix.newgirl.ui.activity.PicShowActivity;
import me.welvilix.newgirl.ui.activity.ShareActivity;
import me.welvilix.newgirl.ui.activity.UnlockActivity;
import me.welvilix.newgirl.ui.camera.MyCameraActivity;
import me.welvilix.newgirl.ui.camera.Preview;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.widget.WelviLixCanvas;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.ResLockMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the drawing screen's share button to the share screens, and unlocking a part by sharing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareFlowTest {

	/** A gallery: answers the DATA column of content://gallery/NAME with the file NAME, if it exists. */
	public static class Gallery extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			File f = new File(Environment.getExternalStorageDirectory(), uri.getLastPathSegment());
			if (f.exists()) {
				c.addRow(new Object[] { f.getAbsolutePath() });
			}
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() {
		SentPosts.POSTS.clear();
	}

	@Test
	public void galleryPhotoWithDrawingGoesToShareScreen() throws Exception {
		DrawCanvasActivity dca = openDrawing();
		ChooseDialog choose = shareDrawing(dca);
		choose.findViewById(R.id.layout_gal).performClick();
		PicShowActivity pic = TestApp.follow(dca, PicShowActivity.class).get();
		String dPath = pic.getIntent().getStringExtra("dPath");

		File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
		writeJpeg(photo, Color.BLUE);
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		// a uri the gallery has no row for ends the screen
		PicShowActivity none = Robolectric.buildActivity(PicShowActivity.class, pic.getIntent()).setup().get();
		shadowOf(none).receiveResult(shadowOf(none).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://gallery/missing.jpg")));
		assertTrue(none.isFinishing());
		ShadowActivity sPic = shadowOf(pic);
		Intent pick = sPic.getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		sPic.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/photo.jpg")));

		ViewGroup over = (ViewGroup) pic.findViewById(R.id.preview);
		TestApp.waitUntil(() -> over.getChildAt(0).getWidth() > 0);
		pic.findViewById(R.id.ib_done).performClick();
		ShareActivity share = followWhenStarted(pic, ShareActivity.class);
		String img = share.getIntent().getStringExtra("imgPath");
		assertComposed(img, Color.BLUE);
		assertFalse(new File(dPath).exists());

		share.findViewById(R.id.layout_twitter).performClick();
		SentPosts.Post post = SentPosts.POSTS.get(0);
		assertEquals(SHARE_MEDIA.TWITTER, post.platform);
		assertEquals(img, post.imagePath);
		share.findViewById(R.id.layout_whatsapp).performClick();
		assertEquals(SHARE_MEDIA.WHATSAPP, SentPosts.POSTS.get(1).platform);
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void cameraPhotoWithDrawingGoesToChineseShareScreen() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);

		DrawCanvasActivity dca = openDrawing();
		shareDrawing(dca).findViewById(R.id.layout_cam).performClick();
		MyCameraActivity cam = TestApp.follow(dca, MyCameraActivity.class).get();
		cam.onWindowFocusChanged(true);
		Preview preview = (Preview) ((ViewGroup) cam.findViewById(R.id.preview)).getChildAt(0);
		// the preview's surface comes up
		SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(holder);
		}

		cam.findViewById(R.id.switch_flash).performClick();
		assertEquals("flash_on", preview.getCurrentFlashValue());
		cam.findViewById(R.id.switch_camera).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		// a red NV21 frame (Y 81, V 240, U 90)
		int w = preview.getPreviewSize().width, h = preview.getPreviewSize().height;
		byte[] frame = new byte[w * h * 3 / 2];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (byte) (i < w * h ? 81 : (i - w * h) % 2 == 0 ? 240 : 90);
		}
		Camera camera = ReflectionHelpers.getField(preview, "mCamera");
		shadowOf(camera).invokePreviewCallback(frame);
		cam.findViewById(R.id.take_photo).performClick();
		TestApp.waitUntil(() -> cam.findViewById(R.id.bgcamera_bottom2).getVisibility() == View.VISIBLE);

		cam.findViewById(R.id.ib_done).performClick();
		CnShareActivity share = followWhenStarted(cam, CnShareActivity.class);
		assertComposed(share.getIntent().getStringExtra("imgPath"), Color.RED);
		assertFalse(new File(cam.getIntent().getStringExtra("dPath")).exists());

		share.findViewById(R.id.layout_qq).performClick();
		assertEquals(SHARE_MEDIA.QQ, SentPosts.POSTS.get(0).platform);
	}

	@Test
	public void lockedPartIsUnlockedBySharing() throws Exception {
		DrawCanvasActivity dca = openDrawing();
		GroupModel hair = DrawResourceMgr.groupMap.get(DrawItemType.HAIR);
		assertEquals("dy_hair_2", hair.getResList().get(1).id);
		ViewPager pager = (ViewPager) dca.findViewById(R.id.res_pager);
		pager.setCurrentItem(hair.getId());
		TestApp.waitUntil(() -> hairGrid(pager, hair) != null);

		// the unlock picture can't be saved (a file stands where its folder goes): Photo then
		// opens the chooser, not the unlock screen
		File draw = new File(FileUtil.getDrawPath()), aside = new File(draw + ".aside");
		draw.renameTo(aside);
		draw.createNewFile();
		hairGrid(pager, hair).performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		draw.delete();
		aside.renameTo(draw);
		shareDrawing(dca).dismiss();
		assertNull(shadowOf(dca).peekNextStartedActivity());

		hairGrid(pager, hair).performItemClick(null, 1, 1);
		TestApp.waitUntil(() -> shadowOf(dca).peekNextStartedActivity() != null);
		assertEquals(0, hair.getSubIndex());
		UnlockActivity unlock = TestApp.follow(dca, UnlockActivity.class).get();
		assertFalse(new ResLockMgr().check("dy_hair_2"));

		unlock.findViewById(R.id.btn_share).performClick();
		assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, SentPosts.POSTS.get(0).platform);
		assertTrue(new ResLockMgr().check("dy_hair_2"));

		hairGrid(pager, hair).performItemClick(null, 1, 1);
		assertEquals(1, hair.getSubIndex());
	}

	@Test
	public void shareScreenWithNothingToShareCloses() {
		assertTrue(Robolectric.buildActivity(ShareActivity.class).setup().get().isFinishing());
	}

	@Test
	public void lockCheckTreatsNoIdAsFreeAndUnknownIdAsLocked() {
		ResLockMgr mgr = new ResLockMgr();
		assertTrue(mgr.check(null));
		assertTrue(mgr.check(""));
		assertFalse(mgr.check("jxd_hair_2"));
		mgr.unLock("jxd_hair_2", true);
		assertTrue(mgr.check("jxd_hair_2"));
	}

	private static DrawCanvasActivity openDrawing() {
		GuideActivity guide = TestApp.launchToGuide().get();
		guide.findViewById(R.id.left_girl).performClick();
		DrawCanvasActivity dca = TestApp.follow(guide, DrawCanvasActivity.class).get();
		dca.onWindowFocusChanged(true);
		ViewGroup canvas = (ViewGroup) dca.findViewById(R.id.canvas_layout);
		TestApp.waitUntil(() -> canvas.getChildCount() > 1 && ((WelviLixCanvas) canvas.getChildAt(1)).isRuning());
		// the screen draws the loaded parts
		View screen = dca.getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		return dca;
	}

	private static ChooseDialog shareDrawing(DrawCanvasActivity dca) {
		dca.findViewById(R.id.title_btn_share).performClick();
		TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ChooseDialog);
		return (ChooseDialog) ShadowDialog.getLatestDialog();
	}

	private static <T extends Activity> T followWhenStarted(Activity from, Class<T> cls) {
		TestApp.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return TestApp.follow(from, cls).get();
	}

	private static GridView hairGrid(ViewPager pager, GroupModel hair) {
		for (GridView g : grids(pager, new java.util.ArrayList<GridView>())) {
			if (g.getAdapter() != null && g.getAdapter().getItem(0) == hair.getResList().get(0)) {
				return g;
			}
		}
		return null;
	}

	private static java.util.List<GridView> grids(View v, java.util.List<GridView> list) {
		if (v instanceof GridView) {
			list.add((GridView) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				grids(((ViewGroup) v).getChildAt(i), list);
			}
		}
		return list;
	}

	private static void writeJpeg(File f, int color) throws Exception {
		Bitmap bm = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		FileOutputStream out = new FileOutputStream(f);
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** The picture is the photo (its colour in a corner) with the drawing over it. */
	private static void assertComposed(String path, int photoColor) {
		Bitmap bm = BitmapFactory.decodeFile(path);
		assertTrue(near(bm.getPixel(2, 2), photoColor));
		int drawn = 0;
		for (int y = 0; y < bm.getHeight(); y += 4) {
			for (int x = 0; x < bm.getWidth(); x += 4) {
				drawn += near(bm.getPixel(x, y), photoColor) ? 0 : 1;
			}
		}
		assertTrue("no drawing in " + path, drawn > bm.getWidth() * bm.getHeight() / 16 / 50);
	}

	private static boolean near(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
				+ Math.abs(Color.blue(a) - Color.blue(b)) < 40;
	}
}
