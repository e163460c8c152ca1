/*
 * Runs a camera screen that shows a live Preview under a movable image overlay, which is decoded
 * from the file path passed in the "dPath" intent extra. It then captures a preview frame, shows
 * it for review, and saves and shares a snapshot of the composed view. onCreate wires up the
 * Preview, the sensors and the views, and onWindowFocusChanged builds the overlay once layout
 * sizes exist. onResume and onPause start and stop the sensors and the Preview together. Taking a
 * photo freezes the preview and runs CutViewTask, which writes the frame as a rotated JPEG and
 * switches to the review bar. From review, cancel restores the live state, while done renders
 * layout_view, shares it through SaveImageTask and leaves the screen, deleting the temporary
 * files.
 */
package me.welvilix.newgirl.ui.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.welvilix.mygirl.face.ImageColor;
import me.welvilix.newgirl.R;
import me.welvilix.newgirl.ui.activity.CnShareActivity;
import me.welvilix.newgirl.ui.activity.ShareActivity;
import me.welvilix.newgirl.ui.util.AnalyAgent;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.util.ShareUtils;
import me.welvilix.newgirl.ui.widget.SingleImageView;
import me.welvilix.newgirl.util.DensityUtil;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.LangUtils;

/**
 * Implements Preview.PreViewCallBack so the Preview can call back into getBitmap, doTouch and
 * doReady; deprecation warnings are suppressed because the code uses the android.hardware.Camera
 * API.
 */
@SuppressWarnings("deprecation")
public class MyCameraActivity extends Activity implements
		Preview.PreViewCallBack {

	private static final String TAG = "MyCameraActivity";

	private SensorManager mSensorManager = null;
	private Sensor mSensorAccelerometer = null;
	private Sensor mSensorMagnetic = null;
	private Preview preview = null;
	private int current_orientation = 0;
	private OrientationEventListener orientationEventListener = null;
	/**
	 * Rebuilt in onCreate from the indexed preference keys; it starts empty on each creation.
	 */
	private ArrayList<String> save_location_history = new ArrayList<String>();
	private boolean camera_in_background = false;
	private boolean screen_is_locked = false; 
	public boolean is_test = false;
	public Bitmap gallery_bitmap = null;
	public boolean failed_to_scan = false;
	double PREVIEW_SIZE_FACTOR = 1.3;
	private SingleImageView singleImageView;
	private Bitmap bmWelvilix;
	/**
	 * The overlay bounds scale the half-size bitmap dimensions, and popMargin is then added on
	 * both sides (see addPopView).
	 */
	private static final float MIN_POP_SCALE = 0.5f;
	private static final float MAX_POP_SCALE = 3f;
	/**
	 * Width-to-height ratio of the overlay; for example, a 200x100 input gives 2.0.
	 */
	float odds;
	private float popMargin;
	private RelativeLayout.LayoutParams fLp;
	private float minH;
	private float maxW;
	private float minW;
	private float maxH;
	private float fTop;
	private float fLeft;
	private float fRight;
	private float fBottom;
	/**
	 * Converted to pixels by DensityUtil.dip2px and stored in popMargin.
	 */
	private static final int MARGIN_DP = 14;
	private RelativeLayout cLayout;
	private View loading_cam;
	
	
	private String dPath;
	private String photoPath;
	private Context mContext;
	/**
	 * Snapshot of layout_view taken when done is pressed; SaveImageTask writes it, then recycles
	 * it and sets it to null.
	 */
	private Bitmap sivBm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycamera);

		// With readAgain false, defaults from the preferences XML are written only if they were
		// never applied, so values the user changed survive.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		setWindowFlagsForCamera();

		// The list is rebuilt from "save_location_history_size" plus the keys
		// "save_location_history_0", "_1" and so on. A missing entry is skipped, so the list can
		// be shorter than the stored size.
		save_location_history.clear();
		int save_location_history_size = sharedPreferences.getInt(
				"save_location_history_size", 0);
		for (int i = 0; i < save_location_history_size; i++) {
			String string = sharedPreferences.getString(
					"save_location_history_" + i, null);
			if (string != null) {
				save_location_history.add(string);
			}
		}

		mSensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		// Each sensor stays null when the device lacks it. registerSensors still passes it to
		// registerListener.
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
			mSensorAccelerometer = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
			mSensorMagnetic = mSensorManager
					.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}

		// The activity is passed both as the context and as the PreViewCallBack, together with any
		// saved state for the Preview to restore.
		preview = new Preview(this, this, savedInstanceState);		
	
		loading_cam = findViewById(R.id.loading_cam);
		cLayout = (RelativeLayout) findViewById(R.id.preview);
		// addPopView later centers the overlay using cLayout's laid-out width and height.
		cLayout.addView(preview);
		
		orientationEventListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				MyCameraActivity.this.onOrientationChanged(orientation);
			}
		};
		// A tap on the live preview drops the overlay's focus, the same as doTouch.
		preview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (singleImageView != null) {
					singleImageView.unfocus();
				}
			}
		});
		
		
		mContext = this;	
		dPath = getIntent().getStringExtra("dPath");			
		Log.d("demo2", "dPath:"+dPath);		
		bmWelvilix = BitmapFactory.decodeFile(dPath);
			
		
		ImageButton switch_camera = (ImageButton) findViewById(R.id.switch_camera);
		// The switch button appears only when the device reports more than one camera.
		switch_camera.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE
				: View.GONE);
		
		switch_flash = (ImageButton) findViewById(R.id.switch_flash);
		layout_take = findViewById(R.id.bgcamera_bottom);
		layout_done = findViewById(R.id.bgcamera_bottom2);
		bgcamera_top =  findViewById(R.id.bgcamera_top);
		
		iv_image = (ImageView) findViewById(R.id.iv_image);
		layout_view = findViewById(R.id.layout_view);
		
	}
	private ImageButton switch_flash;
	private View layout_view;
	private View layout_done;
	private ImageView iv_image;
	private View layout_take;
	private View bgcamera_top;
	/**
	 * Any flash value other than "flash_on" (case-insensitive), including null, shows the
	 * closed-flash icon.
	 */
	private void setFlashImage(){
		String flashValue = preview.getCurrentFlashValue();
		if("flash_on".equalsIgnoreCase(flashValue)){
			switch_flash.setImageResource(R.drawable.flashlight);
		}else{
			switch_flash.setImageResource(R.drawable.flashlight_close);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		int w;
		int h;
		// The overlay is built once, on the first focus gain, because the layout's width and
		// height are only known after layout. It needs bmWelvilix to have decoded from dPath.
		if (hasFocus && singleImageView == null) {
			w = bmWelvilix.getWidth() / 2;
			h = bmWelvilix.getHeight() / 2;
			addPopView(w, h);
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	
	/**
	 * Worked example: with w=200, h=100 and popMargin=28px, odds is 2.0, min is 156x106, max is
	 * 656x356, and fLp is 256x156. w and h are the bitmap's dimensions halved by
	 * onWindowFocusChanged.
	 */
	private void addPopView(int w, int h) {
		odds = ((float) w) / (float) h;
		popMargin = DensityUtil.dip2px(mContext, MARGIN_DP);
		minW = w * MIN_POP_SCALE + popMargin * 2;
		minH = h * MIN_POP_SCALE + popMargin * 2;
		
		maxW = w * MAX_POP_SCALE + popMargin * 2;
		maxH = h * MAX_POP_SCALE + popMargin * 2;

		fLp = new RelativeLayout.LayoutParams((int) (w + popMargin * 2),
				(int) (h + popMargin * 2));
		// The centering offsets are computed in pixels from cLayout's size and then passed through
		// DensityUtil.px2dip before being stored as margins.
		int left = (cLayout.getWidth() - w) / 2;
		int top = (cLayout.getHeight() - h) / 2;
		fLp.leftMargin = DensityUtil.px2dip(mContext, left);
		fLp.topMargin = DensityUtil.px2dip(mContext, top);
		// The right and bottom margins are whatever is left of cLayout's width and height after
		// the left or top margin and the box size, so all four describe one box.
		fLp.rightMargin = cLayout.getWidth() - fLp.leftMargin - fLp.width;
		fLp.bottomMargin = cLayout.getHeight() - fLp.topMargin - fLp.height;
		RelativeLayout layout_pao = (RelativeLayout) findViewById(R.id.layout_pao);
		// The overlay view is built from bmWelvilix and added to layout_pao; fLp and the bounds
		// stay in fields that setFocusXY and SavePicTask read.
		singleImageView = new SingleImageView(this, bmWelvilix);
		layout_pao.addView(singleImageView);
		
	}
	/**
	 * Sensors are registered first, then immersive mode is restored unless camera_in_background is
	 * set, and the Preview resumes last; onPause undoes the same steps.
	 */
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		AnalyAgent.onResume(this);
		registerSensors();
		if (!camera_in_background)
			setImmersiveMode(true);
		
		preview.onResume();
	}
	
	private void registerSensors() {
		mSensorManager.registerListener(accelerometerListener,mSensorAccelerometer,SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(magneticListener, mSensorMagnetic,SensorManager.SENSOR_DELAY_NORMAL);
		orientationEventListener.enable();		
	}
	
	
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		AnalyAgent.onPause(this);
		unregisterSensors();
		preview.onPause();
	}
	
	private void unregisterSensors(){
		mSensorManager.unregisterListener(accelerometerListener);
		mSensorManager.unregisterListener(magneticListener);
		orientationEventListener.disable();
	}

	private void onOrientationChanged(int orientation) {
		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
			return;
		}

		// The difference wraps around the circle; for example, 350 against 0 gives 10, not 350.
		int diff = Math.abs(orientation - current_orientation);
		if (diff > 180) {
			diff = 360 - diff;
		}

		// snap to the nearest multiple of 90 degrees once the change is large enough
		if (diff > 60) {
			// Worked examples: 290 gives (335/90)*90 = 270; 359 gives 404/90*90 = 360, which the
			// modulo turns into 0. With current 0, a reading of 320 has a diff of 40 and changes
			// nothing.
			orientation = (orientation + 45) / 90 * 90;
			orientation = orientation % 360;
			if (orientation != current_orientation) {
				this.current_orientation = orientation;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged()");
		// Reapplies the camera display orientation so the preview follows the new configuration.
		preview.setCameraDisplayOrientation();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Buttons are disabled first to block a second tap. The preview is stopped and the sensors
	 * released so no autofocus runs during capture, then the overlay is unfocused and CutViewTask
	 * starts. doCancel reverses these steps.
	 */
	public void clickedTakePhoto(View view) {
		setBtnsClickable(false);
		preview.setStop(true);
		unregisterSensors();
		clearPao();
		getBitmap();
	}

	
	private void clearPao(){
		if (singleImageView != null) {
			singleImageView.unfocus();
		}
	}
	
	private void restorePao(){
		singleImageView.setVisibility(View.VISIBLE);
	}


	private void setBtnsClickable(boolean clickable) {
		findViewById(R.id.take_photo).setClickable(clickable);
		findViewById(R.id.switch_flash).setClickable(clickable);
		findViewById(R.id.switch_camera).setClickable(clickable);

	}

	public void clickedSwitchCamera(View view) {
		preview.switchCamera();
	}

	/**
	 * Toggles the flash: "flash_on" becomes "flash_off", and any other value, such as null or
	 * auto, becomes "flash_on". The icon is then refreshed from the Preview's new value.
	 */
	public void clickedFlash(View view) {
		
		String flashValue = preview.getCurrentFlashValue();
		if("flash_on".equalsIgnoreCase(flashValue)){
			preview.updateFlash("flash_off");
		}else{
			preview.updateFlash("flash_on");
		}
		setFlashImage();
	}

	public void clickedFocusMode(View view) {
		Log.d(TAG, "clickedFocusMode");
		preview.cycleFocusMode();
	}

	boolean cameraInBackground() {
		return this.camera_in_background;
	}

	/**
	 * When on is true, low-profile mode dims the system bars; when false, the status bar is
	 * requested visible.
	 */
	private void setImmersiveMode(boolean on) {
		if (on) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else {
			getWindow().getDecorView().setSystemUiVisibility(
					View.STATUS_BAR_VISIBLE );
		}
	}

	private void setWindowFlagsForCamera() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Showing over the lock screen is the default when the preference was never set.
		if (sharedPreferences.getBoolean("preference_show_when_locked", true)) {
			Log.d(TAG, "do show when locked");
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		} else {
			Log.d(TAG, "don't show when locked");
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}

		{
			WindowManager.LayoutParams layout = getWindow().getAttributes();
			// BRIGHTNESS_OVERRIDE_NONE leaves the window at the system brightness.
			layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			getWindow().setAttributes(layout);
		}
		
		setImmersiveMode(true);

		// Cleared here so that onResume reapplies immersive mode.
		this.camera_in_background = false;
	}

	private void takePicture() {
		preview.takePicturePressed();
	}

	boolean isScreenLocked() {
		return this.screen_is_locked;
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		Log.d(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(state);

		if (this.preview != null)
			this.preview.onSaveInstanceState(state);
	}

	/**
	 * Copies the overlay box from fLp into the edge fields; before addPopView has run, fLp is null
	 * and the fields keep their old values. For example, topMargin 50 with height 156 gives
	 * fBottom 206.
	 */
	public void setFocusXY() {
		if (this.fLp != null) {
			fTop = this.fLp.topMargin;
			fLeft = this.fLp.leftMargin;
			fBottom = this.fTop + this.fLp.height;
			fRight = this.fLeft + this.fLp.width;
		}
	}

	private final SensorEventListener accelerometerListener = new SensorEventListener() {		
		// Minimum milliseconds between accepted samples for the movement check.
		private static final int UPDATE_INTERVAL_TIME = 70;
		private long lastUpdateTime;
		private float lastX;
		private float lastY;
		private float lastZ;
		private boolean lastMove = false;
		private boolean curMove = false;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		@Override
		public void onSensorChanged(SensorEvent event) {			
			// Every event reaches the Preview; only the autofocus check is throttled.
			preview.onAccelerometerSensorChanged(event);
			requestAutoFocus(event);
		}

		// refocus once the device comes to rest after moving
		private void requestAutoFocus(SensorEvent event) {			
			long currentUpdateTime = System.currentTimeMillis();
			long timeInterval = currentUpdateTime - lastUpdateTime;
			// Events arriving within 70 ms of the last accepted one are ignored entirely, and the
			// stored values are not updated.
			if (timeInterval >= UPDATE_INTERVAL_TIME) {
				lastUpdateTime = currentUpdateTime;
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				float deltaX = x - lastX;
				float deltaY = y - lastY;
				float deltaZ = z - lastZ;
				lastX = x;
				lastY = y;
				lastZ = z;
				// Speed is the size of the change in the acceleration vector between accepted
				// samples; for example, a change of (0.6, 0.8, 0) gives 1.0, which counts as
				// moving.
				double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
				if (speed >= 1.0) {
					lastMove = curMove;
					curMove = true;
				} else {
					lastMove = curMove;
					curMove = false;
				}
				// Refocus fires only on a moving-to-still transition. The first accepted sample is
				// compared against the zero start values, so it normally counts as movement, and
				// the next still sample triggers a focus.
				if (lastMove == true && curMove == false) {
					preview.requestAutoFocus();
				}
			}
		}
	};

	private final SensorEventListener magneticListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Magnetic readings are passed to the Preview unchanged.
			preview.onMagneticSensorChanged(event);
		}
	};

	public Preview getPreview() {
		return preview;
	}
	
	private void share(String path){
		// When the system language is Chinese, CnShareActivity is started, and ShareActivity
		// otherwise; both get the same extras.
		if(LangUtils.isChinese(LangUtils.getSysLang())){
			Intent intent = new Intent(this,CnShareActivity.class);
			intent.putExtra("imgPath", path);
			intent.putExtra("content",  getString(R.string.share_txt_title));
			intent.putExtra("title_tx", "title_tx");
			intent.putExtra("title_save", "title_save");
			startActivity(intent);
		}else{
			Intent intent = new Intent(this,ShareActivity.class);
			intent.putExtra("imgPath", path);
			intent.putExtra("content",  getString(R.string.share_txt_title));
			intent.putExtra("title_tx", "title_tx");
			intent.putExtra("title_save", "title_save");
			startActivity(intent);
		}   						
	}

	@Override
	public void getBitmap() {			
		loading_cam.setVisibility(View.VISIBLE);
		capturePath = null;
		new CutViewTask().execute();		
	}
	@Override
	public void doTouch() {
		if (singleImageView != null) {
			singleImageView.unfocus();
		}
	}
	@Override
	public void doReady() {
		setFlashImage();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		delTemp(false);
	}
	
	/**
	 * The capture at capturePath is always deleted when it exists. The overlay source at dPath is kept
	 * when isCancel is true, so a retake can still use bmWelvilix, and it is deleted on a real
	 * exit.
	 */
	private void delTemp(boolean isCancel) {
		// capturePath is cleared only when the file existed and a delete was attempted.
		if (!TextUtils.isEmpty(capturePath)) {
			File file = new File(capturePath);
			if (file.exists()) {
				file.delete();
				capturePath=null;
			}
		}
		
		if (!isCancel && !TextUtils.isEmpty(dPath)) {
			File file = new File(dPath);
			if (file.exists()) {
				file.delete();
				dPath=null;
			}
		}
	}
	
	
	/**
	 * Click handler for the layout's buttons: close goes back, done saves and shares, cancel
	 * returns to the live preview, and taps on the root or the image drop the overlay's focus.
	 */
	public void onClickEvent(View view) {
		switch (view.getId()) {
		case R.id.btn_close:
		case R.id.tv_close:
			onBackPressed();
			break;
		case R.id.ib_done:			
			// The overlay is unfocused before layout_view is rendered, so the snapshot is taken in
			// the unfocused state. If the render returns null, no task starts and the loading view
			// stays shown.
			loading_cam.setVisibility(View.VISIBLE);
			singleImageView.unfocus();
			sivBm = BitmapUtil.getBitmapFromView(layout_view);
			if (sivBm != null) {				
				new SaveImageTask().execute();
			}
			break;
		case R.id.ib_cancel:
			doCancel();
			break;
		case R.id.layout_root:
		case R.id.iv_image:
			singleImageView.unfocus();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Undoes clickedTakePhoto and CutViewTask's UI switch. delTemp(true) removes only the capture
	 * and keeps dPath, so the overlay stays usable for a retake.
	 */
	private void doCancel() {
		preview.setStop(false);
		registerSensors();
		loading_cam.setVisibility(View.VISIBLE);
		setBtnsClickable(true);
		restorePao();
		delTemp(true);
		iv_image.setVisibility(View.GONE);
		loading_cam.setVisibility(View.GONE);
		layout_take.setVisibility(View.VISIBLE);
		layout_done.setVisibility(View.GONE);
		bgcamera_top.setVisibility(View.VISIBLE);
	}
	
	private String capturePath;
	
	/**
	 * Converts the Preview's current YUV frame to ARGB, rotates it to portrait, and writes it as a
	 * timestamped JPEG in the draw temp directory, returning the path or null.
	 */
	class CutViewTask extends AsyncTask<Void, Integer, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			try {				
				String path = FileUtil.getDrawTempPath();
				// Names have one-second resolution, so two captures in the same second write to
				// the same file.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
				String filename = formatter.format(new Date()) + ".jpg";
				
								
				File pFile = new File(path);
				if (!pFile.exists()) {
					pFile.mkdirs();
				} 
				
				String filepath = path + File.separator + filename;    	            	            	            
				File file = new File(filepath);
				
				
				CameraController.Size sizeSave = preview.getPreviewSize(); 
			
				int width = sizeSave.width;  
                int height = sizeSave.height;    
                // One int per preview pixel; for example, a 640x480 preview needs 307200 entries.
                int []pixels = new int[width * height];  
                
                ImageColor.YUVtoARBG(preview.getYuvData(), width, height, pixels);
                if (pixels == null) {
                	return null;
                }
                if (pixels.length <= 0) {
                	return null;
                }
                Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888); 
                
                // front camera: rotate the other way and mirror
                Matrix matrix = new Matrix();
                int w = bitmap.getWidth();
        		int h = bitmap.getHeight();
                if (preview.getCameraId() == 1) {
                	matrix.setRotate(-90.0f);
    				matrix.postScale(-1, 1);
                } else {
                	matrix.setRotate(90.0f);
                }
                // Rotating by plus or minus 90 swaps the dimensions, so 640x480 becomes 480x640.
                Bitmap temp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
				bitmap = null;
                
				// The rotated frame is copied onto a new ARGB_8888 bitmap of the same size before
				// encoding.
				Bitmap bm = Bitmap.createBitmap(temp.getWidth(), temp.getHeight(), Bitmap.Config.ARGB_8888);
				Paint paint_p = new Paint();
				paint_p.setAntiAlias(false);
				paint_p.setFilterBitmap(true);
				paint_p.setDither(true);
				RectF rectF1 = new RectF(0, 0, bm.getWidth(), bm.getHeight());
				Canvas canvas = new Canvas(bm);	

				canvas.drawBitmap(temp, null, rectF1, paint_p);				
				if (!temp.isRecycled()) {
					temp.recycle();
					temp=null;
				}
				
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				// JPEG quality is 80. A false result from compress returns null only after the
				// stream is closed.
				boolean b = bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);      			
				bos.flush();
        		bos.close();
				bm.recycle();
				
				if(!b)
					return null;

				result = filepath;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			// On a null result nothing here runs, so the loading view stays visible and the
			// buttons stay unclickable.
			if (!TextUtils.isEmpty(result)) {
  	            Uri uri = Uri.fromFile(new File(result));
  	            // Asks the media scanner to index the new file.
  	            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);  	             
  	            mContext.sendBroadcast(intent);
  				capturePath = result;
  				 
  				BitmapFactory.Options opt = new BitmapFactory.Options();  
                // Decoded at half size for display; for example, 480x640 becomes 240x320.
                opt.inSampleSize = 2;
  				Bitmap photo = BitmapFactory.decodeFile(result, opt);
  				iv_image.setImageBitmap(photo);
  				iv_image.setVisibility(View.VISIBLE);
  				loading_cam.setVisibility(View.GONE);
  				layout_take.setVisibility(View.GONE);
  				layout_done.setVisibility(View.VISIBLE);
  				bgcamera_top.setVisibility(View.GONE); 
  				// The overlay stays visible during review because it is not part of the saved
  				// frame.
  				singleImageView.setVisibility(View.VISIBLE);
  	        }   
		}
	}
	
	
	/**
	 * Writes the layout_view snapshot in sivBm as a JPEG, then shares it and leaves the screen.
	 */
	class SaveImageTask extends AsyncTask<Void, Integer, String> {
		
		private File makeFile() {
			String path = FileUtil.getDrawTempPath();			
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			// A name of its own: the capture of the same second is deleted on back.
			String filename = formatter.format(new Date()) + "_share.jpg";
			File pFile = new File(path);
			if (!pFile.exists()) {
				pFile.mkdirs();
			} 			
			String filepath = path + File.separator + filename;    	            			
			File file = new File(filepath);	
			return file;
		}
		
		/**
		 * Compresses sivBm at quality 80, recycles it, and returns the absolute path only when
		 * compress reported success. An exception returns null.
		 */
		private String saveJPEG() {	
			String filepath = null;
			try {
				File file = makeFile();
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				boolean b = sivBm.compress(Bitmap.CompressFormat.JPEG, 80, bos);      			
				bos.flush();
        		bos.close();				
				
				if (!sivBm.isRecycled()) {
					sivBm.recycle();
					sivBm = null;
				}				
				if (b)
					filepath = file.getAbsolutePath();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return filepath;

		}
		
		@Override
		protected String doInBackground(Void... params) {
			return saveJPEG();
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (!TextUtils.isEmpty(result)) {
  	            Uri uri = Uri.fromFile(new File(result));
  	            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
  	            sendBroadcast(intent);
  	            ShareUtils.shareImage(mContext,result);
  	            // onBackPressed finishes the activity, and its delTemp(false) removes the capture
  	            // and the dPath file; the "_share" file is kept.
  	            MyCameraActivity.this.onBackPressed();
			}
		}
	}
	
	
	/**
	 * Builds a PNG the size of the Preview view from the image at photoPath, rotated by the shot
	 * orientation, with a snapshot of the overlay drawn at its on-screen position.
	 */
	private class SavePicTask extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				String path = FileUtil.getDrawTempPath();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
				String filename = formatter.format(new Date()) + ".png";
				File pFile = new File(path);
				if (!pFile.exists()) {
					pFile.mkdirs();
				}				
				String filepath = path + File.separator + filename;    	            			
				File file = new File(filepath);

				Bitmap bm = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
				Paint paint_p = new Paint();
				paint_p.setAntiAlias(false);
				paint_p.setFilterBitmap(true);
				paint_p.setDither(true);
				RectF rectF1 = new RectF(0, 0, bm.getWidth(), bm.getHeight());
				Canvas canvas = new Canvas(bm);
				BitmapFactory.Options opt = new BitmapFactory.Options();  
                opt.inSampleSize = 2;
				// Decoded at half size. Rotation uses the Preview's shot orientation. For camera
				// 1, the result also goes through convertBitmapex at 90 or 270 degrees and through
				// convertBitmap at 0 or 180.
				Bitmap photoSrc = BitmapFactory.decodeFile(photoPath, opt);
				int my_ori = preview.getShotOrientation();
				
				Bitmap temp;  		
                if (preview.getCameraId() == 1) {
                	temp = BitmapUtil.rotateBitmapEx(photoSrc, photoPath, my_ori);
                	if (my_ori != 0 && my_ori != 180) {
                		temp = BitmapUtil.convertBitmapex(temp);
                	} else {
                		temp = BitmapUtil.convertBitmap(temp);
                	}
                } else {
                	temp = BitmapUtil.rotateBitmapEx(photoSrc, photoPath, my_ori);
                }
				if (temp != null) {
					// The photo is stretched to fill the whole canvas.
					canvas.drawBitmap(temp, null, rectF1, paint_p);
					temp.recycle();
					temp = null;
				}
				

				// Inner image box inside the margins; for example, leftMargin 100 with popMargin
				// 28 gives l=128, and width 256 gives w=200.
				int t = fLp.topMargin + (int)popMargin;
				int l = fLp.leftMargin + (int) popMargin;
				int b = fLp.bottomMargin + (int) popMargin;
				int r = fLp.rightMargin + (int) popMargin;
				int w = fLp.width - (int) popMargin * 2;
				int h = fLp.height - (int) popMargin * 2;

				float dLeft = l;
				float dTop = t;
				float dRight = l + w;
				float dBottom = t + h;
				RectF dstRectF = new RectF(dLeft, dTop, dRight, dBottom);				
								
				
				Bitmap bitmapDw = BitmapUtil.getBitmapFromView(singleImageView);
				
				// The overlay's rendered view is drawn at its current x and y, so its placement
				// matches the screen.
				canvas.drawBitmap(bitmapDw, singleImageView.getX(), singleImageView.getY(), paint_p);
				if(!bitmapDw.isRecycled()){
					bitmapDw.recycle();
					bitmapDw=null;
				}				
				
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				boolean saved = bm.compress(Bitmap.CompressFormat.PNG, 100, bos);      			
				bos.flush();
        		bos.close();				
				bm.recycle();
				bm = null;
				if(!saved)
					return null;

				return filepath;
			} catch (Exception e) {
				Log.d("demo2", "e:"+e);
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			if (!TextUtils.isEmpty(result)) {
  	            Uri uri = Uri.fromFile(new File(result));
  	            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);  	             
  	            mContext.sendBroadcast(intent);
  				capturePath = result;
  				 
  				BitmapFactory.Options opt = new BitmapFactory.Options();  
                opt.inSampleSize = 2;
  				Bitmap photo = BitmapFactory.decodeFile(result, opt);
  				iv_image.setImageBitmap(photo);
  				iv_image.setVisibility(View.VISIBLE);
  				loading_cam.setVisibility(View.GONE);
  				layout_take.setVisibility(View.GONE);
  				layout_done.setVisibility(View.VISIBLE);
  				bgcamera_top.setVisibility(View.GONE);		
  				// Unlike CutViewTask, this hides the overlay, because it is already drawn into the
  				// saved image.
  				singleImageView.setVisibility(View.GONE);
  	        }   
		}
	}
	
}
