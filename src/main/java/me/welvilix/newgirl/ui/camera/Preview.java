package me.welvilix.newgirl.ui.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import me.welvilix.newgirl.util.FileUtil;

/**
 * The live camera view of the camera screens. It owns the camera: it opens it in onResume, shows
 * its preview once the surface exists, keeps the newest preview frame, takes the JPEG shot,
 * switches camera and flash, and releases the camera in onPause.
 */
@SuppressWarnings("deprecation")
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

	public interface PreViewCallBack {
		/** The shot of takePicturePressed is saved; getLastSavedImagePath() names the file. */
		void getBitmap();

		/** The preview was touched. */
		void doTouch();

		/** The camera is open, so the flash value can be read. */
		void doReady();
	}

	/**
	 * Bundle key that carries the chosen camera across recreation.
	 */
	private static final String KEY_CAMERA_ID = "cameraId";

	private PreViewCallBack cb;
	private SurfaceHolder mHolder;
	private Camera mCamera;
	private int cameraId = 0;
	private boolean hasSurface = false;
	private boolean isPreviewing = false;
	private boolean isStop = false;
	/**
	 * volatile so that readers on other threads see the newest frame reference without a lock.
	 */
	private volatile byte[] yuvData;
	private CameraController.Size previewSize;
	/**
	 * Only "flash_on" turns the flash on; every other value keeps it off.
	 */
	private String flashValue = "flash_off";
	private String lastSavedImagePath;
	private int orientation = 0;
	/**
	 * orientation follows the sensor. shotOrientation is fixed at takePicturePressed, so turning
	 * the device later does not change the shot's value.
	 */
	private int shotOrientation = 0;

	public Preview(Context context, PreViewCallBack cb, Bundle savedInstanceState) {
		super(context);
		this.cb = cb;
		if (savedInstanceState != null) {
			// A restored id that the device no longer has makes Camera.open fail, and openCamera
			// then leaves no camera open.
			cameraId = savedInstanceState.getInt(KEY_CAMERA_ID, 0);
		}
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Needed for a camera preview on old platform versions; newer ones ignore it.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void onResume() {
		openCamera();
	}

	public void onPause() {
		releaseCamera();
	}

	public void onSaveInstanceState(Bundle state) {
		state.putInt(KEY_CAMERA_ID, cameraId);
	}

	/**
	 * Does nothing without a camera. Failures are only logged and leave no camera open, as in
	 * BgCameraActivity.openCamera.
	 */
	private void openCamera() {
		// A second onResume without an onPause keeps the camera that is already open.
		if (mCamera != null || Camera.getNumberOfCameras() == 0) {
			return;
		}
		try {
			mCamera = Camera.open(cameraId);
			Camera.Parameters params = mCamera.getParameters();
			// Before layout the view measures 0 x 0, so the largest size is taken; surfaceChanged
			// picks again once the size is known.
			setPreviewSize(params, getWidth(), getHeight());
			setFlashMode(params);
			mCamera.setParameters(params);
			setCameraDisplayOrientation();
			// Keeps only a reference to the newest frame; setStop(true) freezes it.
			mCamera.setPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					if (!isStop) {
						yuvData = data;
					}
				}
			});
			// Without a surface, surfaceCreated starts the preview later.
			if (hasSurface && !isStop) {
				startPreview();
			}
		} catch (Exception e) {
			e.printStackTrace();
			releaseCamera();
			return;
		}
		// Reached only when opening succeeded.
		cb.doReady();
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
			// After an IOException isPreviewing stays false, so requestAutoFocus does nothing.
			isPreviewing = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// The callback is removed first, so no frame arrives for a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			isPreviewing = false;
		}
	}

	/**
	 * Picks the supported preview size whose shape is nearest to the view's (the larger of two
	 * equal shapes); an unmeasured view gets the largest size. Frames of the old size are dropped.
	 */
	private void setPreviewSize(Camera.Parameters params, int w, int h) {
		// Long side over short side, so a portrait view matches landscape sizes: 1080x1920 gives
		// 1.778, which 1280x720 matches exactly while 640x480 is 0.44 off.
		float ratio = w > 0 && h > 0 ? (float) Math.max(w, h) / Math.min(w, h) : 0;
		Camera.Size best = null;
		float bestDiff = Float.MAX_VALUE;
		for (Camera.Size size : params.getSupportedPreviewSizes()) {
			// An unmeasured view gives ratio 0, so every diff is 0 and the tie-break picks the
			// largest area.
			float diff = ratio == 0 ? 0 : Math.abs((float) size.width / size.height - ratio);
			if (best == null || diff < bestDiff
					|| (diff == bestDiff && size.width * size.height > best.width * best.height)) {
				best = size;
				bestDiff = diff;
			}
		}
		params.setPreviewSize(best.width, best.height);
		previewSize = new CameraController.Size(best.width, best.height);
		// Frames of the old size no longer match getPreviewSize().
		yuvData = null;
	}

	private void setFlashMode(Camera.Parameters params) {
		String mode = "flash_on".equals(flashValue) ? Camera.Parameters.FLASH_MODE_ON
				: Camera.Parameters.FLASH_MODE_OFF;
		List<String> modes = params.getSupportedFlashModes();
		if (modes != null && modes.contains(mode)) {
			params.setFlashMode(mode);
		}
	}

	/**
	 * Turns the preview to match the screen, as the Camera.setDisplayOrientation documentation
	 * shows; the front camera's preview is mirrored.
	 */
	public void setCameraDisplayOrientation() {
		if (mCamera == null) {
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// Surface.ROTATION_0..ROTATION_270 are 0..3.
		int degrees = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation() * 90;
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front camera with orientation 270 and display rotation 90: (360 - 0) % 360 = 0. Back
			// camera with 90 and rotation 0: 90.
			result = (360 - (info.orientation + degrees) % 360) % 360;
		} else {
			result = (info.orientation - degrees + 360) % 360;
		}
		mCamera.setDisplayOrientation(result);
	}

	/**
	 * Before the camera is open (e.g. in onCreate) this only chooses the next id; with no camera
	 * it does nothing.
	 */
	public void switchCamera() {
		int count = Camera.getNumberOfCameras();
		if (count == 0) {
			return;
		}
		// Cycles through the ids: with two cameras, 1 goes back to 0.
		cameraId = (cameraId + 1) % count;
		if (mCamera != null) {
			// Released first, because openCamera returns early while mCamera is set.
			releaseCamera();
			openCamera();
		}
	}

	public int getCameraId() {
		return cameraId;
	}

	/**
	 * true freezes the newest frame but leaves the preview running; false starts the preview
	 * again.
	 */
	public void setStop(boolean stop) {
		isStop = stop;
		// The frame frozen while stopped stays in yuvData until the next frame arrives.
		if (!stop && mCamera != null && hasSurface) {
			startPreview();
		}
	}

	public byte[] getYuvData() {
		return yuvData;
	}

	/**
	 * The size of the frames getYuvData() gives; null before a camera was opened.
	 */
	public CameraController.Size getPreviewSize() {
		return previewSize;
	}

	public String getCurrentFlashValue() {
		return flashValue;
	}

	/**
	 * "flash_on" fires the flash for takePicturePressed; any other value turns it off. A camera
	 * without that mode keeps its own.
	 */
	public void updateFlash(String value) {
		flashValue = value;
		if (mCamera != null) {
			Camera.Parameters params = mCamera.getParameters();
			setFlashMode(params);
			mCamera.setParameters(params);
		}
	}

	public void cycleFocusMode() {
		if (mCamera == null) {
			return;
		}
		Camera.Parameters params = mCamera.getParameters();
		List<String> modes = params.getSupportedFocusModes();
		// A current mode missing from the list gives -1, so the first supported mode is chosen.
		int i = modes.indexOf(params.getFocusMode());
		params.setFocusMode(modes.get((i + 1) % modes.size()));
		mCamera.setParameters(params);
	}

	/**
	 * Focuses once, in the focus modes that need to be asked.
	 */
	public void requestAutoFocus() {
		// autoFocus needs a running preview.
		if (mCamera == null || !isPreviewing) {
			return;
		}
		String mode = mCamera.getParameters().getFocusMode();
		if (Camera.Parameters.FOCUS_MODE_AUTO.equals(mode)
				|| Camera.Parameters.FOCUS_MODE_MACRO.equals(mode)) {
			mCamera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
				}
			});
		}
	}

	/**
	 * The JPEG gets the rotation (Parameters.setRotation, as its documentation shows) that turns it
	 * upright for the device orientation at the shot, which getShotOrientation() then gives. The
	 * camera stops its preview for the shot.
	 */
	public void takePicturePressed() {
		if (mCamera == null) {
			return;
		}
		// Freezes the orientation for this shot; getShotOrientation() gives it afterwards.
		shotOrientation = orientation;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		Camera.Parameters params = mCamera.getParameters();
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front camera with orientation 270 and a shot at 90: 180. Back camera with 90 and a
			// shot at 90: (90 + 90) % 360 = 180.
			params.setRotation((info.orientation - shotOrientation + 360) % 360);
		} else {
			params.setRotation((info.orientation + shotOrientation) % 360);
		}
		mCamera.setParameters(params);
		// takePicture stops the preview, and nothing here restarts it; setStop(false) or
		// surfaceChanged does.
		isPreviewing = false;
		mCamera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// null when saving failed; getBitmap is called either way.
				lastSavedImagePath = saveJpeg(data);
				cb.getBitmap();
			}
		});
	}

	/**
	 * Writes the shot to getDrawTempPath()/yyyyMMddHHmmss.jpg; null when that fails.
	 */
	private String saveJpeg(byte[] data) {
		File dir = new File(FileUtil.getDrawTempPath());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Named to the second, so two shots within the same second write the same file.
		File file = new File(dir, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getLastSavedImagePath() {
		return lastSavedImagePath;
	}

	/**
	 * The device orientation at the last shot: 0, 90, 180 or 270 degrees clockwise from upright
	 * portrait.
	 */
	public int getShotOrientation() {
		return shotOrientation;
	}

	/**
	 * Follows the device orientation as OrientationEventListener measures it, snapped to a right
	 * angle; a device lying flat keeps the last one.
	 */
	public void onAccelerometerSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// A device lying flat is skipped: z squared above 4 * (x squared + y squared) means it is
		// tilted less than about 26.6 degrees from flat (tan = 0.5).
		if ((x * x + y * y) * 4 < z * z) {
			return;
		}
		// x = 0, y = 9.8 gives 90 - 90 = 0. x = -9.8, y = 0 gives 90. x = 9.8, y = 0 gives -90,
		// which the modulo below turns into 270.
		double degrees = 90 - Math.toDegrees(Math.atan2(y, -x));
		// Rounds to the nearest right angle: 44 degrees gives 0 and 315 gives 360, which wraps to
		// 0.
		orientation = ((int) Math.round(degrees / 90) * 90 % 360 + 360) % 360;
	}

	/**
	 * Nothing here uses the compass heading.
	 */
	public void onMagneticSensorChanged(SensorEvent event) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			cb.doTouch();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		// Covers a camera that was opened before the surface existed.
		if (mCamera != null && !isStop) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// While frozen, the preview keeps its size and is not restarted.
		if (mCamera == null || isStop) {
			return;
		}
		// The preview size may only change while the preview is stopped.
		mCamera.stopPreview();
		Camera.Parameters params = mCamera.getParameters();
		setPreviewSize(params, width, height);
		mCamera.setParameters(params);
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		if (mCamera != null) {
			// The camera stays open; surfaceCreated starts the preview again.
			mCamera.stopPreview();
			isPreviewing = false;
		}
	}
}
