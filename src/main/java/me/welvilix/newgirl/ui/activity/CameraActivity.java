/*
 * Shows a live camera preview behind a face-outline overlay and, on save, turns the latest preview
 * frame into a face composite. The preview callback keeps only the newest frame in yuvData.
 * SavePicTask converts that frame to ARGB, rotates it upright, and uses FaceDetector to center and
 * scale the face. It then crops the result to the template's aspect, cuts it with an edge mask,
 * passes it to ImageReplace, writes a JPEG to external storage and shows the result. Camera
 * opening runs from surfaceCreated through turnCamera, and the isClicking latch lets only one
 * click action run at a time.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.FaceDetector;
import android.media.FaceDetector.Face;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import me.welvilix.mygirl.face.ImageColor;
import me.welvilix.mygirl.face.ImageProcess;
import me.welvilix.mygirl.face.ImageReplace;
import me.welvilix.newgirl.R;
import me.welvilix.newgirl.util.ToastUtil;

public class CameraActivity extends Activity implements
		android.view.SurfaceHolder.Callback, OnClickListener {

	private ImageButton ib_turn;
	private SurfaceHolder mHolder;
	private SurfaceView surface;
	private ImageView btn_save;
	private Context mContext;
	private Camera mCamera;
	/**
	 * Starts at 1, so the first turnCamera, run from surfaceCreated, opens the front camera and
	 * sets this to 0; SavePicTask mirrors the frame only when it is 0.
	 */
	private int cameraPosition = 1;// 0代表前置摄像头1代表后置摄像头
	private ImageView mIvFacAlign;
	private ImageView mIvFaceStd;
	private ImageView mIvFaceMask;
	/**
	 * Latest preview frame, replaced on every preview callback; SavePicTask reads whatever frame
	 * is here when it runs.
	 */
	private byte[] yuvData;
	/**
	 * Standard face template; its size sets the size of the composite face, and it is one of the
	 * inputs to ImageReplace.
	 */
	private Bitmap facetemp;
	/**
	 * Guards initmask so the overlay is built once, on the first pre-draw pass, when the view
	 * already has its measured size.
	 */
	private boolean aligninit;
	private Bitmap facebitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_camera);
		mContext = this;
		ib_turn = (ImageButton) findViewById(R.id.ib_turn);
		surface = (SurfaceView) findViewById(R.id.surfaceView);
		btn_save = (ImageView) findViewById(R.id.btn_save);
		mIvFaceStd = (ImageView) findViewById(R.id.facestd);
		mIvFaceMask = (ImageView) findViewById(R.id.facemask);
		mIvFacAlign = (ImageView) findViewById(R.id.facealign);

		mHolder = surface.getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		ib_turn.setOnClickListener(this);
		btn_save.setOnClickListener(this);

		// The argument is unused; initfacestd always loads the same resources.
		initfacestd("");

	}

	/**
	 * Cuts the face template with the edge mask for display, then waits to build the overlay until
	 * mIvFacAlign has been measured. The edge bitmap is stretched to the template size first,
	 * because cutbmp is given one width and height for both pixel arrays.
	 */
	private void initfacestd(String fn) {
		facetemp = BitmapFactory.decodeResource(getResources(),
				R.drawable.facestd);
		int w = facetemp.getWidth();
		int h = facetemp.getHeight();
		Bitmap edge = BitmapFactory.decodeResource(getResources(),
				R.drawable.facemaskedge);
		Bitmap faceedge = edge;
		if (edge.getWidth() != w) {
			faceedge = Bitmap.createBitmap(w, h, Config.ARGB_8888);
			Canvas e = new Canvas(faceedge);
			e.drawBitmap(edge, null, new Rect(0, 0, w, h), null);
		}

		int pixface[] = new int[w * h];
		facetemp.getPixels(pixface, 0, w, 0, 0, w, h);
		int pixmask[] = new int[w * h];
		faceedge.getPixels(pixmask, 0, w, 0, 0, w, h);
		ImageProcess.cutbmp(pixface, w, h, pixmask, w, h, 0);
		Bitmap bmp = Bitmap.createBitmap(pixface, w, h, Config.ARGB_8888);

		mIvFaceStd.setImageBitmap(bmp);

		final ViewTreeObserver vto = mIvFacAlign.getViewTreeObserver();
		OnPreDrawListener l = new ViewTreeObserver.OnPreDrawListener() {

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
		};
		vto.addOnPreDrawListener(l);
	}

	/**
	 * Builds an overlay the size of mIvFacAlign: the mask is stretched into a window centered in
	 * it with a 1.15 height-to-width ratio, and solid black bars fill the rest. For a 1080x1920
	 * view, scalesur is 1920/1080 − 1.15 ≈ 0.63, so toh = 1242 and disth = 339, and black bands
	 * cover rows 0–339 and 1580–1920.
	 */
	private void initmask(int sw, int sh) {
		Log.e("tooken-swh", sw + ":" + sh);

		int w = facetemp.getWidth();
		int h = facetemp.getHeight();
		Bitmap mask = BitmapFactory.decodeResource(getResources(),
				R.drawable.facemask2);

		float scalesur = (float) sh / sw - 1.15f;

		Bitmap tmp = Bitmap.createBitmap(sw, sh, Config.ARGB_8888);
		Canvas c = new Canvas(tmp);

		Paint p = new Paint();
		p.setColor(Color.BLACK);
		p.setStyle(Style.FILL);
		if (scalesur > 0.1f) {
			int toh = (int) (sw * 1.15f);
			int disth = (sh - toh) / 2;
			Log.e("tooken-disth", sw + "--" + sh + "--" + toh + "--" + disth);
			c.drawBitmap(mask, null, new Rect(0, disth, sw, sh - disth - 1),
					null);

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
		// Resets the click latch. turnCamera and each save's end clear it too.
		isClicking = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private boolean isClicking = false;

	/**
	 * isClicking blocks further clicks until the current action clears it. turnCamera clears it
	 * when it returns, while a save clears it only in onPostExecute, so taps during the background
	 * work are ignored.
	 */
	@Override
	public void onClick(View v) {
		if (isClicking) {
			return;
		}
		isClicking = true;
		switch (v.getId()) {
		case R.id.ib_turn:
			turnCamera();
			break;
		case R.id.btn_save:
			new SavePicTask().execute();
			break;
		}
	}

	/**
	 * Runs the capture pipeline off the UI thread. A non-empty result means success; null, left
	 * when an exception is caught, makes onPostExecute show a failure toast.
	 */
	private class SavePicTask extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			try {
				String dir = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				String filepath = dir + File.separator + "test.jpg";
				File file = new File(filepath);

				int cw, ch;
				// 预览尺寸固定为 640x480
				cw = 640;
				ch = 480;
				int[] rgbData = new int[cw * ch];// 存储RGB数据
				ImageColor.YUVtoARBG(yuvData, cw, ch, rgbData);

				if (rgbData != null && rgbData.length > 0) {

					Bitmap temp = Bitmap.createBitmap(rgbData, cw, ch,
							Config.ARGB_8888);
					Matrix matrix = new Matrix();

					// Rotates the landscape frame upright. Front frames turn −90 degrees and are
					// flipped horizontally, back frames turn 90, so either way 640x480 becomes
					// 480x640.
					if (cameraPosition == 0) {
						matrix.setRotate(-90);
						matrix.postScale(-1, 1);
					} else {
						matrix.setRotate(90);
					}

					Bitmap photo = Bitmap.createBitmap(temp, 0, 0, cw, ch,
							matrix, true);

					int bch = photo.getHeight();
					int bcw = photo.getWidth();
					// Face detection runs on a quarter-size RGB_565 copy (120x160 from 480x640),
					// the format FaceDetector requires; its results are multiplied back by fdiv.
					int fdiv = 4;
					int neww = bcw / fdiv;
					int newh = bch / fdiv;
					Bitmap srcFace = Bitmap.createBitmap(neww, newh,
							Config.RGB_565);
					Canvas c = new Canvas(srcFace);
					c.drawBitmap(photo, null, new Rect(0, 0, neww, newh), null);
					int sw = srcFace.getWidth();
					int sh = srcFace.getHeight();
					// Looks for at most one face; face[0] is filled only when nFace is positive.
					FaceDetector faceDetector = new FaceDetector(sw,sh, 1);
					Face[] face = new Face[1];
					int nFace = faceDetector.findFaces(srcFace, face);
					srcFace.recycle();

					if (nFace > 0) {
						Face f = face[0];
						PointF midPoint = new PointF();
						float dis = f.eyesDistance();

						f.getMidPoint(midPoint);
						midPoint.x *= fdiv;
						midPoint.y *= fdiv;
						dis *= fdiv;
						// The offsets move the eye midpoint to the center, with the target 10 px
						// above the vertical middle. stddist is the target eye distance, 2/7 of
						// the width, which gives 137 px for a width of 480.
						int xdist = (int) (bcw / 2 - midPoint.x);
						int ydist = (int) (bch / 2 - 10 - midPoint.y);
						int stddist = (int) ((bcw * 2.0f / 7.0f));
						int sdist = (int) (dis - stddist);

						Log.e("tooken-dist", stddist + ":" + sdist);
						// Shifts the photo only when either offset exceeds 10 px; the strip left
						// uncovered stays transparent.
						if (Math.abs(xdist) > 10 || Math.abs(ydist) > 10) {
							Bitmap tmp = Bitmap.createBitmap(bcw, bch,
									Config.ARGB_8888);
							Canvas canvas = new Canvas(tmp);
							canvas.drawBitmap(photo, xdist, ydist, null);
							photo.recycle();
							photo = tmp;
						}

						// Rescales around the center when the eye distance is more than 20 px off
						// target; with dis = 100, sdist = −37 and scale = 137/100 = 1.37.
						if (Math.abs(sdist) > 20) {
							Bitmap scaled = Bitmap.createBitmap(bcw, bch,
									Config.ARGB_8888);
							Matrix m = new Matrix();
							float scale = stddist / dis;
							Log.e("tooken-scale", scale + "");
							m.postScale(scale, scale, bcw / 2.0f, bch / 2.0f);
							Canvas canvas = new Canvas(scaled);
							canvas.drawBitmap(photo, m, null);
							photo.recycle();
							photo = scaled;
						}
					}

					// Resamples the photo to mIvFaceStd's on-screen size, then copies the centered
					// 1.15-ratio window, found with the same arithmetic as initmask, into a bitmap
					// the size of the template.
					sw = mIvFaceStd.getWidth();
					sh = mIvFaceStd.getHeight();
					Log.e("tooken-sw", sw + ":" + sh);
					Bitmap bm = Bitmap.createBitmap(sw, sh, Config.ARGB_8888);
					Canvas c1 = new Canvas(bm);
					c1.drawBitmap(photo, null, new Rect(0, 0, sw - 1, sh - 1),
							null);

					int w = facetemp.getWidth();
					int h = facetemp.getHeight();
					Log.e("tooken-tw", w + ":" + h);
					Bitmap myface = Bitmap.createBitmap(w, h, Config.ARGB_8888);
					Canvas c2 = new Canvas(myface);

					float scalesur = (float) sh / sw - 1.15f;

					if (scalesur > 0.1f) {
						int toh = (int) (sw * 1.15f);
						int disth = (sh - toh) / 2;
						Log.e("tooken-disth", sw + "--" + sh + "--" + toh
								+ "--" + disth);
						c2.drawBitmap(bm, new Rect(0, disth, sw - 1, sh - disth
								- 1), new Rect(0, 0, w - 1, h - 1), null);
					} else if (scalesur < 0.1f) {
						int tow = (int) (sh / 1.15f);
						int distw = (sw - tow) / 2;
						Log.e("tooken-distw", scalesur + "--" + distw);
						c2.drawBitmap(bm, new Rect(distw, 0, sw - distw + 1, sh
								- 1), new Rect(0, 0, w - 1, h - 1), null);

					} else {
						// Reached only when scalesur is exactly 0.1; here the whole image is
						// stretched to the template size.
						c2.drawBitmap(bm, null, new Rect(0, 0, w, h), null);

					}

					// Edge and mask resources are stretched to the template width and height
					// whenever their width differs, because cutbmp and ImageReplace use them
					// alongside template-sized data.
					Bitmap edge = BitmapFactory.decodeResource(getResources(),
							R.drawable.newfacemaskedge);
					Bitmap faceedge = edge;
					if (edge.getWidth() != w) {
						faceedge = Bitmap.createBitmap(w, h, Config.ARGB_8888);
						Canvas e = new Canvas(faceedge);
						e.drawBitmap(edge, null, new Rect(0, 0, w, h), null);
					}

					Bitmap mask = BitmapFactory.decodeResource(getResources(),
							R.drawable.newfacemask);
					Bitmap facemask = mask;
					if (mask.getWidth() != w) {
						facemask = Bitmap.createBitmap(w, h, Config.ARGB_8888);
						Canvas e = new Canvas(facemask);
						e.drawBitmap(mask, null, new Rect(0, 0, w, h), null);
					}
					int arrface[] = new int[w * h];
					myface.getPixels(arrface, 0, w, 0, 0, w, h);
					int pixmask[] = new int[w * h];
					faceedge.getPixels(pixmask, 0, w, 0, 0, w, h);
					ImageProcess.cutbmp(arrface, w, h, pixmask, w, h, 4);
					Bitmap bmp = Bitmap.createBitmap(arrface, w, h,
							Config.ARGB_8888);
					facebitmap = bmp;

					// ImageReplace combines the cut face with the template, using the mask and
					// edge; its result replaces facebitmap, which onPostExecute shows.
					ImageReplace imageReplace = new ImageReplace(bmp, facetemp,
							facemask, faceedge);
					facebitmap = imageReplace.replaceFace(0);

					// Writes test.jpg at the root of external storage at quality 100, overwriting
					// any earlier save.
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(file));
					facebitmap.compress(CompressFormat.JPEG, 100, bos);
					bos.flush();
					bos.close();

					// Any non-empty string marks success for onPostExecute.
					result = "aaa";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Compresses the frame to a JPEG byte array, reading it as NV21 at the camera's current
		 * preview size; returns null when there is no frame or compression fails.
		 */
		private byte[] yuv2rgb() {
			byte[] rgbdata = null;

			if (yuvData != null && yuvData.length > 0) {
				Size size = mCamera.getParameters().getPreviewSize(); // 获取预览大小
				final int w = size.width;
				final int h = size.height;

				YuvImage image = new YuvImage(yuvData, ImageFormat.NV21, w, h,
						null);

				ByteArrayOutputStream os = new ByteArrayOutputStream(
						yuvData.length);
				if (image.compressToJpeg(new Rect(0, 0, w, h), 100, os)) {
					rgbdata = os.toByteArray();

				}
			}

			return rgbdata;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!TextUtils.isEmpty(result)) {
				releaseCamera();
				mIvFaceStd.setImageBitmap(facetemp);
				mIvFaceMask.setVisibility(View.VISIBLE);
				mIvFaceMask.setImageBitmap(facebitmap);
				Log.e("tooken-maskwidth", mIvFaceMask.getWidth() + ":"
						+ mIvFaceMask.getHeight());
			} else {
				ToastUtil.showToast(CameraActivity.this, R.string.tip_fail);
			}
			isClicking = false;
		}
	}

	/**
	 * Releases any camera already open, then sets the 640x480 preview and picture sizes that
	 * SavePicTask assumes. Errors are only printed.
	 */
	private void openCamera(int used) {
		try {
			releaseCamera();
			mCamera = Camera.open(used);
			Camera.Parameters params = mCamera.getParameters();

			List<Size> sizes = mCamera.getParameters()
					.getSupportedPreviewSizes();
			if (sizes != null) {
				for (Size size : sizes) {
					Log.i("tooken-test", "width:" + size.width + ",height:"
							+ size.height);
				}
			}
			params.setPictureFormat(ImageFormat.JPEG);// 设置拍照后存储的图片格式
			params.setPreviewSize(640, 480);
			params.setPictureSize(640, 480);

			mCamera.setParameters(params);
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(mHolder);
			// Stores each delivered frame array in yuvData for SavePicTask.
			mCamera.setPreviewCallback(new PreviewCallback() {

				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					yuvData = data;
				}

			});
			mCamera.startPreview();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 转换摄像头
	 */
	private void turnCamera() {
		// Opens the first camera facing opposite to cameraPosition and flips cameraPosition. If no
		// camera faces that way, nothing changes, but the latch is still cleared.
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraPosition == 1) {
				// 现在是后置，变更为前置
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					// 代表摄像头的方位，目前有定义值两个分别为CAMERA_FACING_FRONT前置和CAMERA_FACING_BACK后置
					openCamera(i);
					cameraPosition = 0;
					break;
				}
			} else {
				// 现在是前置， 变更为后置
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					// 代表摄像头的方位，CAMERA_FACING_FRONT前置 CAMERA_FACING_BACK后置
					openCamera(i);
					cameraPosition = 1;
					break;
				}
			}
		}
		isClicking = false;
	}

	/**
	 * Copies a view's drawing cache into a new bitmap. It first forces caching on, a zero
	 * background color and full alpha, and restores them after a successful copy; it returns null
	 * for a null view or when no cache is built.
	 */
	private Bitmap getViewBitmap(View v) {
		Bitmap bitmap = null;
		if (null != v) {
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
			if (null == cacheBitmap) {
				bitmap = null;
			} else {
				bitmap = Bitmap.createBitmap(cacheBitmap);
				v.destroyDrawingCache();
				v.setAlpha(alpha);
				v.setWillNotCacheDrawing(willNotCache);
				v.setDrawingCacheBackgroundColor(color);
			}
		}
		return bitmap;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The camera needs a surface to preview into, so it is opened here rather than in
		// onCreate.
		turnCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Flips cameraPosition back so that turnCamera in the next surfaceCreated reopens the same
		// camera. This is skipped when the camera is already released, as after a successful save.
		if (mCamera != null) {
			releaseCamera();
			cameraPosition = cameraPosition == 1 ? 0 : 1;
		}
	}

	/**
	 * Clears the preview callback before stopping so no further frames reach yuvData, and nulls
	 * mCamera so later calls skip it.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
