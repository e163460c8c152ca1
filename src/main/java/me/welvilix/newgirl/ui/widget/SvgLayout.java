/*
 * Shows an SVG document as a movable overlay with close, scale and border handles. The document is
 * serialized to XML and turned into a Picture by SVGUtil. That Picture is drawn into a new
 * ARGB_8888 bitmap sized to the target area, and the inner ImageView displays it, optionally
 * through a zero-saturation color filter. focusPao and unFocusPao toggle the handles together with
 * the canMove flag. The close button hides the layout, sets isHide and notifies the SvgRes host.
 * Touch handling for moving and scaling comes from the caller through the two listener setters.
 */
package me.welvilix.newgirl.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.util.SVGUtil;

import org.dom4j.Document;

public class SvgLayout extends RelativeLayout implements View.OnClickListener {


    private Context mContext;
    private View popView;
    /**
     * Handles around the picture; focusPao and unFocusPao show and hide them as a group.
     */
    private ImageView svgView, iv_border, iv_scale, iv_close;
    /**
     * Set only by focusPao and unFocusPao, and reported by canMove so an outside touch handler can
     * decide whether to drag.
     */
    private boolean canMovePao;

    private Document doc;
    private Picture sPic;
    private Bitmap bmShow;
    private Canvas bmCanvas;
    private RectF viewBox;
    /**
     * Host callback that close() always invokes, so it has to be non-null by the time the close
     * button can be pressed.
     */
    private SvgRes res;
    /**
     * Stored by changeSvg and applied by change(), so a direct reLoad reuses whatever params were
     * stored last.
     */
    private RelativeLayout.LayoutParams lp;

    private boolean isGrey;
    ColorMatrixColorFilter filter;
    private Paint gPaint;
    /**
     * True after close() and false after reLoad or reSet; hasPop returns its negation.
     */
    private boolean isHide;

    public SvgLayout(Context context,SvgRes res) {
        super(context);
        mContext = context;
        // With a non-null root, inflate attaches the layout's views to this layout and returns the
        // root, so popView is this layout and the lookups below search its new children.
        popView = LayoutInflater.from(mContext).inflate(R.layout.view_pao, this);
        this.res=res;
        initView();
    }

    private void initView() {
        svgView = (ImageView) popView.findViewById(R.id.iv_pao);

        iv_close = (ImageView) popView.findViewById(R.id.iv_close);
        iv_border = (ImageView) popView.findViewById(R.id.iv_border);
        iv_scale = (ImageView) popView.findViewById(R.id.iv_scale);
        // Only the close handle takes clicks; the picture and scale handle receive touch listeners
        // from setMoveListener and setScaleListener.
        iv_close.setOnClickListener(this);
        viewBox = new RectF();
        //set drawable to grey
        gPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 removes all color and keeps brightness, so the filtered picture renders in
        // greys.
        cm.setSaturation(0);
        filter = new ColorMatrixColorFilter(cm);
        gPaint.setColorFilter(filter);


    }

    private void initSvg(int sw ,int sh){
        sPic = SVGUtil.getPic(doc.asXML());
        bmShow = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);//bitmap for  shown
        bmCanvas = new Canvas(bmShow);
        viewBox.set(0, 0, sw, sh);
        bmCanvas.drawPicture(sPic, viewBox);
        svgView.setImageBitmap(bmShow);
        svgView.setColorFilter(isGrey ? filter : null);
    }




    /**
     * The Picture is stretched to fill the whole width by height bitmap, so a 200 by 100 request
     * draws the SVG at that 2:1 shape whatever its own proportions.
     */
    public void reLoad(Document doc,int width,int height){

        this.doc = doc;
        sPic = SVGUtil.getPic(doc.asXML());
        bmShow = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);//bitmap for  shown
        bmCanvas = new Canvas(bmShow);
        viewBox.set(0, 0, width, height);
        bmCanvas.drawPicture(sPic, viewBox);
        change();
        isHide=false;
    }

    /**
     * Does nothing when the state is unchanged; otherwise it re-applies the current bitmap and
     * sets or clears the grey filter.
     */
    public void setGrey(boolean isGrey) {
        if (this.isGrey != isGrey) {
            this.isGrey = isGrey;
            svgView.setImageBitmap(bmShow);
            svgView.setColorFilter(isGrey ? filter : null);
        }
    }


    /**
     * Sizes the bitmap from svgView's current size, so it needs a laid-out view;
     * Bitmap.createBitmap rejects a width or height of 0.
     */
    public void reSet(Document doc) {
        this.doc = doc;
        setVisibility(VISIBLE);
        isHide = false;
        sPic = SVGUtil.getPic(doc.asXML());
        bmShow = Bitmap.createBitmap(svgView.getWidth(), svgView.getHeight(), Bitmap.Config.ARGB_8888);//bitmap for  shown
        bmCanvas = new Canvas(bmShow);
        viewBox.set(0, 0, svgView.getWidth(), svgView.getHeight());
        bmCanvas.drawPicture(sPic, viewBox);
        svgView.setImageBitmap(bmShow);
        svgView.setColorFilter(isGrey ? filter : null);
    }

    public void setMoveListener(View.OnTouchListener tl) {
        svgView.setOnTouchListener(tl);
    }

    public void setScaleListener(View.OnTouchListener tl) {
        iv_scale.setOnTouchListener(tl);
    }

    public void closeSvg(){
        close();
    }

    public void focusPao() {
        canMovePao = true;
        iv_close.setVisibility(VISIBLE);
        iv_scale.setVisibility(VISIBLE);
        iv_border.setVisibility(VISIBLE);
    }

    public void unFocusPao() {
        canMovePao = false;
        iv_close.setVisibility(INVISIBLE);
        iv_scale.setVisibility(INVISIBLE);
        iv_border.setVisibility(INVISIBLE);
    }

    public boolean canMove() {
        return canMovePao;
    }

    public boolean hasPop(){
        return !isHide;
    }

    /**
     * lp.width and lp.height become bitmap pixel sizes, so they must be positive pixel values, not
     * MATCH_PARENT or WRAP_CONTENT, which are negative constants.
     */
    public void changeSvg(Document doc,RelativeLayout.LayoutParams lp){
        this.lp = lp;
        reLoad(doc, lp.width, lp.height);

    }

    private void change(){
        // A newly loaded picture comes up without handles and cannot be moved until focusPao is
        // called.
        unFocusPao();
        setVisibility(VISIBLE);
        setLayoutParams(lp);
        svgView.setImageBitmap(bmShow);
        svgView.setColorFilter(isGrey ? filter : null);
    }

    /**
     * Hides the layout rather than removing it; isHide is set before the host is told, so hasPop()
     * already returns false inside the callback.
     */
    private void close() {
        setVisibility(INVISIBLE);
        isHide = true;
        res.closeSvg();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                closeSvg();
                break;
        }
    }

    public interface  SvgRes{
        void closeSvg();
    }



}
