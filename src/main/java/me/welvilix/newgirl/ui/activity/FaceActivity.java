/*
 * Lets the user place left-eye, right-eye and mouth markers on a photo, then saves a copy of the
 * photo with the eyes level, centred and a set distance apart. onCreate loads the photo named by
 * the "path" extra and rotates it. A pre-draw listener then starts one background FaceDetector
 * pass, and its eye and mouth estimates reach ResHandler, which moves the markers. Dragging a
 * marker shows a magnified crop around it, taken from the image's drawing cache. Saving runs
 * buildFace to rotate, shift and scale the drawn image into an sw-by-sh bitmap; SavePicTask writes
 * it, and ResThread posts a message that returns the file path as the "mypath" result.
 */
package me.welvilix.newgirl.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.FaceDetector;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.ui.util.AnalyAgent;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.util.DensityUtil;
import me.welvilix.newgirl.util.FileUtil;

public class FaceActivity extends Activity implements View.OnTouchListener {

	private static final int R_HD_RELOAD_POS = 2; // 似乎检测到面部的自动对齐
	private static final int R_HD_RELOAD_DONE = 3; // 似乎应该是保存好图片，发送消息result

	private RelativeLayout layout_con;
	private View loading;

	private ImageView iv_center;
	private ImageView iv_play;

	private Context context;
	private String path;
	private String resStyle;
	private String mypath;
	private String facePath;// 模版路径

	private ImageView image, ivM, ivL, ivR, iv_preview;
	private RelativeLayout layout_preview;

	/**
	 * lastX and lastY hold the raw screen position of the previous touch event; dip10 is 10dp in
	 * pixels and sizes the preview overlay.
	 */
	private int lastX, lastY, dip10;
	/**
	 * Each flag lets initData rebuild one marker's layout params only once.
	 */
	private boolean hasMouth = false, hasEyeLeft = false, hasEyeRight = false;
	private Bitmap bm;

	private ImageView ivShow;
	private View touchView = null;
	Bitmap bitmap;
	private ImageView ivt;
	private Context mContext;
	private boolean isClick = false;
	/**
	 * onPreDraw runs before every frame, so this flag keeps face detection to a single run.
	 */
	private boolean aligninit;

	private Handler handler;

	/**
	 * sw and sh come from the intent and size every bitmap buildFace creates, so they must be
	 * positive before a save.
	 */
	private int sw, sh;
	/**
	 * showBm is the image's drawing cache, captured on the first preview; newBm is the preview
	 * buffer, allocated on the first call and reused after that.
	 */
	private Bitmap showBm = null, newBm = null;
	/**
	 * These are written by the detection thread and read on the UI thread; initlx stays 0 when no
	 * face is found, which onTouch and ResHandler treat as "not detected".
	 */
	private int initlx, initly, initrx, initry, initmx, initmy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		Intent intent = getIntent();
		path = intent.getStringExtra("path");
		sw = intent.getIntExtra("sw", 0);
		sh = intent.getIntExtra("sh", 0);
		facePath = intent.getStringExtra("facePath");
		// An empty path finishes before setContentView runs, so none of the view fields are set in
		// that case.
		if (TextUtils.isEmpty(path)) {
			finish();
		} else {
			setContentView(R.layout.activity_face);
			layout_con = (RelativeLayout) findViewById(R.id.layout_con);
			layout_preview = (RelativeLayout) findViewById(R.id.layout_preview);
			iv_preview = (ImageView) findViewById(R.id.iv_preview);
			image = (ImageView) findViewById(R.id.image);
			iv_center = (ImageView) findViewById(R.id.iv_center);
			ivShow = (ImageView) findViewById(R.id.iv_show);
			loading = findViewById(R.id.loading);
			iv_play = (ImageView) findViewById(R.id.iv_play);
			iv_play.setImageResource(R.drawable.anim_face);
			AnimationDrawable animationDrawable = (AnimationDrawable) iv_play
					.getDrawable();
			animationDrawable.start();
			// The photo is decoded through BitmapUtil, then turned by the angle getDigree reports
			// for the file.
			bm = BitmapUtil.copressImage(path);
			bm = BitmapUtil.rotateBitmap(bm, BitmapUtil.getDigree(path));
			image.setImageBitmap(bm);
			ivL = (ImageView) findViewById(R.id.iv_eye_left);
			ivR = (ImageView) findViewById(R.id.iv_eye_right);
			ivM = (ImageView) findViewById(R.id.iv_mouth);
			ivL.setOnTouchListener(this);
			ivR.setOnTouchListener(this);
			ivM.setOnTouchListener(this);
			dip10 = DensityUtil.dip2px(this, 10);
			mContext = this;
			handler = new ResHandler();
			initAutoPos();
		}
	}

	@SuppressWarnings("deprecation")
	private void initAutoPos() {
		ViewTreeObserver vto = image.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				// The listener is never removed and always returns true, so drawing goes on;
				// detection waits until the first draw, when the image has a size to render into
				// its drawing cache.
				if (!aligninit) {
					detectface();
					aligninit = true;
				}
				return true;
			}
		});
	}

	private void detectface() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap photoSrc = BitmapUtil.getDrawingCache(image);
				int bch = photoSrc.getHeight();
				int bcw = photoSrc.getWidth();

				// The detector works on a quarter-size copy; a 1080x1440 cache becomes 270x360.
				int fdiv = 4;
				int neww = bcw / fdiv;
				int newh = bch / fdiv;
				// FaceDetector.findFaces only accepts RGB_565 bitmaps.
				Bitmap srcFace = Bitmap.createBitmap(neww, newh,
						Bitmap.Config.RGB_565);
				Canvas c = new Canvas(srcFace);
				c.drawBitmap(photoSrc, null, new Rect(0, 0, neww, newh), null);
				int sw = srcFace.getWidth();
				int sh = srcFace.getHeight();
				// At most one face is asked for, so only face[0] is ever read.
				FaceDetector faceDetector = new FaceDetector(sw, sh, 1);
				FaceDetector.Face[] face = new FaceDetector.Face[1];
				int nFace = faceDetector.findFaces(srcFace, face);
				srcFace.recycle();
				if (nFace > 0) {
					FaceDetector.Face f = face[0];
					PointF midPoint = new PointF();
					float dis = f.eyesDistance();
					f.getMidPoint(midPoint);
					// Multiplying by fdiv maps the results back to drawing-cache pixels.
					midPoint.x *= fdiv;
					midPoint.y *= fdiv;
					dis *= fdiv;

					// Example: midpoint (400,500) with an eye distance of 120 puts the left eye at
					// (340,500), the right eye at (460,500) and the mouth one eye distance lower,
					// at (400,620).
					initlx = (int) (midPoint.x - dis / 2f);
					initrx = (int) (midPoint.x + dis / 2f);
					initly = (int) midPoint.y;
					initry = (int) midPoint.y;

					initmx = (int) midPoint.x;
					initmy = (int) (midPoint.y + dis);
					// The positions go through the handler because markers may only be relaid out
					// on the UI thread.
					handler.sendEmptyMessage(R_HD_RELOAD_POS);
				}
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyAgent.onPause(this);
	}

	@SuppressWarnings("deprecation")
	private void initView(View view, int initX, int initY) {

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
				.getLayoutParams();
		// For the mouth, fresh params of the same size are built, which drops any RelativeLayout
		// rules the old params carried.
		if ("mouth".equals(view.getTag())) {
			params = new RelativeLayout.LayoutParams(params.width, params.height);
		}
		params.leftMargin = initX - view.getWidth() / 2;
		params.topMargin = initY - view.getHeight() / 2;

		// Example: container 1080 wide, left margin 300, width 120 gives a right margin of 660.
		params.rightMargin = layout_con.getWidth() - params.leftMargin
				- params.width;
		params.bottomMargin = layout_con.getHeight() - params.topMargin
				- params.height;
		layout_con.updateViewLayout(view, params);

	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only one marker can be dragged at a time: touches on other markers are refused until
		// ACTION_UP or ACTION_CANCEL clears touchView.
		if (touchView == null || v == touchView) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Raw screen coordinates are used so each delta stays correct while the touched
				// view itself moves.
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				touchView = v;
				// Markers already placed by detection skip the one-time margin setup.
				if (initlx <= 0) {
					initData(v);
				}
				preview(v);
				break;
			case MotionEvent.ACTION_MOVE:
				// lastX and lastY are refreshed after each move, so every MOVE event applies only
				// the offset since the previous event.
				int dx = (int) event.getRawX() - lastX;
				int dy = (int) event.getRawY() - lastY;
				move(v, dx, dy);
				preview(v);
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				layout_preview.setVisibility(View.GONE);
				touchView = null;
				break;
			}
			return true;
		} else {
			return false;
		}
	}

	public void onClickEvent(View v) {
		// isClick is reset only when a save fails, so a save or cancel disables both buttons
		// for the rest of this activity.
		if (isClick) {
			return;
		}
		isClick = true;
		switch (v.getId()) {
		case R.id.btn_save:
			buildFace();
			break;
		case R.id.btn_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@SuppressWarnings("deprecation")
	private void move(View v, int dx, int dy) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
		params.leftMargin += dx;
		params.rightMargin -= dx;
		if (params.leftMargin <= 0) {
			params.leftMargin = 0;
			params.rightMargin = layout_con.getWidth() - params.width;
		}
		if (params.rightMargin <= 0) {
			params.leftMargin = layout_con.getWidth() - params.width;
			params.rightMargin = 0;
		}
		params.topMargin += dy;
		params.bottomMargin -= dy;
		if (params.topMargin <= 0) {
			params.topMargin = 0;
			params.bottomMargin = layout_con.getHeight() - params.height;
		}
		if (params.bottomMargin <= 0) {
			params.topMargin = layout_con.getHeight() - params.height;
			params.bottomMargin = 0;
		}
		layout_con.updateViewLayout(v, params);
	}

	@SuppressWarnings("deprecation")
	private void preview(View v) {
		iv_preview.setImageBitmap(drawNewBitmap((RelativeLayout.LayoutParams) v.getLayoutParams()));
		int resid = R.drawable.posting_eye;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv_center.getLayoutParams();
		params.width = dip10 * 5;
		params.height = dip10 * 3;
		if ("mouth".equals(v.getTag())) {
			resid = R.drawable.posting_mouth;
			params.width = dip10 * 6;
		} 
		iv_center.setImageResource(resid);
		iv_center.setLayoutParams(params);
		layout_preview.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Crops a region the size of iv_preview, centred on the marker's centre, out of the cached
	 * image.
	 */
	private Bitmap drawNewBitmap(RelativeLayout.LayoutParams params){
		if(showBm == null) {
			image.destroyDrawingCache();
			image.setDrawingCacheEnabled(true);
			showBm = image.getDrawingCache();
		}
		int width = iv_preview.getWidth();
		int height = iv_preview.getHeight();
		// Example: left margin 300, marker width 120, preview width 200 gives x = 300 + 60 - 100 =
		// 260.
		int x = params.leftMargin + params.width/2 - width/2;
		int y = params.topMargin + params.height/2 - height/2;
		int xs = 0;
		int ys = 0;
		// When the crop would start left of the bitmap, it is drawn offset by xs so the marker
		// stays centred in the preview; x = -40 gives xs = 40 and x = 0.
		if(x < 0){
			xs = -x;
			x = 0;
		}
		if(x+width > showBm.getWidth())
			width = showBm.getWidth() - x;
		if(y < 0){
			ys = -y;
			y = 0;
		}
		if(y+height > showBm.getHeight())
			height = showBm.getHeight() - y;
		Canvas canvas = null;
		// newBm keeps the size from the first call; later calls clear it with CLEAR mode before
		// drawing again.
		if(newBm == null){
			newBm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(newBm);
		}else{
			canvas = new Canvas(newBm);
			Paint paint = new Paint();  
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));  
	        canvas.drawPaint(paint);
		}
		// The temporary sub-bitmap is recycled right after it is drawn.
		Bitmap temp = Bitmap.createBitmap(showBm, x, y, width, height);
		canvas.drawBitmap(temp, xs, ys, null);
		temp.recycle();
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return newBm;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void initData(View v) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
		if ("mouth".equals(v.getTag()) && !hasMouth) {
			hasMouth = true;
			RelativeLayout.LayoutParams mouthParams = new RelativeLayout.LayoutParams(
					params.width, params.height);
			mouthParams.width = v.getWidth();
			mouthParams.height = v.getHeight();
			mouthParams.leftMargin = (layout_con.getWidth() - mouthParams.width) / 2;
			mouthParams.rightMargin = mouthParams.leftMargin;
			mouthParams.topMargin = (int) v.getY();
			mouthParams.bottomMargin = layout_con.getHeight() - mouthParams.topMargin
					- mouthParams.height;
			layout_con.updateViewLayout(v, mouthParams);

		} else if ("eye_left".equals(v.getTag()) && !hasEyeLeft) {
			hasEyeLeft = true;
			params.width = v.getWidth();
			params.height = v.getHeight();
			params.rightMargin = layout_con.getWidth() - params.leftMargin
					- params.width;
			params.bottomMargin = layout_con.getHeight() - params.topMargin
					- params.height;
		} else if ("eye_right".equals(v.getTag()) && !hasEyeRight) {
			hasEyeRight = true;
			params.width = v.getWidth();
			params.height = v.getHeight();
			params.leftMargin = layout_con.getWidth() - params.rightMargin
					- params.width;
			params.bottomMargin = layout_con.getHeight() - params.topMargin
					- params.height;
		}
	}

	@SuppressWarnings("deprecation")
	private void buildFace() {

		Bitmap photoSrc = BitmapUtil.getDrawingCache(image);
		Log.e("tooken-src", sw + ":" + sh);
		Log.e("tooken-photosrc",
				photoSrc.getWidth() + ":" + photoSrc.getHeight());

		PointF midPoint = new PointF();
		PointF leftPoint = new PointF();
		PointF rightPoint = new PointF();
		// Each eye point is the centre of its marker, in the same coordinates as the marker's x
		// and y.
		leftPoint.x = ivL.getX() + ivL.getWidth() / 2;
		leftPoint.y = ivL.getY() + ivL.getHeight() / 2;
		rightPoint.x = ivR.getX() + ivR.getWidth() / 2;
		rightPoint.y = ivR.getY() + ivR.getHeight() / 2;
		midPoint.x = (leftPoint.x + rightPoint.x) / 2f;
		midPoint.y = (leftPoint.y + rightPoint.y) / 2f;
		float dis = rightPoint.x - leftPoint.x;
		// Tilt of the eye line in degrees. Example: left (300,500) and right (400,540) give
		// atan2(40,100) ≈ 21.8°.
		double rst = Math.atan2(rightPoint.y - leftPoint.y, rightPoint.x
				- leftPoint.x)
				* 180 / Math.PI;
		Log.e("tooken-roation", "adj" + rst + "--test--"
				+ Math.atan2(1, 1) * 180 / Math.PI);
		if (Math.abs(rst) > 5) { // 需要进行角度对齐
			// Each step draws into a new sw-by-sh canvas and recycles the previous bitmap, so
			// anything outside that area is cut off.
			Bitmap rotated = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
			Matrix mat = new Matrix();
			// Rotating by -rst about the eye midpoint levels the eyes without moving the midpoint.
			mat.postRotate((float) (0 - rst), midPoint.x, midPoint.y);
			Canvas canvas = new Canvas(rotated);
			canvas.drawBitmap(photoSrc, mat, null);
			photoSrc.recycle();
			photoSrc = rotated;

			float ay = rightPoint.y - leftPoint.y;
			// After leveling, the true eye distance is used; in the example above, sqrt(100² +
			// 40²) ≈ 107.7.
			dis = (float) Math.sqrt(dis * dis + ay * ay);
		}

		// This offset moves the eye midpoint to the centre. Example: sw = 600, sh = 800 with
		// midpoint (350,430) gives xdist -50 and ydist -30.
		int xdist = (int) (sw / 2 - midPoint.x);
		int ydist = (int) (sh / 2 - midPoint.y);

		// The target eye distance is two sevenths of sw; with sw = 600 that is 171, so 107.7 gives
		// sdist -64 and a scale of about 1.59.
		int stddist = (int) (sw * 2f / 7f);
		int sdist = (int) (dis - stddist); // 超或缺的长度

		if (Math.abs(xdist) > 10 || Math.abs(ydist) > 10) { // 需要对齐中点
			Bitmap moved = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(moved);
			canvas.drawBitmap(photoSrc, xdist, ydist, null);
			photoSrc.recycle();
			photoSrc = moved;
		}

		if (Math.abs(sdist) > 20) { // 需要进行缩放
			Bitmap scaled = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
			Matrix m = new Matrix();
			float scale = stddist / Math.abs(dis);
			Log.e("tooken-scale", scale + "");
			// Scaling about the centre keeps the midpoint, already moved there, in place.
			m.postScale(scale, scale, sw / 2f, sh / 2f);
			Canvas canvas = new Canvas(scaled);
			canvas.drawBitmap(photoSrc, m, null);
			photoSrc.recycle();
			photoSrc = scaled;
		}
		// The result is handed to SavePicTask through the bitmap field while the loading view is
		// shown.
		bitmap = photoSrc;
		loading.setVisibility(View.VISIBLE);
		new SavePicTask().execute();
	}

	private void buildFace2() {

		Bitmap bitmap = Bitmap.createBitmap(400, 460, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Rect rShow = new Rect(0, 0, 400, 460);
		int w = image.getWidth();
		int h = image.getHeight();
		Bitmap temp = BitmapUtil.getDrawingCache(image);
		int bw = temp.getWidth();
		int bh = temp.getHeight();
		Log.i("demo1", "w:" + w + "|h:" + h);
		Log.i("demo1", "bw:" + bw + "|bh:" + bh);

		int tj = Math.abs(ivR.getLeft() - ivL.getLeft());
		float lianW = 3f * tj;
		float lianH = 460f * lianW / 400f;
		float lianX = (ivL.getLeft() + ivL.getWidth() / 2f) - 1 * tj;
		int l = (int) (lianX * bw / w);
		int t = (int) ((ivL.getTop() - 0.4f * lianH) * bw / w);
		int r = (int) (l + lianW * bw / w);
		int b = (int) ((ivL.getTop() + 0.6f * lianH) * bw / w);

		Rect rSrc = new Rect(l, t, r, b);
		Log.i("demo1", "rSrc:" + rSrc);
		Log.i("demo1", "rShow:" + rShow);

		Bitmap bmMask = BitmapFactory
				.decodeResource(getResources(), R.drawable.facemask2);

		canvas.drawBitmap(temp, rSrc, rShow, null);
		temp.recycle();
		canvas.drawBitmap(bmMask, null, rShow, null);
		bmMask.recycle();
		this.bitmap = bitmap;
		new SavePicTask().execute();
	}

	class SavePicTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... params) {
			String filePath = null;
			try {
				String dir = FileUtil.getDrawPath() + File.separator + "temp";
				String fileName = "Face_Emoji_";
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				Date date = new Date();
				String str = formatter.format(date);
				fileName += str;
				fileName += ".dpt";
				filePath = dir + File.separator + fileName;
				boolean isSavedPic = BitmapUtil.savePng(bitmap, dir,
						fileName);
				// mypath is set on the background thread and read later by the handler when it
				// builds the result.
				mypath = dir + "/" + fileName;
				boolean isSavedThumb = true;

				if (!isSavedPic || !isSavedThumb) {
					filePath = null;

				}

			} catch (Exception e) {
				e.printStackTrace();
				filePath = null;
			}
			return filePath;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!TextUtils.isEmpty(result)) {
				new ResThread().start();
			} else {
				loading.setVisibility(View.INVISIBLE);
				isClick = false;
			}
		}
	}

	/**
	 * Only posts R_HD_RELOAD_DONE; the handler delivers it on the thread that created it.
	 */
	class ResThread extends Thread {
		@Override
		public void run() {
			handler.sendEmptyMessage(R_HD_RELOAD_DONE);
			super.run();
		}
	}

	@SuppressLint("HandlerLeak")
	class ResHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R_HD_RELOAD_POS:
				// Markers are moved only when detection produced a positive left-eye x.
				if(initlx>0) {
				initView(ivL, initlx, initly);
				initView(ivR, initrx, initry);

				initView(ivM, initmx, initmy);
				}
				break;
			case R_HD_RELOAD_DONE:
				Log.e("tooken-result", "faceactivity");
				Intent intent = new Intent();
				// The caller receives the saved file's path under "mypath".
				intent.putExtra("mypath", mypath);
				setResult(RESULT_OK, intent);
				finish();
				break;
			}
			super.handleMessage(msg);
		}
	}
}
