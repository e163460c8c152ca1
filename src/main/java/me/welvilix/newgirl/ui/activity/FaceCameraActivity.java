/*
 * Builds a face sticker from a photo. A live camera preview sits under overlays: a template face,
 * a hair image with eye markers, and an alignment mask. The photo comes from a camera shot or from
 * a gallery pick that first passes through FaceActivity. SavePicTask crops the photo to the face
 * view's shape. For camera shots it also centers and scales the detected face, then maps the
 * region into template size and has ImageReplace produce facebitmap over the template. Vertical
 * swipes shift that result. Done runs GenFaceTask to write a PNG and a thumbnail, then goBack
 * records the path, ResThread reloads draw resources and ResHandler opens DrawCanvasActivity.
 */
package me.welvilix.newgirl.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.welvilix.mygirl.face.ImageProcess;
import me.welvilix.mygirl.face.ImageReplace;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.R;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.camera.Preview;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.util.AnalyAgent;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.ToastUtil;

/**
 * Serves as the Preview's callback: getBitmap picks up the preview's last saved image path, and
 * doReady refreshes the flash icon.
 */
public class FaceCameraActivity extends Activity implements
		SurfaceHolder.Callback, Preview.PreViewCallBack {

	/**
	 * Message code that ResThread sends once resources are reloaded; ResHandler reacts to it by
	 * opening the canvas screen.
	 */
	private static final int R_HD_RELOAD_DONE = 3;

	private RelativeLayout cLayout;
	private Preview preView;
	/**
	 * Template face loaded from assets at facePath; its width and height set the size of every
	 * mask, edge and result bitmap built later, and initfacestd reloads it on each reCamera.
	 */
	private Bitmap facetemp;
	private Camera mCamera;

	/**
	 * Only ever toggled in surfaceDestroyed, and only while mCamera is non-null.
	 */
	private int cameraPosition = Camera.CameraInfo.CAMERA_FACING_FRONT;
	private SensorManager mSensorManager = null;
	private Sensor mSensorAccelerometer = null;
	private Sensor mSensorMagnetic = null;

	/**
	 * Face produced by ImageReplace.replaceFace; shown in mIvFaceMask, shifted into offBm by
	 * swipes, and written to disk by GenFaceTask.
	 */
	private Bitmap facebitmap;
	private AssetManager assMgr;
	private ImageButton ib_flash;
	private OrientationEventListener orientationEventListener = null;
	/**
	 * Last device orientation snapped to 0, 90, 180 or 270 by onOrientationChanged.
	 */
	private int current_orientation = 0;
	private ImageView mIvFaceStd;
	private ImageView mIvFaceMask;
	/**
	 * Lets the pre-draw listener build the alignment mask only once; it is never reset, so
	 * listeners added by later initfacestd calls do not rebuild it.
	 */
	private boolean aligninit;
	private ImageView mIvHair;
	private String facePath, resStyle, hairPath;

	/**
	 * Vertically shifted copy of facebitmap; null until the first swipe and reset to null after
	 * each new face, so GenFaceTask uses it only when a swipe happened.
	 */
	private Bitmap offBm;
	private ImageView btn_save;
	private ImageView mIvFacAlign;
	private ImageButton ib_turn;
	boolean isShow = false;

	public String getFacePath() {
		return facePath;
	}

	public String getResStyle() {
		return resStyle;
	}

	/**
	 * Forwards accelerometer readings to the preview; registered in onResume and removed in
	 * onPause.
	 */
	private SensorEventListener accelerometerListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			preView.onAccelerometerSensorChanged(event);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private SensorEventListener magneticListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			preView.onMagneticSensorChanged(event);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	private View loading;
	private boolean isClicking = false;
	private Handler handler;
	/**
	 * Vertical pixel shift applied to the face by swipes, moved in steps of 2 and clamped to plus
	 * or minus maxOffset.
	 */
	private int offset;
	private int maxOffset = 10;
	private View layout_take;
	private View layout_done;
	private byte[] yuvData;
	private View tvTips;
	private View bgcamera_top;
	/**
	 * Set once a sticker has been saved; onKeyDown then skips deleting the file and reopening the
	 * canvas.
	 */
	boolean saveFlag = false;
	/**
	 * Image file SavePicTask reads: the preview's saved shot or the path returned by FaceActivity;
	 * nulled after a successful run.
	 */
	String photoPath = "";

	/**
	 * Order matters: preView must exist before the camera switch, the overlay setup and the sensor
	 * listeners use it, and initfacestd needs assMgr and facePath already read from the intent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_face_camera);
		assMgr = getAssets();
		facePath = getIntent().getStringExtra("facePath");
		hairPath = getIntent().getStringExtra("hairPath");
		resStyle = getIntent().getStringExtra("resStyle");
		handler = new ResHandler();
		mContext = this;
		setWindowFlagsForCamera();
		ib_turn = (ImageButton) findViewById(R.id.ib_turn);
		btn_save = (ImageView) findViewById(R.id.btn_save);
		mIvFaceStd = (ImageView) findViewById(R.id.facestd);
		mIvFaceMask = (ImageView) findViewById(R.id.facemask);
		mIvFacAlign = (ImageView) findViewById(R.id.facealign);
		mIvHair = (ImageView) findViewById(R.id.face_hair);
		cLayout = (RelativeLayout) findViewById(R.id.camera_layout);
		loading = findViewById(R.id.loading);
		tvTips = findViewById(R.id.tv_tips);
		layout_take = findViewById(R.id.bgcamera_bottom);
		layout_done = findViewById(R.id.bgcamera_bottom2);
		bgcamera_top = findViewById(R.id.bgcamera_top);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Each sensor field stays null on devices that lack that sensor.
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
			mSensorAccelerometer = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
			mSensorMagnetic = mSensorManager
					.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
		// Index 0 puts the preview beneath the overlay image views already in the layout, so the
		// overlays draw on top of the camera image.
		preView = new Preview(mContext, this, savedInstanceState);
		cLayout.addView(preView, 0);
		orientationEventListener = new OrientationEventListener(this) {

			@Override
			public void onOrientationChanged(int orientation) {
				FaceCameraActivity.this.onOrientationChanged(orientation);
			}
		};
		clickedSwitchCamera();
		initfacestd("");
		initHair(true);
		final ImageButton switch_camera = (ImageButton) findViewById(R.id.ib_turn);
		// The switch button is hidden on single-camera devices.
		if (Camera.getNumberOfCameras() > 1) {
			switch_camera.setVisibility(View.VISIBLE);
		} else {
			switch_camera.setVisibility(View.GONE);
		}
		ib_flash = (ImageButton) findViewById(R.id.ib_flash);
		changeBtn();
	}

	private void changeBtn() {
	}

	/**
	 * Any flash value other than "flash_on", compared case-insensitively and including null, shows
	 * the closed icon.
	 */
	private void setFlashImage() {
		String flashValue = preView.getCurrentFlashValue();
		if ("flash_on".equalsIgnoreCase(flashValue)) {
			ib_flash.setImageResource(R.drawable.flashlight);
		} else {
			ib_flash.setImageResource(R.drawable.flashlight_close);
		}
	}

	/**
	 * Registrations made here are undone in onPause, so sensors and orientation updates run only
	 * while the activity is in front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AnalyAgent.onResume(this);
		mSensorManager.registerListener(accelerometerListener,
				mSensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(magneticListener, mSensorMagnetic,
				SensorManager.SENSOR_DELAY_NORMAL);
		orientationEventListener.enable();
		setImmersiveMode(true);
		preView.onResume();
		if (!isShow) {
			isShow = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyAgent.onPause(this);
		mSensorManager.unregisterListener(accelerometerListener);
		mSensorManager.unregisterListener(magneticListener);
		orientationEventListener.disable();
		preView.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * -1 is OrientationEventListener's unknown reading. A change must exceed 60 degrees before
	 * snapping. From 0, a reading of 50 is ignored, while 70 snaps (70+45)/90*90 = 90. From 90, a
	 * reading of 359 gives diff 269, folded to 91, and snaps to 404/90*90 = 360 % 360 = 0.
	 */
	private void onOrientationChanged(int orientation) {
		if (orientation == -1)
			return;
		int diff = Math.abs(orientation - current_orientation);
		if (diff > 180)
			diff = 360 - diff;
		final int orientation_hysteresis = 60;
		if (diff > orientation_hysteresis) {
			// snap to the nearest multiple of 90 degrees
			orientation = (orientation + 45) / 90 * 90;
			orientation = orientation % 360;
			if (orientation != current_orientation) {
				this.current_orientation = orientation;
			}
		}
	}

	/**
	 * Low profile dims the system bars rather than hiding them.
	 */
	@SuppressWarnings("deprecation")
	private void setImmersiveMode(boolean on) {
		if (on) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}

	/**
	 * Both preferences default to true; a brightness of -1 hands brightness back to the system
	 * setting.
	 */
	private void setWindowFlagsForCamera() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		boolean show_when_locked = sharedPreferences.getBoolean(
				"preference_show_when_locked", true);
		if (show_when_locked) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		} else {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		final android.view.WindowManager.LayoutParams layout = getWindow()
				.getAttributes();
		boolean max_brightness = sharedPreferences.getBoolean(
				"preference_max_brightness", true);
		if (max_brightness) {
			layout.screenBrightness = 1.0f;
		} else {
			layout.screenBrightness = -1.0f;
		}
		getWindow().setAttributes(layout);
		setImmersiveMode(true);
	}

	/**
	 * Loads the template, fits the edge drawable to its size and passes both pixel arrays to
	 * ImageProcess.cutbmp. The view shows a bitmap rebuilt from pixface after that call. The
	 * alignment mask is deferred until the align view has been measured.
	 */
	private void initfacestd(String fn) {
		facetemp = BitmapUtil.getSrcBmByAss(assMgr, facePath);
		int w = facetemp.getWidth();
		int h = facetemp.getHeight();

		Bitmap edge = BitmapFactory.decodeResource(getResources(),
				R.drawable.facemaskedge);
		Bitmap faceedge = null;
		// Only widths are compared; when they match, the edge drawable is used as is, so its
		// height is expected to equal h for the w*h pixel read.
		if (edge.getWidth() != w) {
			faceedge = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas e = new Canvas(faceedge);
			Rect dst = new Rect(0, 0, w, h);
			e.drawBitmap(edge, null, dst, null);
		} else {
			faceedge = edge;
		}

		int[] pixface = new int[w * h];
		facetemp.getPixels(pixface, 0, w, 0, 0, w, h);
		int[] pixmask = new int[w * h];
		faceedge.getPixels(pixmask, 0, w, 0, 0, w, h);
		ImageProcess.cutbmp(pixface, w, h, pixmask, w, h, 0);

		Bitmap bmp = Bitmap.createBitmap(pixface, w, h, Bitmap.Config.ARGB_8888);
		Log.e("demo2", "face:" + w + "*" + h);
		mIvFaceStd.setImageBitmap(bmp);

		// build the alignment mask once the view has been measured
		ViewTreeObserver vto = mIvFacAlign.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				int sh = mIvFacAlign.getMeasuredHeight();
				int sw = mIvFacAlign.getMeasuredWidth();
				if (!aligninit) {
					initmask(sw, sh);
					aligninit = true;
				}
				return true;
			}
		});

	}

	/**
	 * Draws facemask2 with a 1.15 height-to-width ratio centered in a view-sized bitmap and fills
	 * the leftover bands white. For 600×1000, scalesur is 0.52, toh 690 and disth 155: the mask
	 * spans rows 155 to 844 with white above and below. For 1000×1000, scalesur is -0.15, tow 869
	 * and distw 65, so the bands are left and right.
	 */
	private void initmask(int sw, int sh) {
		Log.e("tooken-swh", sw + ":" + sh);
		int w = facetemp.getWidth();
		int h = facetemp.getHeight();
		Bitmap mask = BitmapFactory.decodeResource(getResources(),
				R.drawable.facemask2);
		float scalesur = ((float) sh) / sw;
		scalesur -= 1.15f;
		Bitmap tmp = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(tmp);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.FILL);
		if (scalesur > 0.1f) {
			int toh = (int) (1.15f * sw);
			int disth = (sh - toh) / 2;
			Log.e("tooken-disth", sw + "--" + sh + "--" + toh + "--" + disth);
			c.drawBitmap(
					mask,
					null,
					new Rect(0, disth, sw,
							sh - disth - 1), null);
			c.drawRect(0, 0, sw, disth, p);
			c.drawRect(0, sh - disth - 1, sw, sh, p);
		} else if (scalesur < 0.1f) {
			int tow = (int) (sh / 1.15f);
			int distw = (sw - tow) / 2;
			Log.e("tooken-distw", scalesur + "--" + distw);
			c.drawBitmap(mask, null, new Rect(distw, 0, sw - distw + 1, sh),
					null);
			c.drawRect(0, 0, distw, sh, p);
			c.drawRect(sw - distw, 0, sw, sh, p);
		}
		mIvFacAlign.setImageBitmap(tmp);
	}

	@Override
	protected void onStart() {
		super.onStart();
		isClicking = false;
	}

	/**
	 * Temporarily forces caching on, with a transparent cache background and full alpha, to
	 * capture the view. The cache is copied so the result survives destroyDrawingCache. The
	 * original settings are then restored.
	 */
	private Bitmap getViewBitmap(View v) {
		if (v == null) {
			return null;
		}
		v.clearFocus();
		v.setPressed(false);
		boolean willNotCache = v.willNotCacheDrawing();
		v.setWillNotCacheDrawing(false);
		int color = v.getDrawingCacheBackgroundColor();
		v.setDrawingCacheBackgroundColor(0);
		float alpha = v.getAlpha();
		v.setAlpha(1.0f);
		if (color != 0) {
			v.destroyDrawingCache();
		}
		v.buildDrawingCache();
		Bitmap cacheBitmap = v.getDrawingCache();
		if (cacheBitmap == null) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
		v.destroyDrawingCache();
		v.setAlpha(alpha);
		v.setWillNotCacheDrawing(willNotCache);
		v.setDrawingCacheBackgroundColor(color);
		return bitmap;
	}

	/**
	 * Reuses offBm, which is the size of facebitmap, clearing it to transparent before redrawing.
	 * facebitmap is drawn offset pixels down, or up when negative, so rows pushed past an edge are
	 * cut off.
	 */
	private void getOffsetBitmap(int offset) {
		Canvas canvas = null;
		if (offBm == null) {
			offBm = Bitmap.createBitmap(facebitmap.getWidth(),
					facebitmap.getHeight(), Bitmap.Config.ARGB_8888);
			canvas = new Canvas(offBm);
		} else {
			canvas = new Canvas(offBm);
			if (canvas != null) {
				Paint paint = new Paint();
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				canvas.drawPaint(paint);
			}
		}
		Paint paint_p = new Paint();
		paint_p.setAntiAlias(false);
		paint_p.setFilterBitmap(true);
		paint_p.setDither(true);
		canvas.drawBitmap(facebitmap, 0, offset, paint_p);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
	}

	/**
	 * Only a swipe moving less than 100 raw pixels sideways and more than 100 vertically counts.
	 * Downward adds 2 to offset, upward subtracts 2. The clamp keeps the sign through integer
	 * division: 12 becomes 12/12*10 = 10 and -12 becomes -10.
	 */
	class MoveFaceListener implements View.OnTouchListener {
		float downX, downY, upX, upY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				downY = event.getRawY();
				break;
			case MotionEvent.ACTION_UP:
				upX = event.getRawX();
				upY = event.getRawY();
				// a mostly vertical swipe moves the face up or down
				if (Math.abs(upX - downX) < 100 && Math.abs(upY - downY) > 100) {
					if (upY > downY) {
						offset += 2;
					} else {
						offset -= 2;
					}
					int abs = Math.abs(offset);
					if (abs > maxOffset) {
						offset = offset / abs * maxOffset;
					}
					getOffsetBitmap(offset);
					mIvFaceMask.setImageBitmap(offBm);
				}
			default:
				break;
			}
			return true;
		}
	}

	/**
	 * Writes the result and a thumbnail off the main thread. It returns the saved path, or null on
	 * failure so onPostExecute can offer a retry.
	 */
	class GenFaceTask extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				// A swipe took place, so the shifted copy replaces the unshifted face, which is
				// recycled first.
				if (offBm != null) {
					facebitmap.recycle();
					facebitmap = offBm;
				}

				final String dir = FileUtil.getDrawPath() + File.separator
						+ "face_emoji";
				boolean isCompress = false;
				// The timestamp keeps names distinct per second; the same name is reused for the
				// thumbnail so deleteTmpFile can find it.
				String name = "Face_Emoji_"
						+ new SimpleDateFormat("yyyyMMddHHmmss")
								.format(new Date()) + ".dpt";
				final File dirFile = new File(dir);
				if (!dirFile.exists()) {
					dirFile.mkdirs();
				}

				String result = dir + File.separator + name;
				File file = new File(result);
				Log.d("demo2", "file:" + file.getAbsolutePath());
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(file));
				isCompress = facebitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
				bos.flush();
				bos.close();

				// thumb
				int tW = 100;
				int tH = 115;
				Paint paint_p = new Paint();
				paint_p.setAntiAlias(false);
				paint_p.setFilterBitmap(true);
				paint_p.setDither(true);
				RectF tRectF = new RectF(0, 0, tW, tH);
				Bitmap thumb = Bitmap.createBitmap(tW, tH,
						Bitmap.Config.ARGB_8888);
				Canvas tCanvas = new Canvas(thumb);
				tCanvas.drawBitmap(facetemp, null, tRectF, paint_p);
				tCanvas.drawBitmap(facebitmap, null, tRectF, paint_p);

				final String dirThumb = FileUtil.getDrawPath() + File.separator
						+ "face_emoji_thumb";
				final File dirThumbFile = new File(dirThumb);
				if (!dirThumbFile.exists()) {
					dirThumbFile.mkdirs();
				}
				String thumbPath = dirThumb + File.separator + name;
				File tFile = new File(thumbPath);
				BufferedOutputStream bosT = new BufferedOutputStream(
						new FileOutputStream(tFile));
				thumb.compress(Bitmap.CompressFormat.PNG, 100, bosT);
				bosT.flush();
				bosT.close();
				// Only the main image's compress result decides success; the thumbnail's is not
				// checked.
				return isCompress ? result : null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (TextUtils.isEmpty(result)) {
				ToastUtil.showToast(mContext, R.string.tip_fail);
				reCamera();
			} else {
				setEmojiPath(result);
				goBack(result);
			}
		}
	}

	/**
	 * Stores the last generated file path, which deleteTmpFile uses and reCamera clears.
	 */
	private void setEmojiPath(String result) {
		this.result = result;
	}

	String result;

	/**
	 * Rebuilds the thumbnail path from the file name in the same face_emoji_thumb layout
	 * GenFaceTask writes.
	 */
	private void deleteTmpFile() {
		if (!TextUtils.isEmpty(result)) {
			File file = new File(result);
			if (file != null) {
				file.delete();
				String thumb = FileUtil.getDrawPath() + File.separator
						+ "face_emoji_thumb" + File.separator + file.getName();
				File tFile = new File(thumb);
				if (tFile != null) {
					tFile.delete();
				}
			}
		}
	}

	/**
	 * Sets saveFlag so the back key keeps the file, clears DrawResourceMgr's cached lists, and
	 * records the path for resStyle as an EMOJI entry. Reloading then runs on ResThread, whose
	 * message finishes this screen.
	 */
	private void goBack(String result) {
		saveFlag = true;
		DrawResourceMgr.gmListDy = null;
		DrawResourceMgr.gmListJxd = null;

		WelvilixDBMgr dbm = new WelvilixDBMgr(mContext);
		dbm.updateAutoSave(resStyle, DrawItemType.EMOJI, result);

		new ResThread().start();
	}

	private Context mContext;

	/**
	 * Also clears the app-wide reference that onActivityResult sets before starting FaceActivity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		((MyApp) MyApp.app()).faceCameraActivity = null;
	}

	/**
	 * Deletes the generated file before clearing result, since deletion needs that path. It then
	 * restores the capture controls, restarts the preview and rebuilds the template and hair with
	 * eye markers.
	 */
	private void reCamera() {
		deleteTmpFile();
		setEmojiPath(null);
		loading.setVisibility(View.INVISIBLE);
		bgcamera_top.setVisibility(View.VISIBLE);
		layout_take.setVisibility(View.VISIBLE);
		tvTips.setVisibility(View.VISIBLE);
		layout_done.setVisibility(View.INVISIBLE);
		mIvFaceMask.setVisibility(View.INVISIBLE);
		mIvFaceMask.setImageBitmap(null);
		setBtnsClickable(true);
		preView.setStop(false);
		initfacestd("");
		initHair(true);
	}

	/**
	 * Back without a saved sticker deletes any generated file and returns to the canvas for the
	 * same style; in every case this screen finishes and the key is still passed to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (!saveFlag) {
				deleteTmpFile();
				Intent i = new Intent(mContext, DrawCanvasActivity.class);
				i.putExtra("bundle_key_style", resStyle);
				startActivity(i);
			}
			finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created on the main thread in onCreate, so it runs there; it rebuilds the style's resources
	 * before opening the canvas, then drops the app-wide reference and finishes.
	 */
	@SuppressLint("HandlerLeak")
	class ResHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R_HD_RELOAD_DONE:
				DrawResourceMgr.buildStyleResource(resStyle);
				Intent i = new Intent(mContext, DrawCanvasActivity.class);
				i.putExtra("bundle_key_style", resStyle);
				startActivity(i);

				((MyApp) MyApp.app()).faceCameraActivity = null;
				finish();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Loads draw resources on a background thread and then signals the handler; goBack and both
	 * close buttons start it.
	 */
	class ResThread extends Thread {
		@Override
		public void run() {
			DrawResourceMgr.initResource(mContext);
			handler.sendEmptyMessage(R_HD_RELOAD_DONE);
			super.run();
		}
	}

	/**
	 * Close buttons discard the result yet still reload resources and return to the canvas through
	 * ResHandler; done shows the spinner and starts GenFaceTask.
	 */
	public void onClickEvent(View view) {
		switch (view.getId()) {
		case R.id.ib_turn:
			clickedSwitchCamera();
			break;
		case R.id.ib_flash:
			clickedFlash();
			break;
		case R.id.btn_save:
			clickedTakePhoto();
			break;
		case R.id.btn_close:
		case R.id.tv_close:
			DrawResourceMgr.gmListDy = null;
			DrawResourceMgr.gmListJxd = null;
			new ResThread().start();
			break;
		case R.id.btn_pick:
			clickedPick();
			break;
		case R.id.ib_done:
			loading.setVisibility(View.VISIBLE);
			new GenFaceTask().execute();
			break;
		case R.id.ib_cancel:
			reCamera();
			break;
		default:
			break;
		}
	}

	/**
	 * Always 0; it is the index handed to replaceFace.
	 */
	private int getIndex() {
		return 0;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	/**
	 * Acts only when mCamera is non-null: releases it and flips cameraPosition between front and
	 * back.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			releaseCamera();
			cameraPosition = cameraPosition == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK
					: Camera.CameraInfo.CAMERA_FACING_FRONT;
		}
	}

	/**
	 * Besides releasing the camera, recycles facetemp, so the template must be reloaded by
	 * initfacestd before it is used again.
	 */
	@SuppressWarnings("deprecation")
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			facetemp.recycle();
		}
	}

	int width, height;

	/**
	 * Crops the hair asset to two thirds of its width, shaped to the screen's aspect. Eye markers
	 * are added only when flag is true, which is the capture mode. Example: a 300×370 hair image
	 * on a 1080×1920 screen gives rw 200, rh 355, offsetX 50, offsetY1 10 and offsetY2 15, so
	 * source (50,10,250,370) is drawn into (0,0,200,340).
	 */
	private void initHair(boolean flag) {
		Bitmap hairTemp = BitmapUtil.getSrcBmByAss(assMgr, hairPath);
		int w = hairTemp.getWidth();
		int h = hairTemp.getHeight();

		Paint paint_p = new Paint();
		paint_p.setAntiAlias(false);
		paint_p.setFilterBitmap(true);
		paint_p.setDither(true);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;

		Log.e("demo2", "hair:" + w + "*" + h);

		int rw = (int) (w * 200f / 300);
		int rh = (int) ((float) rw * height / width);
		int fh = (int) (rw * 230f / 200);
		int offsetX = (w - rw) / 2;
		int oY = (int) (h * 80f / 370);
		int faceY = (h - fh) / 2;
		int offsetY1 = oY - faceY;
		int offsetY2 = (int) (offsetY1 * 300f / 200);

		Bitmap hairBm = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888);
		Canvas hCanvas = new Canvas(hairBm);
		Rect rectS = new Rect(offsetX, offsetY1, w - offsetX, h);
		Rect rectD = new Rect(0, 0, rw, rh - offsetY2);
		hCanvas.drawBitmap(hairTemp, rectS, rectD, paint_p);
		hairTemp.recycle();

		if (flag) {
			// eye position markers
			Bitmap eyeFlag = BitmapFactory.decodeResource(getResources(),
					R.drawable.jia);

			// Continuing 200×355: ed 13 and et 177; el is 57 + (28-13)/2 = 64. The left marker is
			// (64,177,77,190), and the right marker mirrors it at (123,177,136,190).
			int ed = rw / 15;
			int et = rh * 2 / 4;
			int el = rw * 2 / 7 + (rw / 7 - ed) / 2;
			int eb = et + ed;
			int er = el + ed;

			Rect rectL = new Rect(el, et, er, eb);
			Rect rectR = new Rect(rw - er, et, rw - el, eb);
			hCanvas.drawBitmap(eyeFlag, null, rectL, null);
			hCanvas.drawBitmap(eyeFlag, null, rectR, null);
			eyeFlag.recycle();
		}

		mIvHair.setImageBitmap(hairBm);
	}

	/**
	 * The preview has saved a shot; its path is handed to SavePicTask as type 1.
	 */
	@Override
	public void getBitmap() {
		photoPath = preView.getLastSavedImagePath();
		new SavePicTask(1).execute();
		loading.setVisibility(View.VISIBLE);
	}

	/** 拍照操作 */
	public void clickedTakePhoto() {
		setBtnsClickable(false);
		preView.setStop(true);
		preView.takePicturePressed();
	}

	private void setBtnsClickable(boolean clickable) {
		findViewById(R.id.ib_turn).setClickable(clickable);
		findViewById(R.id.ib_flash).setClickable(clickable);
		findViewById(R.id.btn_save).setClickable(clickable);
	}

	/** 前后置摄像头切换 */
	public void clickedSwitchCamera() {
		preView.switchCamera();
	}

	/** 闪光灯开关 */
	public void clickedFlash() {
		String flashValue = preView.getCurrentFlashValue();
		if ("flash_on".equalsIgnoreCase(flashValue)) {
			preView.updateFlash("flash_off");
		} else {
			preView.updateFlash("flash_on");
		}
		setFlashImage();
	}

	/** 聚焦操作 */
	public void clickedFocusMode() {
		preView.cycleFocusMode();
	}

	/**
	 * Turns the photo into facebitmap. It returns true on success, null when no photo was decoded
	 * and false on an exception; onPostExecute treats anything but TRUE as failure.
	 */
	private class SavePicTask extends AsyncTask<Void, Integer, Boolean> {

		private int type; // 1: taken picture 2: picked image

		public SavePicTask(int type) {
			this.type = type;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Bitmap photo = null;
				// Camera shots are rotated by the shot orientation; front-camera shots also pass
				// through convertBitmap or convertBitmapex, chosen by whether the orientation is
				// 0/180 or 90/270.
				if (type == 1) {
					photo = BitmapFactory.decodeFile(photoPath);
					int my_ori = preView.getShotOrientation();
					if (preView.getCameraId() == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
						photo = BitmapUtil.rotateBitmapEx(photo,
								photoPath, my_ori);
						if (my_ori == 0 || my_ori == 180)
							photo = BitmapUtil.convertBitmap(photo);
						else
							photo = BitmapUtil.convertBitmapex(photo);
					} else {
						photo = BitmapUtil.rotateBitmapEx(photo,
								photoPath, my_ori);
					}

				} else if (type == 2) {
					photo = BitmapUtil.copressImage(photoPath);
					if (photo != null)
						photo = BitmapUtil.rotateBitmap(photo,
								BitmapUtil.getDigree(photoPath));
					else
						return null;
				}
				if (photo != null) {

					int bch = photo.getHeight();
					int bcw = photo.getWidth();
					int sw = mIvFaceStd.getWidth();
					int sh = mIvFaceStd.getHeight();
					Log.e("tooken-facestd", sw + ":" + sh);
					Log.e("tooken-photosrc", bcw + ":" + bch);

					Bitmap bitmap = null;
					Canvas c = null;
					Rect srcrect = null;

					int newbcw = 0;
					int newbch = 0;
					// Crops the photo to the face view's height-to-width ratio. For a 600×800 view
					// (1.333), a 1080×1920 photo (1.778) keeps 1440 rows starting at 240. A
					// 1920×1080 photo keeps 810 columns starting at 555. Equal ratios skip
					// cropping.
					float dists = sh * 1.0f / (sw * 1.0f);
					float distb = bch * 1.0f / (bcw * 1.0f);
					int dis = 0;
					// crop the photo to the aspect ratio of the face view
					if (distb > dists) {
						newbch = (int) (bcw * dists);
						dis = (bch - newbch) / 2;
						Log.e("tooken-newbch", newbch + ":" + dis);
						bitmap = Bitmap.createBitmap(bcw, newbch,
								Bitmap.Config.ARGB_8888);
						c = new Canvas(bitmap);
						srcrect = new Rect(0, dis, bcw, bch - dis);
						c.drawBitmap(photo, srcrect, new Rect(0, 0, bcw,
								newbch), null);
						photo.recycle();
						photo = bitmap;
					} else if (distb < dists) {
						newbcw = (int) (bch / dists);
						dis = (bcw - newbcw) / 2;
						Log.e("tooken-newbcw", newbcw + ":" + dis);
						bitmap = Bitmap.createBitmap(newbcw, bch,
								Bitmap.Config.ARGB_8888);
						c = new Canvas(bitmap);
						srcrect = new Rect(dis, 0, bcw - dis, bch);
						c.drawBitmap(photo, srcrect, new Rect(0, 0, newbcw,
								bch), null);
						photo.recycle();
						photo = bitmap;
					}
					bcw = photo.getWidth();
					bch = photo.getHeight();
					// FaceDetector needs an RGB_565 bitmap; a quarter-size copy keeps detection
					// cheap, and results are multiplied back by 4. For a 1080×1440 photo with the
					// eye midpoint at (500,600), the image shifts by (40,120). stddist is 308, so
					// an eye distance of 250 gives sdist -58 and a scale of 1.232 about the
					// center. With no face found, the photo is used as is.
					if (type == 1) {
						// detect the face on a quarter-size copy, then center and scale it
						int fdiv = 4;
						int neww = bcw / fdiv;
						int newh = bch / fdiv;
						Bitmap srcFace = Bitmap.createBitmap(neww, newh,
								Bitmap.Config.RGB_565);
						c = new Canvas(srcFace);
						c.drawBitmap(photo, null, new Rect(0, 0, neww, newh),
								null);
						int sw1 = srcFace.getWidth();
						int sh1 = srcFace.getHeight();
						FaceDetector faceDetector = new FaceDetector(sw1, sh1,
								1);
						FaceDetector.Face[] face = new FaceDetector.Face[1];
						int nFace = faceDetector.findFaces(srcFace, face);
						srcFace.recycle();
						if (nFace > 0) {
							FaceDetector.Face f = face[0];
							PointF midPoint = new PointF();
							float eyesDist = f.eyesDistance();
							f.getMidPoint(midPoint);
							midPoint.x *= fdiv;
							midPoint.y *= fdiv;
							eyesDist *= fdiv;
							int xdist = (int) (bcw / 2 - midPoint.x);
							int ydist = (int) (bch / 2 - midPoint.y);
							int stddist = (int) (bcw * 2f / 7);
							int sdist = (int) (eyesDist - stddist);
							Log.e("tooken-dist", stddist + ":" + sdist);
							if (Math.abs(xdist) > 10 || Math.abs(ydist) > 10) {
								Bitmap tmp = Bitmap.createBitmap(bcw, bch,
										Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(tmp);
								canvas.drawBitmap(photo, xdist, ydist, null);
								photo.recycle();
								photo = tmp;

							}
							if (Math.abs(sdist) > 20) {
								Bitmap scaled = Bitmap.createBitmap(bcw, bch,
										Bitmap.Config.ARGB_8888);
								Matrix m = new Matrix();
								float scale = (float) stddist
										/ Math.abs(eyesDist);
								Log.e("tooken-scale", scale + "");
								m.postScale(scale, scale, bcw / 2f, bch / 2f);
								Canvas canvas = new Canvas(scaled);
								canvas.drawBitmap(photo, m, null);
								photo.recycle();
								photo = scaled;
							}
						}
					}

					// Photo is stretched to the face view size, then the same 1.15-ratio region
					// the alignment mask frames is mapped onto the template's w×h. The plain full
					// stretch runs only when scalesur is exactly 0.1.
					Bitmap photoSrc = Bitmap.createBitmap(sw, sh,
							Bitmap.Config.ARGB_8888);
					c = new Canvas(photoSrc);
					c.drawBitmap(photo, null, new Rect(0, 0, sw - 1,
							sh - 1), null);
					photo.recycle();
					int w = facetemp.getWidth();
					int h = facetemp.getHeight();
					Log.e("tooken-temp", sw + ":" + sh);
					Bitmap mFace = Bitmap.createBitmap(w, h,
							Bitmap.Config.ARGB_8888);
					c = new Canvas(mFace);
					float scalesur = ((float) sh) / sw;
					scalesur -= 1.15f;
					if (scalesur > 0.1f) {
						int toh = (int) (1.15f * sw);
						int disth = (sh - toh) / 2;
						Log.e("tooken-disth", sw + "--" + sh + "--" + toh
								+ "--" + disth);
						c.drawBitmap(photoSrc, new Rect(0, disth, sw - 1, sh
								- disth - 1), new Rect(0, 0, w - 1, h - 1),
								null);
					} else if (scalesur < 0.1f) {
						int tow = (int) (sh / 1.15f);
						int distw = (sw - tow) / 2;
						Log.e("tooken-distw", scalesur + "--" + distw);
						c.drawBitmap(photoSrc, new Rect(distw, 0, sw - distw
								+ 1, sh - 1), new Rect(0, 0, w - 1, h - 1),
								null);
					} else {
						c.drawBitmap(photoSrc, null, new Rect(0, 0, w, h),
								null);
					}
					photoSrc.recycle();
					// Pixels are copied out so the intermediate bitmap can be recycled; bmp is
					// rebuilt from them for ImageReplace.
					int[] arrface = new int[w * h];
					mFace.getPixels(arrface, 0, w, 0, 0, w, h);
					mFace.recycle();
					// Edge, mask and standard image drawables are each scaled to template size
					// when their width differs, as initfacestd does for the edge.
					Bitmap edge = BitmapFactory.decodeResource(getResources(),
							R.drawable.facemaskedge);
					Bitmap faceedge = null;
					if (edge.getWidth() != w) {
						faceedge = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
						Canvas e = new Canvas(faceedge);
						Rect dst = new Rect(0, 0, w, h);
						e.drawBitmap(edge, null, dst, null);
					} else {
						faceedge = edge;
					}
					int[] pixmask = new int[w * h];
					faceedge.getPixels(pixmask, 0, w, 0, 0, w, h);

					Bitmap bmp = Bitmap.createBitmap(arrface, w, h,
							Bitmap.Config.ARGB_8888);
					Bitmap mask = BitmapFactory.decodeResource(getResources(),
							R.drawable.facemask);
					Bitmap facemask;
					if (mask.getWidth() != w) {
						facemask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
						Canvas e = new Canvas(facemask);
						Rect dst = new Rect(0, 0, w, h);
						e.drawBitmap(mask, null, dst, null);
					} else {
						facemask = mask;
					}
					Bitmap std = BitmapFactory.decodeResource(getResources(),
							R.drawable.stdimage);
					Bitmap stdimage;
					if (std.getWidth() != w) {
						stdimage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
						Canvas e = new Canvas(stdimage);
						Rect dst = new Rect(0, 0, w, h);
						e.drawBitmap(std, null, dst, null);
					} else {
						stdimage = std;
					}

					// ImageReplace combines the photo, template, mask, edge and standard image;
					// facetemp is kept because onPostExecute shows it.
					ImageReplace imageReplace = new ImageReplace(bmp,
							facetemp, facemask, faceedge);
					imageReplace.setStdImage(stdimage);
					facebitmap = imageReplace.replaceFace(getIndex());

					faceedge.recycle();
					facemask.recycle();
					bmp.recycle();

					// Only the camera's own saved shot is deleted; a type 2 path is left on disk.
					if (type == 1) {
						File delFile = new File(photoPath);
						delFile.delete();
					}
					photoPath = null;
					return true;
				}
				return null;
			} catch (Exception e) {
				Log.d("demo2", "E:" + e);
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * On success shows the template and new face, resets offBm and offset so swipes start from
		 * the new face, and enables swiping on the camera layout. It also redraws hair without
		 * markers and swaps the bottom bars. On failure it toasts and returns to capture.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (Boolean.TRUE.equals(result)) {
				mIvFaceStd.setImageBitmap(facetemp);
				mIvFaceMask.setVisibility(View.VISIBLE);
				mIvFaceMask.setImageBitmap(facebitmap);
				Log.e("tooken-maskwidth", mIvFaceMask.getWidth() + ":"
						+ mIvFaceMask.getHeight());
				offBm = null;
				offset = 0;
				preView.setStop(true);
				cLayout.setOnTouchListener(new MoveFaceListener());

				initHair(false);
				layout_take.setVisibility(View.INVISIBLE);
				tvTips.setVisibility(View.INVISIBLE);
				layout_done.setVisibility(View.VISIBLE);
				bgcamera_top.setVisibility(View.INVISIBLE);
			} else {
				ToastUtil.showToast(mContext, R.string.tip_fail);
				reCamera();
			}
			loading.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void doTouch() {
	}

	@Override
	public void doReady() {
		setFlashImage();
	}

	private final static int CHOOSE_PICTURE = 1;

	/**
	 * Any image content provider can answer; the result arrives in onActivityResult with
	 * CHOOSE_PICTURE.
	 */
	private void clickedPick() {
		Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
		openAlbumIntent.setType("image/*");
		startActivityForResult(openAlbumIntent, CHOOSE_PICTURE);
	}

	/**
	 * A picked image is resolved to a file path through MediaStore's DATA column. It is rejected
	 * when the cursor, column or row is missing or the file is not an image. Otherwise
	 * FaceActivity gets the path, template and face view size under request 10, and its "mypath"
	 * result feeds SavePicTask type 2. Any non-OK result just hides the spinner.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("tooken-result", "facecamera" + requestCode);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CHOOSE_PICTURE) {
				Uri uri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(uri, proj, null, null, null);
				if (cursor == null || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0
						|| !cursor.moveToFirst()) {
					ToastUtil.showToast(this, R.string.tip_not_image);
				} else {
					int actual_image_column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					String img_path = cursor
							.getString(actual_image_column_index);
					if (FileUtil.isImage(img_path)) {
						photoPath = img_path;
						loading.setVisibility(View.VISIBLE);
						int sw = mIvFaceStd.getWidth();
						int sh = mIvFaceStd.getHeight();

						((MyApp) MyApp.app()).faceCameraActivity = this;
						Intent intent = new Intent(this, FaceActivity.class);
						intent.putExtra("path", img_path);
						intent.putExtra("facePath", facePath);
						intent.putExtra("sw", sw);
						intent.putExtra("sh", sh);
						startActivityForResult(intent, 10);
					} else {
						ToastUtil.showToast(this, R.string.tip_not_image);
					}
				}
			} else if (requestCode == 10) {
				String mypath = data.getStringExtra("mypath");
				if (mypath != null) {
					photoPath = mypath;
					Log.e("tooken-result", mypath);
					new SavePicTask(2).execute();
				}
			}
		} else {
			loading.setVisibility(View.INVISIBLE);
		}
	}
}
