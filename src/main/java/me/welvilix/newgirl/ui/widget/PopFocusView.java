/*
 * Shows one placed image as a movable overlay, with close, border, scale and convert handles
 * inflated from a layout. setFocus stores the bitmap and layout params, then reLoad applies them
 * and shows the view with its handles hidden. focusPao and unFocusPao switch the handles and the
 * canMove flag together, and outside code reads that flag through the touch listeners it attaches.
 * Clicking close hides the view, marks it hidden and calls the SvgRes callback. Clicking convert
 * passes the current bitmap through BitmapUtil.convertBitmap again and flips convertFlag.
 */
package me.welvilix.newgirl.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.ui.util.BitmapUtil;

public class PopFocusView extends RelativeLayout implements View.OnClickListener {

	private ImageView paoView, iv_close, iv_border, iv_scale, iv_convert;
	private Context mContext;
	private View popView;
	private boolean convertFlag = false;
	private Bitmap bmShow;
	private boolean canMovePao;
	private SvgRes res;
	private boolean isHide;
	private LayoutParams lp;
	private ColorMatrixColorFilter filter;
	private boolean isGrey;

	public boolean isConvert() {
		return convertFlag;
	}

	/**
	 * Does nothing when the flag is unchanged, so repeated calls with the same value leave the
	 * image alone.
	 */
	public void setGrey(boolean grayFlag) {
		if (isGrey != grayFlag) {
			isGrey = grayFlag;
			paoView.setImageBitmap(bmShow);
			paoView.setColorFilter(isGrey ? filter : null);
		}
	}

	public interface SvgRes {
		public abstract void closeSvg();
	}

	public PopFocusView(Context context, SvgRes res) {
		super(context);
		mContext = context;
		popView = LayoutInflater.from(mContext).inflate(R.layout.view_p_focus,
				this);
		this.res = res;
		initView();
	}

	private void initView() {
		paoView = (ImageView) popView.findViewById(R.id.iv_pao);
		iv_close = (ImageView) popView.findViewById(R.id.iv_close);
		iv_border = (ImageView) popView.findViewById(R.id.iv_border);
		iv_scale = (ImageView) popView.findViewById(R.id.iv_scale);
		iv_convert = (ImageView) popView.findViewById(R.id.iv_convert);
		iv_close.setOnClickListener(this);
		iv_convert.setOnClickListener(this);
		// Saturation 0 turns every colour into its grey value; the filter is built once and reused
		// by setGrey and convert.
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0f);
		filter = new ColorMatrixColorFilter(cm);
	}

	/**
	 * Relies on setFocus having set lp and bmShow first, because change applies both.
	 */
	public void reLoad() {
		change();
		isHide = false;
	}

	/**
	 * Shows a new bitmap without touching the layout, focus state or convertFlag.
	 */
	public void reSet(Bitmap bm, boolean convert) {
		bmShow = bm;
		setVisibility(View.VISIBLE);
		paoView.setImageBitmap(bmShow);
	}

	/**
	 * The fields must be stored before reLoad, which reads lp and bmShow.
	 */
	public void setFocus(Bitmap bm, LayoutParams lp, boolean convert) {
		this.lp = lp;
		convertFlag = convert;
		if (convert) {
			bmShow = BitmapUtil.convertBitmap(bm);
		} else {
			bmShow = bm;
		}
		reLoad();
	}

	public void setMoveListener(OnTouchListener tl) {
		paoView.setOnTouchListener(tl);
	}

	public void setScaleListener(OnTouchListener tl) {
		iv_scale.setOnTouchListener(tl);
	}

	public void closeSvg() {
		close();
	}

	public void focusPao() {
		canMovePao = true;
		iv_close.setVisibility(View.VISIBLE);
		iv_scale.setVisibility(View.VISIBLE);
		iv_border.setVisibility(View.VISIBLE);
		iv_convert.setVisibility(View.VISIBLE);
	}

	public void unFocusPao() {
		canMovePao = false;
		iv_close.setVisibility(View.INVISIBLE);
		iv_scale.setVisibility(View.INVISIBLE);
		iv_border.setVisibility(View.INVISIBLE);
		iv_convert.setVisibility(View.INVISIBLE);
	}

	public boolean canMove() {
		return canMovePao;
	}

	/**
	 * Always leaves the overlay unfocused, so a new focus begins with its handles hidden.
	 */
	private void change() {
		unFocusPao();
		setVisibility(View.VISIBLE);
		setLayoutParams(lp);
		paoView.setImageBitmap(bmShow);
	}

	private void close() {
		setVisibility(View.INVISIBLE);
		isHide = true;
		// Hidden first, so the callback sees the view already closed.
		res.closeSvg();
	}

	private void convert() {
		bmShow = BitmapUtil.convertBitmap(bmShow);
		convertFlag = !convertFlag;
		paoView.setImageBitmap(bmShow);
		// The filter is applied again after the swap so grey mode survives a convert.
		paoView.setColorFilter(isGrey ? filter : null);
	}

	public boolean hasPop() {
		return !isHide;
	}

	@Override
	public void onClick(View v) {
		// Only close and convert have this view as their click listener.
		if (v.getId() == R.id.iv_close) {
			closeSvg();
		} else if (v.getId() == R.id.iv_convert) {
			convert();
		}
	}
}
