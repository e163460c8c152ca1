/*
 * Draws a list of placed images ("pops") into one offscreen ARGB_8888 bitmap of fixed size, and
 * onDraw copies that bitmap to the screen, optionally through a greyscale filter. Each pop is
 * loaded from assets or a cache path through ResCache, optionally converted, then scaled to its
 * rect, rotated about the rect centre and moved to the rect corner. Adding a pop paints it over
 * the current frame. Removing one clears the whole frame and repaints the rest in list order, so
 * later pops cover earlier ones. Hit testing searches from the end of the list, so the topmost pop
 * is found first.
 */
package me.welvilix.newgirl.ui.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.rescache.ImageLoader;
import me.welvilix.rescache.ResCache;

/**
 * 气泡区域控件,作用是绘制气泡
 */
public class PopFrameView extends View {

	private AssetManager assMgr;
	Bitmap frame;
	Bitmap bm;
	private Paint pPaint;
	private Paint cleaner;
	private Paint fPaint;
	private List<PopLayout.Pop> pList;
	Canvas fCanvas;
	private int pHeight;
	private int pWidth;
	private boolean isGrey;
	private ImageLoader iLoader;
	boolean flag;

	public PopFrameView(Context context, int width, int height, List<PopLayout.Pop> pList) {
		super(context);
		pWidth = width;
		pHeight = height;
		assMgr = context.getAssets();
		iLoader = new ImageLoader(context);
		fPaint = new Paint();
		pPaint = new Paint();
		pPaint.setAntiAlias(false);
		pPaint.setFilterBitmap(true);
		pPaint.setDither(true);
		init(width, height);
		// The list passed in is kept and not copied, so addPop, remove and clearFrame also change
		// the caller's list.
		if (pList == null) {
			pList = new ArrayList<PopLayout.Pop>();
		}
		this.pList = pList;
		for (PopLayout.Pop pDraw : pList) {
			this.drawPop(pDraw);
		}
	}

	public void setGrey(boolean grayFlag) {
		if (isGrey != grayFlag) {
			isGrey = grayFlag;
			if (grayFlag) {
				ColorMatrix cm = new ColorMatrix();
				cm.setSaturation(0);
				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
				fPaint.setColorFilter(filter);
			} else {
				// A fresh Paint drops the grey filter.
				fPaint = new Paint();
			}
		}
		invalidate();
	}

	private void init(int width, int height) {
		cleaner = new Paint();
		cleaner.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// The frame size is fixed here; pops outside it are clipped.
		frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		fCanvas = new Canvas(frame);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(frame, 0, 0, fPaint);
		super.onDraw(canvas);
	}

	private void drawPop(PopLayout.Pop pop) {
		Log.d("demo2", "pop:" + pop.popId);
		String path = pop.path;
		ResCache cache = new ResCache(path, iLoader, null);
		bm = getBitmap(path, cache);
		if (bm != null) {
			if (pop.convert) {
				bm = BitmapUtil.convertBitmap(bm);
			}
			// Stretches the bitmap to fill the rect: a 200x100 bitmap in a 100x100 rect gives
			// scaleX 0.5 and scaleY 1.0.
			float scaleX = (float) pop.rect.width() / bm.getWidth();
			float scaleY = (float) pop.rect.height() / bm.getHeight();
			Matrix matrix = new Matrix();
			matrix.setScale(scaleX, scaleY);
			// The pivot is the centre of the already scaled image, because the translation is
			// applied after the rotation.
			matrix.postRotate(pop.degrees, pop.rect.width() / 2f,
					pop.rect.height() / 2f);
			matrix.postTranslate(pop.rect.left, pop.rect.top);
			fCanvas.drawBitmap(bm, matrix, pPaint);
			// The bitmap is recycled after drawing, so every repaint loads the image again.
			bm.recycle();
			bm = null;
		}
	}

	private Bitmap getBitmap(String rid, ResCache res) {
		Bitmap drawBm = null;
		// If the bitmap is null, drawPop skips the pop.
		if (res != null) {
			if (res.inAss()) {
				drawBm = BitmapUtil.getSrcBmByAss(assMgr, rid);
			} else {
				drawBm = BitmapUtil.getBitmapByPath(res.getCachePath());
			}
		}
		return drawBm;
	}

	/**
	 * A null pop is ignored.
	 */
	public void addPop(PopLayout.Pop pop) {
		if (pop != null) {
			pList.add(pop);
			this.drawPop(pop);
		}
	}

	public List<PopLayout.Pop> getPopList() {
		return pList;
	}

	private PopLayout.Pop getClickPop(int x, int y) {
		PopLayout.Pop pop;
		// Walks from the last pop to the first so the topmost one is hit first.
		for (int index = pList.size(); index > 0; index--) {
			pop = pList.get(index - 1);
			if (checkRect(x, y, pop)) {
				return pop;
			}
		}
		return null;
	}

	private void remove(PopLayout.Pop pop) {
		pList.remove(pop);
		// CLEAR mode sets every pixel to transparent before the remaining pops are repainted.
		fCanvas.drawPaint(cleaner);
		for (PopLayout.Pop pDraw : pList) {
			this.drawPop(pDraw);
		}
	}

	/**
	 * Returns the removed pop, or null if nothing was hit, so the caller can edit it on its own.
	 */
	public PopLayout.Pop changeFocus(int x, int y) {
		PopLayout.Pop pop = getClickPop(x, y);
		if (pop != null) {
			this.remove(pop);
		}
		return pop;
	}

	public void clearFrame() {
		pList.clear();
		fCanvas.drawPaint(cleaner);
		invalidate();
	}

	public PopLayout.Pop changeFocus(PopLayout.Pop pop) {
		if (pop != null) {
			remove(pop);
		}
		return pop;
	}

	private boolean checkRect(int x, int y, PopLayout.Pop pop) {
		// Strict comparisons exclude the border: for left 10 and right 50, x 10 misses and x 11
		// hits.
		return x > pop.rect.left && x < pop.rect.right && y > pop.rect.top
				&& y < pop.rect.bottom;
	}
}
