/*
 * Custom View that paints an SVG document scaled to its own size, with optional greyscale. setDoc
 * rasterizes the document's XML into a bitmap matching the view's current size. onDraw stretches
 * that bitmap over the view, through a zero-saturation paint when greyFlag is set. The first
 * onDraw after construction or resetDoc only rasterizes, because the size is known by then, and
 * leaves the painting to the pass that setDoc's invalidate triggers.
 */
package me.welvilix.newgirl.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import me.welvilix.newgirl.util.SVGUtil;

import org.dom4j.Document;

public class SvgView extends View {
    private Document doc;
    private Picture sPic;
    private Bitmap bm;
    private Canvas bmCanvas;
    /**
     * getWidth and getHeight are 0 during field initialization; the real bounds are set in onDraw
     * and setDoc.
     */
    private RectF viewBox = new RectF(0, 0, getWidth(), getHeight());
    /**
     * Makes the next onDraw rebuild the bitmap from doc instead of painting; resetDoc sets it
     * again.
     */
    private boolean firstDraw = true;

    private boolean greyFlag;
    private Paint gPaint;

    public SvgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //set drawable to grey
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter gFilter = new ColorMatrixColorFilter(cm);
        greyFlag = false;
        gPaint = new Paint();
        gPaint.setColorFilter(gFilter);
    }


    @Override
    protected void onDraw(Canvas canvas) {

        if (firstDraw) {
            // Expects doc to be assigned already; setDoc invalidates, so the bitmap is painted on
            // the following pass.
            setDoc(doc);
            firstDraw = false;
        } else {
            canvas.drawColor(Color.TRANSPARENT);
            viewBox.set(0, 0, getWidth(), getHeight());
            if (sPic != null && bm != null) {
                // Grey is applied at draw time through gPaint, so toggling it never needs the
                // bitmap rebuilt.
                if (greyFlag) {
                    canvas.drawBitmap(bm, null, viewBox, gPaint);
                } else {
                    canvas.drawBitmap(bm, null, viewBox, null);
                }

            }
        }
        super.onDraw(canvas);
    }

    public void setDoc(Document doc) {
        this.doc = doc;
        sPic = SVGUtil.getPic(doc.asXML());
        // Before layout only doc and the Picture are updated; the bitmap is built later by the
        // first-draw path.
        if (getWidth() > 0 && getHeight() > 0) {
            if (bm != null) {
                // Recycling frees the old bitmap's pixel memory before a replacement of the new
                // size is allocated.
                bm.recycle();
                bm = null;
            }
            bm = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            bmCanvas = new Canvas(bm);
            viewBox.set(0, 0, getWidth(), getHeight());
            bmCanvas.drawPicture(sPic, viewBox);
            invalidate();
        }
    }

    /**
     * Defers rasterization to the next onDraw, which lets this be called before the view has a
     * size.
     */
    public void resetDoc(Document doc) {
        this.doc = doc;
        firstDraw = true;
        invalidate();
    }

    /**
     * Switches greyscale drawing of the svg image on or off.
     *
     * @param grey
     */
    public void toGrey(boolean grey) {
        // Invalidates only on a real change, which avoids redundant redraws.
        if (this.greyFlag != grey) {
            this.greyFlag = grey;
            invalidate();
        }
    }


}
