package me.welvilix.newgirl.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import me.welvilix.newgirl.util.DensityUtil;

/**
 * The drawing as a movable, scalable overlay, centred in its RelativeLayout parent: the bitmap
 * (at half its size to start) inside a border, with a scale handle on the bottom-right corner.
 * Dragging the bitmap moves the view, dragging the handle scales it about its centre, and
 * unfocus() hides the border and the handle.
 */
@SuppressWarnings("deprecation")
public class SingleImageView extends RelativeLayout {

	private static final float MIN_POP_SCALE = 0.5f;
	private static final float MAX_POP_SCALE = 3f;
	private static final int MARGIN_DP = 14;

	private ImageView iv_pao, iv_scale;
	private View iv_border;
	private LayoutParams lp;
	private int popMargin;
	private float odds;
	private float minW, minH, maxW, maxH;

	public SingleImageView(Context context, Bitmap bm) {
		super(context);
		// Shown at half the bitmap's size; odds is width over height and keeps the aspect while
		// scaling.
		int w = bm.getWidth() / 2;
		int h = bm.getHeight() / 2;
		odds = (float) w / h;
		popMargin = DensityUtil.dip2px(context, MARGIN_DP);
		// Limits include the margin band on both sides. For a 400x300 bitmap with a 28 px margin,
		// the view starts at 256x206, its minimum is 156x131 and its maximum is 656x506.
		minW = w * MIN_POP_SCALE + 2 * popMargin;
		minH = h * MIN_POP_SCALE + 2 * popMargin;
		maxW = w * MAX_POP_SCALE + 2 * popMargin;
		maxH = h * MAX_POP_SCALE + 2 * popMargin;
		// The view's own params; PopScaleListener resizes the view by changing this object and
		// setting it again.
		lp = new LayoutParams(w + 2 * popMargin, h + 2 * popMargin);
		lp.addRule(CENTER_IN_PARENT);
		setLayoutParams(lp);

		LayoutParams inLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The bitmap sits inside the popMargin band that holds the border and the handle.
		inLp.setMargins(popMargin, popMargin, popMargin, popMargin);
		iv_pao = new ImageView(context);
		iv_pao.setScaleType(ImageView.ScaleType.FIT_XY);
		iv_pao.setImageBitmap(bm);
		iv_pao.setOnTouchListener(new PaoMoveListener());
		addView(iv_pao, inLp);

		LayoutParams borderLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The border runs through the middle of the margin band, half a margin from the edge.
		borderLp.setMargins(popMargin / 2, popMargin / 2, popMargin / 2, popMargin / 2);
		GradientDrawable border = new GradientDrawable();
		border.setStroke(DensityUtil.dip2px(context, 2), Color.WHITE);
		iv_border = new View(context);
		iv_border.setBackgroundDrawable(border);
		addView(iv_border, borderLp);

		// The handle is 2 * popMargin square in the corner, so it covers the bitmap's corner by
		// one margin.
		LayoutParams scaleLp = new LayoutParams(2 * popMargin, 2 * popMargin);
		scaleLp.addRule(ALIGN_PARENT_RIGHT);
		scaleLp.addRule(ALIGN_PARENT_BOTTOM);
		GradientDrawable handle = new GradientDrawable();
		handle.setShape(GradientDrawable.OVAL);
		handle.setColor(Color.rgb(255, 140, 0));
		iv_scale = new ImageView(context);
		iv_scale.setImageDrawable(handle);
		iv_scale.setOnTouchListener(new PopScaleListener());
		// Added last, so it is drawn on top and gets touches first where it overlaps the bitmap.
		addView(iv_scale, scaleLp);
	}

	private void focus() {
		iv_border.setVisibility(View.VISIBLE);
		iv_scale.setVisibility(View.VISIBLE);
	}

	public void unfocus() {
		iv_border.setVisibility(View.INVISIBLE);
		iv_scale.setVisibility(View.INVISIBLE);
	}

	/**
	 * Moves the view by the drag from where it was at ACTION_DOWN; its centre stays inside the
	 * parent.
	 */
	class PaoMoveListener implements View.OnTouchListener {
		float downX, downY, startX, startY;

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				focus();
				// Raw screen coordinates, because the view moves under the finger and view-local
				// ones would shift with it.
				downX = event.getRawX();
				downY = event.getRawY();
				// The drag adds to the translation held at ACTION_DOWN, so successive drags
				// accumulate.
				startX = getTranslationX();
				startY = getTranslationY();
				break;
			case MotionEvent.ACTION_MOVE:
				View parent = (View) getParent();
				// Translation is measured from the centred position, so limiting it to half the
				// parent keeps the view's centre inside the parent.
				float halfW = parent.getWidth() / 2f;
				float halfH = parent.getHeight() / 2f;
				setTranslationX(Math.max(-halfW, Math.min(halfW, startX + event.getRawX() - downX)));
				setTranslationY(Math.max(-halfH, Math.min(halfH, startY + event.getRawY() - downY)));
				break;
			}
			// Returning true keeps the gesture, so the MOVE events keep arriving.
			return true;
		}
	}

	/**
	 * Grows or shrinks the view on all sides by the handle's drag, keeping the bitmap's aspect
	 * ratio; a size outside 0.5x to 3x (plus the border) is dropped, as in BgCameraActivity.
	 */
	class PopScaleListener implements View.OnTouchListener {
		float firstX, firstY, startW, startH;

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				firstX = event.getRawX();
				firstY = event.getRawY();
				// These sizes include the margin band.
				startW = lp.width;
				startH = lp.height;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getRawX() - firstX;
				float dy = event.getRawY() - firstY;
				// The larger drag in aspect terms decides and the other follows. With odds 4/3, dx
				// = 40 and dy = 10 give dy = 30.
				if (dx > odds * dy) {
					dy = dx / odds;
				} else {
					dx = dy * odds;
				}
				// The drag counts twice because the view stays centred and grows on both sides.
				// For example, 256 + 2 * 30 = 316.
				float w = startW + 2 * dx;
				float h = startH + 2 * dy;
				// A size out of range is dropped, not clamped, so the view keeps its last accepted
				// size.
				if (w < minW || w > maxW || h < minH || h > maxH) {
					break;
				}
				lp.width = (int) w;
				lp.height = (int) h;
				setLayoutParams(lp);
				break;
			}
			return true;
		}
	}
}
