/*
 * Draws one bitmap stretched over a fixed rectangle sized in the constructor, optionally through a
 * paint filter that removes all colour. The bitmap comes from setBm, from canvasPrepare, which
 * loads it synchronously from assets or a server URL, or from setPath, which asks the ImageLoader
 * to prepare the resource and decodes it in a callback. setColor swaps the filter on or off.
 */
package me.welvilix.newgirl.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.rescache.ImageLoader;
import me.welvilix.rescache.ResCache;

public class CanvasFrameView extends View {
	private RectF rectf;
	private AssetManager assMgr;
	private ImageLoader iLoader;
	private Bitmap fBitmap;
	private Paint fPaint;
	private int progress;
	private String path;

	public CanvasFrameView(Context context, int width, int height) {
		super(context);
		assMgr = context.getAssets();
		fPaint = new Paint();
		fPaint.setAntiAlias(true);
		rectf = new RectF(0f, 0f, width, height);
		iLoader = new ImageLoader(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		if (null != fBitmap) {
			// A null source rectangle takes the whole bitmap and scales it to fill rectf, without
			// keeping its aspect ratio.
			canvas.drawBitmap(fBitmap, null, rectf, fPaint);
		}
		super.onDraw(canvas);
	}

	public void setPath(final String path, boolean draw) {
		// A repeated call with the same path does nothing, and the new path is recorded before
		// loading finishes.
		if (this.path == null || !this.path.equals(path)) {
			this.path = path;
			Runnable task = new Runnable() {
				@Override
				public void run() {
					ResCache res = iLoader.getResCache(path);
					Bitmap drawBm = null;
					if (res != null) {
						if (res.inAss()) {
							drawBm = BitmapUtil.getSrcBmByAss(assMgr, path);
						} else {
							drawBm = BitmapUtil.getBitmapByPath(res
									.getCachePath());
						}
					}
					// If no cache entry is found, drawBm stays null, so the frame is cleared.
					fBitmap = drawBm;
					invalidate();
				}
			};
			List<String> paths = new ArrayList<String>();
			paths.add(path);
			iLoader.prepareRes(paths, (Activity) getContext(), task, null);
		}
	}

	public void setBm(Bitmap drawBm, boolean draw) {
		this.fBitmap = drawBm;
		if (draw) {
			invalidate();
		}
	}

	public boolean canvasPrepare(String path) {
		Bitmap fBitmap = BitmapUtil.getSrcBmByAss(assMgr, path);
		if (fBitmap == null && !TextUtils.isEmpty(path)) {
			// The server fallback uses the loader's base URL plus the file name after the last
			// slash, so "a/b/frame.png" gives the base URL followed by "frame.png".
			String url = iLoader.getServerUrl()
					+ path.substring(path.lastIndexOf("/") + 1);
			fBitmap = iLoader.getSrcBitmap(url);
			if (fBitmap == null) {
				return false;
			}
		}
		this.path = path;
		this.fBitmap = fBitmap;
		return true;
	}

	public void setColor(int progress, boolean draw) {
		// progress is stored even when nothing visible changes; any other value only clears an
		// existing desaturating filter, and with no filter set the method returns without
		// redrawing.
		if (progress != this.progress) {
			this.progress = progress;
			if (progress == WelviLixCanvas.MAX_VALUE) { // 去色
				ColorMatrix cm = new ColorMatrix();
				cm.setSaturation(0);
				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
				fPaint.setColorFilter(filter);
			} else if (null != fPaint.getColorFilter()) {
				fPaint.setColorFilter(null);
			} else {
				return;
			}
			if (draw) {
				invalidate();
			}
		}
	}

}
