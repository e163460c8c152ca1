package me.welvilix.newgirl.face;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.TestApp;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.activity.DrawCanvasActivity;
import me.welvilix.newgirl.ui.activity.FaceActivity;
import me.welvilix.newgirl.ui.activity.FaceCameraActivity;
import me.welvilix.newgirl.ui.activity.GuideActivity;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.util.FileUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The face emoji jobs from the drawing screen's add-emoji item, and FaceActivity's alignment.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FaceEmojiTest.JpegCamera.class)
public class FaceEmojiTest {

	/** The device camera stand-in: the shot is a real JPEG, or the bytes in shot. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * When null, takePicture hands back photo(); a test sets it to undecodable bytes to make
		 * the shot fail.
		 */
		static byte[] shot;
		/**
		 * The shadowed Camera instance, passed back to the picture callback as the camera that
		 * took it.
		 */
		@RealObject
		Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			// The JPEG callback runs at once, on the calling thread. The shutter and raw callbacks
			// are never called.
			jpeg.onPictureTaken(shot != null ? shot : photo(), camera);
		}
	}

	/** The gallery stand-in: every picked uri names the file in path; no row when path is null. */
	public static class Gallery extends ContentProvider {
		/**
		 * The file path returned for every gallery query; null makes the query return no rows.
		 */
		static String path;

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// The cursor takes the caller's projection as its columns. Since each row holds
			// exactly one value, the query works only with a one-column projection.
			MatrixCursor c = new MatrixCursor(p);
			if (path != null) {
				c.addRow(new Object[] { path });
			}
			return c;
		}
		public String getType(Uri u) { return "image/jpeg"; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A 300x400 blue photo with a red dot (left eye) and a green dot (right eye). */
	static byte[] photo() {
		Bitmap bm = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		c.drawColor(Color.rgb(40, 60, 200));
		Paint p = new Paint();
		p.setColor(Color.RED);
		// The eye dots have radius 12, at (100, 150) for red and (210, 195) for green.
		// faceActivityAlignsTheEyes maps these same points.
		c.drawCircle(100, 150, 12, p);
		p.setColor(Color.GREEN);
		c.drawCircle(210, 195, 12, p);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 95 only approximates the colours, so the tests compare channels against
		// thresholds rather than exact values.
		bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	static String photoFile() throws Exception {
		// The photo is written as photo.jpg in the app's temp path. The absolute path is returned,
		// for the gallery row or the "path" extra.
		File f = new File(FileUtil.getTempPath(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(f);
		out.write(photo());
		out.close();
		return f.getAbsolutePath();
	}

	/** The drawing screen shown (its first focus) with its canvas built and drawn once. */
	static ActivityController<DrawCanvasActivity> drawing(ActivityController<DrawCanvasActivity> c,
			String screen) throws Exception {
		c.get().onWindowFocusChanged(true);
		final ViewGroup tabs = (ViewGroup) c.get().findViewById(R.id.tab_layout);
		// The tabs are filled asynchronously, and the wait ends once there is at least one.
		TestApp.waitUntil(() -> tabs.getChildCount() > 0);
		// The window's frame: Robolectric draws nothing by itself, and the canvas takes clicks
		// only once it has drawn.
		TestApp.screenshot(c.get(), screen);
		return c;
	}

	/** From the guide to the face camera through the Emoji group's add item (index 1). */
	static FaceCameraActivity faceCamera() throws Exception {
		// The back camera keeps CameraInfo's default facing; only the front one is set explicitly.
		Camera.CameraInfo back = new Camera.CameraInfo();
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		GuideActivity guide = TestApp.launchToGuide().get();
		guide.findViewById(R.id.left_girl).performClick();
		ActivityController<DrawCanvasActivity> dc = drawing(TestApp.follow(guide, DrawCanvasActivity.class),
				"face_drawing");
		// The help layout is tapped before the tabs are used.
		dc.get().findViewById(R.id.layout_help).performClick();
		GroupModel emoji = DrawResourceMgr.groupMap.get(DrawItemType.EMOJI);
		((ViewGroup) dc.get().findViewById(R.id.tab_layout)).getChildAt(emoji.getId()).performClick();
		GridView grid = grid(dc.get().findViewById(R.id.res_pager), emoji.getResList().get(1));
		// Position 1 is the add item; tapping it must finish the drawing screen on its way to the
		// face camera.
		grid.performItemClick(null, 1, 1);
		assertTrue(dc.get().isFinishing());
		// The drawing screen is fully torn down before the face camera is followed, as it would be
		// after finishing on a device.
		dc.pause().stop().destroy();
		return TestApp.follow(dc.get(), FaceCameraActivity.class).get();
	}

	/**
	 * Depth-first search for the GridView whose adapter holds more than one item and whose item 1
	 * is that exact instance (compared with ==). It returns null when no view in the tree matches.
	 */
	static GridView grid(View v, Object item) {
		if (v instanceof GridView && ((GridView) v).getAdapter().getCount() > 1
				&& ((GridView) v).getAdapter().getItem(1) == item) {
			return (GridView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			GridView g = grid(((ViewGroup) v).getChildAt(i), item);
			if (g != null) {
				return g;
			}
		}
		return null;
	}

	/** ib_done, back in the drawing: the .dpt, its thumbnail, the emoji chosen in its group. */
	static void done(final FaceCameraActivity fca, String screen) throws Exception {
		final View doneBar = fca.findViewById(R.id.bgcamera_bottom2);
		// The done bar appears only once a face has been produced.
		TestApp.waitUntil(() -> doneBar.getVisibility() == View.VISIBLE);
		fca.findViewById(R.id.ib_done).performClick();
		TestApp.waitUntil(() -> shadowOf(fca).peekNextStartedActivity() != null);
		drawing(TestApp.follow(fca, DrawCanvasActivity.class), screen);
		GroupModel emoji = DrawResourceMgr.groupMap.get(DrawItemType.EMOJI);
		// The chosen emoji is the group's item at its sub-index, which must be the new face emoji.
		DrawResourceMgr.Item item = emoji.getResList().get(emoji.getSubIndex());
		assertTrue(item.isFaceEmoji);
		File dpt = new File(item.rid);
		assertEquals(new File(FileUtil.getDrawPath(), "face_emoji"), dpt.getParentFile());
		// The name carries 14 digits between "Face_Emoji_" and ".dpt".
		assertTrue(dpt.getName().matches("Face_Emoji_\\d{14}\\.dpt"));
		Bitmap face = BitmapFactory.decodeFile(dpt.getPath());
		// Pixel (5, 5) lies outside the face mask, so it is fully transparent.
		assertEquals(0, Color.alpha(face.getPixel(5, 5)));
		// Inside the edge mask: the blue photo over the skin-coloured template, opaque.
		assertEquals(255, Color.alpha(face.getPixel(200, 260)));
		assertTrue(Color.blue(face.getPixel(200, 260)) > 150);
		// The thumbnail shares the .dpt's name inside "face_emoji_thumb" and is 100 pixels wide.
		Bitmap thumb = BitmapFactory.decodeFile(FileUtil.getDrawPath() + "/face_emoji_thumb/"
				+ dpt.getName());
		assertEquals(100, thumb.getWidth());
	}

	@Test
	public void cameraShotBecomesEmoji() throws Exception {
		FaceCameraActivity fca = faceCamera();
		// a shot that doesn't decode gives the camera back
		JpegCamera.shot = new byte[] { 1, 2, 3 };
		fca.findViewById(R.id.btn_save).performClick();
		// After the failed decode, the save button becomes clickable again, which shows that the
		// camera is usable once more.
		TestApp.waitUntil(() -> fca.findViewById(R.id.btn_save).isClickable());
		// Clearing shot makes the next picture the generated photo.
		JpegCamera.shot = null;
		fca.findViewById(R.id.btn_save).performClick();
		View doneBar = fca.findViewById(R.id.bgcamera_bottom2);
		TestApp.waitUntil(() -> doneBar.getVisibility() == View.VISIBLE);
		// Cancel drops the captured face and brings back the first bottom bar; the shot after it
		// goes on to done.
		fca.findViewById(R.id.ib_cancel).performClick();
		assertEquals(View.VISIBLE, fca.findViewById(R.id.bgcamera_bottom).getVisibility());
		fca.findViewById(R.id.btn_save).performClick();
		done(fca, "face_emoji_camera");
	}

	@Test
	public void galleryPhotoBecomesEmoji() throws Exception {
		FaceCameraActivity fca = faceCamera();
		// With no path, the provider returns an empty cursor for the first pick.
		Gallery.path = null;
		ShadowContentResolver.registerProviderInternal("media", new Gallery());
		fca.findViewById(R.id.btn_pick).performClick();
		Intent pick = shadowOf(fca).getNextStartedActivity();
		// a pick the gallery has no row for is refused with a tip
		shadowOf(fca).receiveResult(pick, -1, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
		assertEquals(fca.getString(R.string.tip_not_image), ShadowToast.getTextOfLatestToast());
		Gallery.path = photoFile();
		fca.findViewById(R.id.btn_pick).performClick();
		pick = shadowOf(fca).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(fca).receiveResult(pick, -1,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// A usable pick moves on to FaceActivity for eye alignment.
		FaceActivity fa = TestApp.follow(fca, FaceActivity.class).get();
		drag(fa.findViewById(R.id.iv_eye_left), 4, 6);
		fa.findViewById(R.id.btn_save).performClick();
		TestApp.waitUntil(() -> fa.isFinishing());
		// FaceActivity's result is handed back to the camera screen, as the system would deliver
		// it.
		shadowOf(fca).receiveResult(fa.getIntent(), -1,
				shadowOf(fa).getResultIntent());
		done(fca, "face_emoji_gallery");
	}

	/**
	 * Sends down, move and up events straight to the marker, in its own coordinates, all with the
	 * same timestamp. The move and up land at (dx, dy) from a start of (0, 0).
	 */
	static void drag(View marker, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, dx, dy, 0));
		marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, dx, dy, 0));
		TestApp.waitUntil(() -> true);
	}

	/** Markers on a tilted, off-centre, too-wide pair of eyes: they end level, 2/7 sw apart, centred. */
	@Test
	public void faceActivityAlignsTheEyes() throws Exception {
		// The target size is sw 280 by sh 322.
		Intent i = new Intent().putExtra("path", photoFile()).putExtra("sw", 280).putExtra("sh", 322);
		FaceActivity fa = Robolectric.buildActivity(FaceActivity.class, i).setup().get();
		TestApp.waitUntil(() -> true);
		ImageView image = (ImageView) fa.findViewById(R.id.image);
		float[] eyes = { 100, 150, 210, 195 };
		// The image matrix maps bitmap points into the ImageView. Adding the view's left and top
		// offset puts them in the parent's coordinates, where the markers' x and y live.
		Matrix m = new Matrix(image.getImageMatrix());
		m.postTranslate(image.getLeft(), image.getTop());
		m.mapPoints(eyes);
		int[] ids = { R.id.iv_eye_left, R.id.iv_eye_right };
		for (int k = 0; k < 2; k++) {
			View v = fa.findViewById(ids[k]);
			// Each marker is dragged by the mapped eye position minus the marker's centre, so that
			// its centre lands on its dot.
			drag(v, Math.round(eyes[2 * k] - v.getX() - v.getWidth() / 2f),
					Math.round(eyes[2 * k + 1] - v.getY() - v.getHeight() / 2f));
		}
		fa.findViewById(R.id.btn_save).performClick();
		TestApp.waitUntil(() -> fa.isFinishing());
		Bitmap out = BitmapFactory.decodeFile(shadowOf(fa).getResultIntent().getStringExtra("mypath"));
		assertEquals(280, out.getWidth());
		// Eyes 2/7 of 280 apart gives a gap of 80, so they land at x 100 and x 180. Both sit level
		// at y 161, half of 322, with the blue photo between them.
		assertTrue(Color.red(out.getPixel(140 - 40, 161)) > 200);
		assertTrue(Color.green(out.getPixel(140 + 40, 161)) > 200);
		assertTrue(Color.blue(out.getPixel(140, 161)) > 150);
	}
}
