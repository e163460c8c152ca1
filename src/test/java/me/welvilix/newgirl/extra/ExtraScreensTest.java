/*
 * Tests for screens the app never starts on its own: each is built straight from an intent or a
 * file holding what it reads, and is then driven through its views. The screens covered are the
 * image filter screen, the overlay camera, the face test camera, the recommended-apps list and its
 * icon loader. Helpers make solid bitmaps and write them to disk, register a back camera (id 0)
 * and a front camera (id 1), and fire surfaceCreated so that an activity opens its camera.
 * Background work is awaited with TestApp.waitUntil. Each result is checked through the next
 * started intent, usually ShareActivity with "imgPath", and by decoding the saved picture.
 */
package me.welvilix.newgirl.extra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.TestApp;
import me.welvilix.newgirl.mgr.FilterMgr;
import me.welvilix.newgirl.ui.activity.AppRecActivity;
import me.welvilix.newgirl.ui.activity.BgCameraActivity;
import me.welvilix.newgirl.ui.activity.CameraActivity;
import me.welvilix.newgirl.ui.activity.ImageFilterActivity;
import me.welvilix.newgirl.ui.activity.ShareActivity;
import me.welvilix.newgirl.util.AsyncLoadIcon;
import me.welvilix.newgirl.util.FileUtil;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens nothing in the app starts, each started by an intent with what it reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtraScreensTest {

	/**
	 * Application context shared by all tests, for the cache directory and the connectivity
	 * service.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void filterScreenAppliesTappedStyleAndSharesFullPicture() throws Exception {
		// The source picture is written before the activity is built, so the screen has something
		// to load during setup. Its colour has red 40 and blue 200, so the red-over-blue check at
		// the end can only pass if a filter changed it.
		write(solid(320, 240, Color.rgb(40, 120, 200)), new File(app.getCacheDir(), "tmp_bitmap.jpg"));
		// Besides setup, the window focus change is delivered, as a device does once the screen is
		// shown.
		final ImageFilterActivity a = Robolectric.buildActivity(ImageFilterActivity.class).setup()
				.windowFocusChanged(true).get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.filter_bottom);
		assertEquals(2, pager.getAdapter().getCount());
		// The second child of the first pager page is the second style item, and its label must
		// read "Sketch".
		ViewGroup item = (ViewGroup) ((ViewGroup) pager.getChildAt(0)).getChildAt(1);
		assertEquals("Sketch", ((TextView) item.findViewById(R.id.filter_item_tv)).getText());
		final ImageView src = (ImageView) a.findViewById(R.id.iv_src);
		// The current bitmap is kept so that the wait below can tell, by identity, when the filter
		// has replaced it.
		final Bitmap before = ((BitmapDrawable) src.getDrawable()).getBitmap();
		item.performClick();
		TestApp.waitUntil(() -> ((BitmapDrawable) src.getDrawable()).getBitmap() != before);
		// The click handler is called directly with the share button view, not through a
		// performClick.
		a.onClickEvent(a.findViewById(R.id.title_btn_share));
		TestApp.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		File saved = new File(share.getStringExtra("imgPath"));
		// The shared picture is saved directly in the draw path, not in a subfolder.
		assertEquals(new File(FileUtil.getDrawPath()), saved.getParentFile());
		Bitmap out = BitmapFactory.decodeFile(saved.getPath());
		// Width 320 matches the 320x240 source, so the share carries the full-size picture and not
		// a scaled preview.
		assertEquals(320, out.getWidth());
		int p = out.getPixel(160, 120);
		// The centre pixel (160, 120) started with blue well above red, so red now exceeding blue
		// shows the filter reached the saved file.
		assertTrue("filtered", Color.red(p) > Color.blue(p));
	}

	@Test
	public void styleMappingKeepsOriginalAndFiltersTheRest() {
		Bitmap bm = solid(40, 30, Color.BLUE);
		// Style 0 must hand back the very same bitmap instance. Every other style must return a
		// new bitmap whose centre pixel (20, 15) is no longer pure blue.
		assertSame(bm, FilterMgr.applyStyle(FilterMgr.FILTER_STYLES[0].getStyleNo(), bm));
		for (int i = 1; i < FilterMgr.FILTER_STYLES.length; i++) {
			Bitmap out = FilterMgr.applyStyle(FilterMgr.FILTER_STYLES[i].getStyleNo(), bm);
			assertNotSame(bm, out);
			assertTrue(out.getPixel(20, 15) != Color.BLUE);
		}
	}

	@Test
	public void overlayCameraSavesFrameWithMirroredDrawing() throws Exception {
		// A solid red 120x160 PNG stands in for the drawing the overlay camera lays over the
		// preview; it is passed in as "dPath".
		File drawing = new File(app.getCacheDir(), "drawing.png");
		write(solid(120, 160, Color.RED), drawing);
		Intent start = new Intent(app, BgCameraActivity.class).putExtra("dPath", drawing.getPath());
		// with no camera to open, the flash tap does nothing
		ShadowCamera.clearCameraInfo();
		// This first instance is built with no camera info registered; only the flash tap is
		// exercised on it.
		BgCameraActivity none = Robolectric.buildActivity(BgCameraActivity.class, start).setup().get();
		surfaceCreated(none);
		none.findViewById(R.id.ib_flash).performClick();
		// Cameras are registered only now, so the second instance built from the same intent can
		// open one.
		addCameras();
		final BgCameraActivity a = Robolectric.buildActivity(BgCameraActivity.class, start).setup()
				.windowFocusChanged(true).get();
		surfaceCreated(a);
		// The screen opens the back camera (id 0) first, and the turn button switches to the front
		// one (id 1).
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		a.findViewById(R.id.ib_turn).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera camera = ReflectionHelpers.getField(a, "mCamera");
		// this camera has neither a torch nor continuous focus: the flash tap and the focus
		// callback leave the modes as they are
		a.findViewById(R.id.ib_flash).performClick();
		ShadowSurfaceView.FakeSurfaceHolder holder =
				shadowOf((SurfaceView) a.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
		// Every holder callback is told the surface is 640x480, matching the size of grayFrame's
		// preview data.
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceChanged(holder, 0, 640, 480);
		}
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera.getParameters().getFlashMode());
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
		// Once torch is among the supported flash modes, the next flash tap must switch the mode
		// to TORCH.
		shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
				Camera.Parameters.FLASH_MODE_TORCH);
		a.findViewById(R.id.ib_flash).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		// This gray frame becomes the camera background of the saved picture, which the corner
		// check below measures.
		shadowOf(camera).invokePreviewCallback(grayFrame());
		a.findViewById(R.id.iv_rotate).performClick();
		// Tapping the preview unfocuses the drawing; tapping the drawing brings every handle back.
		a.findViewById(R.id.surfaceView).performClick();
		// The id is used as it stands; the handle must be visible again after its parent, the
		// drawing, is tapped.
		View rotate = a.findViewById(R.id.iv_rocate);
		((View) rotate.getParent()).performClick();
		assertEquals(View.VISIBLE, rotate.getVisibility());
		a.findViewById(R.id.btn_save).performClick();
		TestApp.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		File saved = new File(share.getStringExtra("imgPath"));
		// Overlay saves go to the "face" subfolder of the draw path.
		assertEquals(new File(FileUtil.getDrawPath(), "face"), saved.getParentFile());
		Bitmap out = BitmapFactory.decodeFile(saved.getPath());
		int centre = out.getPixel(out.getWidth() / 2, out.getHeight() / 2);
		int corner = out.getPixel(4, 4);
		// The centre must come from the red drawing. The corner (4, 4) must be the gray frame,
		// with each channel within 10 of 130.
		assertTrue("drawing", Color.red(centre) > 200 && Color.green(centre) < 60);
		assertTrue("frame", Math.abs(Color.red(corner) - 130) < 10 && Math.abs(Color.blue(corner) - 130) < 10);
	}

	@Test
	public void faceTestKeepsFrameInsideTheMaskOnly() throws Exception {
		addCameras();
		// The face test camera is built without an intent.
		CameraActivity a = Robolectric.buildActivity(CameraActivity.class).setup().get();
		surfaceCreated(a);
		// This screen opens the front camera (id 1) rather than the back one.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera camera = ReflectionHelpers.getField(a, "mCamera");
		// a save before any frame fails, and the next one goes through
		a.findViewById(R.id.btn_save).performClick();
		// With no preview frame delivered yet, the save has nothing to cut and only shows the
		// "Failed" toast.
		TestApp.waitUntil(() -> "Failed".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(camera).invokePreviewCallback(grayFrame());
		a.findViewById(R.id.btn_save).performClick();
		final ImageView result = (ImageView) a.findViewById(R.id.facemask);
		TestApp.waitUntil(() -> result.getVisibility() == View.VISIBLE);
		// The face test also writes test.jpg at the root of external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "test.jpg").isFile());
		Bitmap face = ((BitmapDrawable) result.getDrawable()).getBitmap();
		// Outside the mask the result is fully transparent (0). At its centre it is the opaque
		// gray of the frame.
		assertEquals(0, face.getPixel(2, 2));
		assertEquals(Color.rgb(130, 130, 130), face.getPixel(face.getWidth() / 2, face.getHeight() / 2));
	}

	@Test
	public void recommendedAppsListedAndTapOpensDownload() throws Exception {
		// The list is filled from StubServer, so it must be running before the activity is built.
		StubServer.start();
		final AppRecActivity a = Robolectric.buildActivity(AppRecActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.listview);
		TestApp.waitUntil(() -> list.getVisibility() == View.VISIBLE);
		// The stub server lists three apps.
		assertEquals(3, list.getAdapter().getCount());
		final View row = list.getAdapter().getView(0, null, list);
		assertEquals(Arrays.asList("Photo Frames", "Put frames around your photos"), TestApp.texts(row));
		// Each icon loads asynchronously; a 48-pixel-wide background shows it has arrived.
		TestApp.waitUntil(() -> row.findViewById(R.id.iv_app_icon).getBackground().getIntrinsicWidth() == 48);
		// Tapping a row starts ACTION_VIEW on that app's download URL.
		list.performItemClick(row, 0, 0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.app-host.example/download/photoframes.apk", view.getDataString());
		StubServer.stop();
	}

	@Test
	public void squareIconsStayDrawable() throws Exception {
		File f = new File(app.getCacheDir(), "square.png");
		write(solid(8, 8, Color.RED), f);
		// Both source prefixes must load the same 8x8 red file, as written, to a drawable whose
		// pixel (4, 4) is red.
		for (String src : new String[] { "file2:" + f.getPath(), "url3:" + f.toURI() }) {
			// A one-element array lets the loader's callback lambda hand back the drawable it
			// receives.
			final Drawable[] got = new Drawable[1];
			AsyncLoadIcon.getInstance().loadDrawable(src, (d, link) -> got[0] = d);
			TestApp.waitUntil(() -> got[0] != null);
			assertEquals(src, Color.RED, ((BitmapDrawable) got[0]).getBitmap().getPixel(4, 4));
		}
	}

	@Test
	public void appListShowsErrorWhenServerDownOrOffline() throws Exception {
		// With the server down but the network up, the tip reads "Request failed". With no active
		// network it reads "Network error".
		StubServer.stop();
		assertEquals("Request failed", errorTip());
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertEquals("Network error", errorTip());
	}

	/**
	 * Builds a new AppRecActivity and waits for its tip to show. It also checks that the list is
	 * hidden, then returns the tip text.
	 */
	private String errorTip() {
		Activity a = Robolectric.buildActivity(AppRecActivity.class).setup().get();
		final TextView tip = (TextView) a.findViewById(R.id.tv_tip);
		TestApp.waitUntil(() -> tip.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.listview).getVisibility());
		return tip.getText().toString();
	}

	/**
	 * Registers a back camera as id 0 and a front camera as id 1; the camera screens choose one of
	 * these by its facing.
	 */
	private static void addCameras() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
	}

	/**
	 * Fires surfaceCreated on every callback of the view's fake holder, the point at which the
	 * camera screens open their camera.
	 */
	private static void surfaceCreated(Activity a) {
		SurfaceView surface = (SurfaceView) a.findViewById(R.id.surfaceView);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
	}

	/**
	 * A 640x480 NV21 frame of mid gray (Y 128, U and V 128: RGB 130).
	 */
	private static byte[] grayFrame() {
		// NV21 size for 640x480: a 307200-byte Y plane plus a 153600-byte interleaved VU plane,
		// 460800 bytes in all.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		return frame;
	}

	private static Bitmap solid(int w, int h, int color) {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		return bm;
	}

	private static void write(Bitmap bm, File f) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		// The format follows the file name: "drawing.png" is written as PNG, while
		// "tmp_bitmap.jpg" is written as JPEG at quality 100.
		bm.compress(f.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
	}
}
