/*
 * Shows one bitmap in an inflated layout with a border and three handle views, while outside code
 * drives moving, scaling and rotating through touch listeners it attaches to the image and
 * handles. focusPao and unFocusPao show or hide the border and every handle together and set the
 * flag that canMove reports. The shown bitmap is held in bmShow: reSet replaces it, and a click on
 * the rotate handle swaps in a converted copy and recycles the old one.
 */
package me.welvilix.newgirl.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.ui.util.BitmapUtil;

public class CameraFocusView extends RelativeLayout implements View.OnClickListener {
    private Context mContext;
    /**
     * Inflating with this view as root attaches the layout to it and returns it, so lookups
     * through popView search this view's own children.
     */
    private View popView;
    private ImageView paoView;
    private ImageView iv_border;
    private ImageView iv_scale;
    private ImageView iv_rocate, iv_rotate;
    private boolean canMovePao;
    private RelativeLayout.LayoutParams lp;
    private Bitmap bmShow;

    public CameraFocusView(Context context) {
        super(context);
        mContext = context;
        popView = LayoutInflater.from(mContext).inflate(R.layout.view_c_focus,
                this);
        initView();
    }

    private void initView() {
        paoView = (ImageView) popView.findViewById(R.id.iv_pao);
        iv_border = (ImageView) popView.findViewById(R.id.iv_border);
        iv_scale = (ImageView) popView.findViewById(R.id.iv_scale);
        iv_rotate = (ImageView) popView.findViewById(R.id.iv_rotate);
        iv_rocate = (ImageView) popView.findViewById(R.id.iv_rocate);
        // Only iv_rotate gets a click listener here; iv_rocate instead takes the touch listener
        // passed to setRotateListener.
        iv_rotate.setOnClickListener(this);
    }

    /**
     * Both sizes are ignored; this only hides the handles and re-applies the layout params and the
     * stored bitmap.
     */
    public void reLoad(final int cWidth, final int cHeight) {
        change();
    }

    public Bitmap getBmShow() {
        return bmShow;
    }

    /**
     * The previous bitmap is only dropped here, not recycled.
     */
    public void reSet(Bitmap bm) {
        bmShow = bm;
        setVisibility(View.VISIBLE);
        paoView.setImageBitmap(bmShow);
    }

    public void setMoveListener(OnTouchListener tl) {
        paoView.setOnTouchListener(tl);
    }

    public void setScaleListener(OnTouchListener tl) {
        iv_scale.setOnTouchListener(tl);
    }

    public void setRotateListener(OnTouchListener tl) {
        iv_rocate.setOnTouchListener(tl);
    }

    public void closeSvg() {
        close();
    }

    public void focusPao() {
        // The flag is only stored; canMove returns it so callers can decide whether a move gesture
        // applies.
        canMovePao = true;
        iv_scale.setVisibility(View.VISIBLE);
        iv_border.setVisibility(View.VISIBLE);
        iv_rotate.setVisibility(View.VISIBLE);
        iv_rocate.setVisibility(View.VISIBLE);
    }

    public void unFocusPao() {
        canMovePao = false;
        iv_scale.setVisibility(View.INVISIBLE);
        iv_border.setVisibility(View.INVISIBLE);
        iv_rotate.setVisibility(View.INVISIBLE);
        iv_rocate.setVisibility(View.INVISIBLE);
    }

    public boolean canMove() {
        return canMovePao;
    }

    /**
     * Re-applies the view's own layout params, which its parent may have changed.
     */
    private void change() {
        unFocusPao();
        setVisibility(View.VISIBLE);
        setLayoutParams(getLayoutParams());
        paoView.setImageBitmap(bmShow);
    }

    private void close() {
        setVisibility(View.INVISIBLE);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.iv_close) {
            closeSvg();
        } else if (v.getId() == R.id.iv_rotate) {
            if (null != bmShow) {
                // The copy is made before the source is recycled, because converting reads
                // bmShow's pixels; bmShow is then null until reSet stores the copy and shows the
                // view.
                Bitmap tempBm = BitmapUtil.convertBitmap(bmShow);
                if (!bmShow.isRecycled()) {
                    bmShow.recycle();
                    bmShow = null;
                }
                reSet(tempBm);
            }
        }
    }

}
