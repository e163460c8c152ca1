/*
 * Draws a row of six dots that grow and shrink while fading in, each one lagging the dot before
 * it. startAni starts a LoadThread that posts an update message every SLEEP_TIME ms to
 * LoadHandler. The handler advances every dot's status by STATUS_PER_FRAME, recomputes its radius
 * and colour, and invalidates the view, so pList is changed and read on the same thread. stopAni
 * only clears runFlag, and the loop sees that on its next check.
 */
package me.welvilix.newgirl.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LoadingAniView extends View {

	public static final int COLOR_DEFAULT = 0xFF6761;
	public static final int FPS = 50;
	/**
	 * 1000 / 50 gives 20 ms between update messages.
	 */
	public static final int SLEEP_TIME = 1000 / FPS;

	public static final int HANDLER_UPDATE = 0;

	/**
	 * One dot's cycle runs status 0, 2, ..., 120 and then wraps to 0, which is 61 ticks, about 1.2
	 * s at 20 ms per tick. A delay of 20 status units puts each dot 10 ticks behind the previous
	 * one.
	 */
	public static final int STATUS_MAX = 120;
	public static final int STATUS_DELAY = 20;
	public static final int STATUS_PER_FRAME = 2;

	public static final int ALPHA_MAX = 255;
	public static final int ALPHA_MIN = 180;

	public static final int POINT_COUNT = 6;

	private volatile boolean runFlag = false;
	private volatile LoadThread loadThread;

	private int width;
	private int height;

	private int red;
	private int green;
	private int blue;
	private int maxRadius;

	private LoadHandler handler;

	private int color;
	private List<LoadPoint> pList;

	private Paint paint;

	public LoadingAniView(Context context, int w, int h, int color) {
		super(context);
		this.width = w;
		this.height = h;
		handler = new LoadHandler();
		this.color = color;
		initView();
	}

	public LoadingAniView(Context context, int w, int h) {
		super(context);
		this.width = w;
		this.height = h;
		handler = new LoadHandler();
		this.color = COLOR_DEFAULT;
		initView();
	}

	private void initView() {
		// The radius is chosen so that six diameters fit along the long side and one diameter fits
		// the short side. For example, 300x40 gives 300 > 240, so the radius is 20, while 120x40
		// gives 120/6/2 = 10. A view at least as tall as wide uses the height the same way, for
		// example 40x100 gives 100/6/2 = 8, and resetList still lays the dots out in a row.
		if (width > height) {
			if (width > height * POINT_COUNT) {
				maxRadius = height / 2;
			} else {
				maxRadius = width / POINT_COUNT / 2;
			}
		} else {
			if (height > width * POINT_COUNT) {
				maxRadius = width / 2;
			} else {
				maxRadius = height / POINT_COUNT / 2;
			}
		}

		// Only the RGB parts of color are kept. dataUpdate supplies the alpha on every frame.
		red = Color.red(color);
		green = Color.green(color);
		blue = Color.blue(color);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);

		resetList();
	}

	private void resetList() {
		// sx is the left margin that centres the row of dots. With a width of 300 and a radius of
		// 20, the row is 240 wide, sx is 30, and the centres fall at 50, 90, 130, 170, 210 and
		// 250.
		int sx = (width - (maxRadius * POINT_COUNT * 2)) / 2;
		int sy = height / 2;
		pList = new ArrayList<LoadingAniView.LoadPoint>();
		int baseStatus = 0;
		for (int i = 0; i < POINT_COUNT; i++) {
			LoadPoint lp = new LoadPoint();
			lp.centerX = sx + (maxRadius * i * 2) + maxRadius;
			lp.centerY = sy;
			// The starting statuses are 0, -20, ..., -100. Dot i stays hidden until it has climbed
			// back to 0, which takes i*10 ticks.
			lp.status = baseStatus - STATUS_DELAY * i;
			pList.add(lp);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		if (runFlag) {
			super.onDraw(canvas);
		}
		for (LoadPoint lp : pList) {
			// Dots that have not started yet are skipped. Their radius and colour stay at their
			// default of 0 until the first update with a status of 0 or more.
			if (lp.status >= 0) {
				paint.setColor(lp.color);
				canvas.drawCircle(lp.centerX, lp.centerY, lp.radius, paint);
			}
		}
		super.onDraw(canvas);
	}

	public void startAni() {
		// While running, a second call starts no extra thread. After stopAni, the next call starts
		// a new thread and stores it in loadThread.
		if (!runFlag) {
			runFlag = true;
			loadThread = new LoadThread();
			loadThread.start();
		}
	}

	public void stopAni() {
		runFlag = false;
	}

	private void dataUpdate(int inc) {
		for (LoadPoint lp : pList) {
			lp.status += inc;
			// Negative statuses still advance on every tick but skip the size and colour step, so
			// the delay runs out before the dot is drawn.
			if (lp.status > STATUS_MAX) {
				lp.status = 0;
			}else if(lp.status<0){
				continue;
			}
			// For example, with maxRadius 20: status 30 gives per 0.25, alpha 198 and radius 10;
			// status 60 gives radius 20; status 90 gives alpha 236 and radius 10. Size peaks
			// halfway through the cycle, while alpha keeps rising until the wrap.
			float per = ((float) lp.status) / ((float) STATUS_MAX);
			int alpha = (int) (ALPHA_MIN + per * (ALPHA_MAX - ALPHA_MIN));
			lp.color = Color.argb(alpha, red, green, blue);
			if (lp.status < STATUS_MAX / 2) {
				lp.radius = (int) (maxRadius * per * 2f);
			} else {
				lp.radius = (int) ((maxRadius - maxRadius * per) * 2f);
			}
		}
	}

	private void viewUpdate() {
		// Runs on the handler's thread, so it does not race onDraw for pList.
		dataUpdate(STATUS_PER_FRAME);
		invalidate();
	}

	class LoadThread extends Thread {
		@Override
		public void run() {

			// The loop stops one tick after stopAni, or once a later startAni has replaced this
			// thread. The update is posted to the handler so that the view is changed on the thread
			// that created it.
			while (runFlag && loadThread == this) {
				try {
					sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(HANDLER_UPDATE);
			}
			super.run();
		}
	}

	@SuppressLint("HandlerLeak")
	class LoadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_UPDATE:
				viewUpdate();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	class LoadPoint {
		/**
		 * status is the dot's phase in its cycle; a negative value means the dot has not started
		 * yet.
		 */
		int status;
		int centerX;
		int centerY;
		int radius;
		int color;
	}

}
