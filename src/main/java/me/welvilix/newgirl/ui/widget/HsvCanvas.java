/*
 * A view that draws one bitmap at its top-left corner. change recolours that bitmap through
 * BitmapUtil with the given h, s and v values, then asks for a redraw.
 */
package me.welvilix.newgirl.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import me.welvilix.newgirl.ui.util.BitmapUtil;

public class HsvCanvas extends View {

	
	private Paint paint;
	private Bitmap bm;
	
	private float h;
	private float s;
	private float v;

	public HsvCanvas(Context context) {
		super(context);
		init(context);
	}

	public HsvCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		h=1f;
		s=1f;
		v=1f;
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// bm is never assigned here, so there may be nothing to draw.
		if (bm != null) {
			canvas.drawBitmap(bm, 0, 0, null);
		}
		super.onDraw(canvas);
	}
	
	/**
	 * Does nothing while bm is null. Otherwise the three values go to BitmapUtil as one array
	 * together with bm, and invalidate schedules onDraw so the result is drawn.
	 */
	public void change(float h,float s,float v){
		if (bm != null) {
			BitmapUtil.convertColorHSVColor(bm, new float[]{h,s,v});
			invalidate();
		}
	}
}
