/*
 * Places one drawing layer on the canvas. From a CanvasModel and a ResItemModel it computes the
 * layer's pixel size and rectangle, and it holds the layer's bitmap, optional mask, cutout result
 * and paint. Both constructors run initItem once, so the rectangle reflects the models at creation
 * time. A vertical fine-tune offset, stored in steps, shifts the rectangle; setOffset and setOtPix
 * rebuild rectF from the stored edges.
 */
package me.welvilix.newgirl.ui.drawmodel;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * 功用：图层素材模型
 */
public class ItemModel {

    private CanvasModel cModel;
    private ResItemModel rModel;

    private Bitmap bitmap = null;
    private Bitmap maskBm = null;
    private Paint paint = null;
    private RectF rectF; // 素材位置RectF(横竖方向)

    private int iWidth; // 横向经过缩放后宽度（px）
    private int iHeight;

    private int left; // left/top...bottom...竖向经过缩放后，子区域的坐标（px）
    private int top;
    private int right;
    private int bottom;

    private boolean neadMask = false; // 是否需抠图
    private int index; // 图层索引

    private float otPer; // 上下微调系数
    private float otMax; // 上下微调极限
    /**
     * Kept within -OT_STEP..OT_STEP by setOffset; each step is otPer pixels.
     */
    private int offset; // 下（-1*n）/上偏移档位

    private Bitmap result = null; // 抠图结果bitmap
    /**
     * Reset to false whenever setResPath sets a new path.
     */
    public boolean inDisk = false;
    private String resPath;

    private static final int OT_STEP = 10; // 上下微调分档梯度

    public ItemModel(CanvasModel cModel, ResItemModel rModel, int index) {
        this.cModel = cModel;
        this.rModel = rModel;
        this.index = index;
        initItem(false);
    }

    public ItemModel(CanvasModel cModel, ResItemModel rModel, int index, boolean real) {
        this.cModel = cModel;
        this.rModel = rModel;
        this.index = index;
        initItem(real);
    }

    //===================getter&setter======start==============================

    public String getResPath() {
        return resPath;
    }

    public void setResPath(String resPath) {
        inDisk = false;
        this.resPath = resPath;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        // Clamps to plus or minus OT_STEP, e.g. 15 becomes 10 and -12 becomes -10.
        if (offset < 0) {
            this.offset = offset < -OT_STEP ? -OT_STEP : offset;
        } else if (offset > 0) {
            this.offset = offset > OT_STEP ? OT_STEP : offset;
        } else {
            this.offset = 0;
        }
        // The rect is rebuilt from the edges that initItem set, so a rect given through setRectF
        // is replaced; with otPer 4 and offset 3, top and bottom both gain 12 px.
        this.rectF = new RectF(left, top + this.offset * otPer, right, bottom + this.offset * otPer);
    }

    public boolean isNeadMask() {
        return neadMask;
    }

    public Bitmap getResult() {
        // Falls back to the source bitmap until a cutout result is set.
        return result == null ? bitmap : result;
    }

    public void setResult(Bitmap result) {
        this.result = result;
    }

    public Paint getPaint() {
        return paint;
    }

    public RectF getRectF() {
        return rectF;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getMaskBm() {
        return maskBm;
    }

    /**
     * 功用：设置抠图
     */
    public void setMaskBm(Bitmap maskBm) {
        this.neadMask = (maskBm != null);
        this.maskBm = maskBm;
    }

    //===================getter&setter=======end===========================

    /**
     * 功用：素材数据初始化
     *
     * @param real = true-高画质; false-普通画质
     */
    private void initItem(boolean real) {
        // HAND layers fill the whole canvas from 0,0 and ignore the resource's own size and
        // offset.
        if (getType() == DrawItemType.HAND) {
            iWidth = cModel.getcWidth();
            iHeight = cModel.getcHeight();
            top = 0;
            left = 0;
            bottom = top + iHeight;
            right = left + iWidth;
            rectF = new RectF(left, top, right, bottom);
        } else {
            if (real) {
                // High-quality mode doubles the resource's raw point values and adds no canvas
                // offset or unit scaling, e.g. width 100 and x offset 10 give left 20 and width
                // 200.
                iWidth = rModel.getrWidth() * 2;
                iHeight = rModel.getrHeight() * 2;
                top = rModel.getyOffset() * 2;
                left = rModel.getxOffset() * 2;
                bottom = top + rModel.getrHeight() * 2;
                right = left + rModel.getrWidth() * 2;
            } else {
                float unit = cModel.getUnit(); // 坐标点与像素的比例
                int xOffset = cModel.getxOffset();
                int yOffset = cModel.getyOffset();

                // Each value is scaled and truncated on its own, and right and bottom come from
                // the truncated size: with unit 1.5, canvas xOffset 20, resource xOffset 10 and
                // width 100, left is 35, width 150 and right 185.
                iWidth = (int) (rModel.getrWidth() * unit);
                iHeight = (int) (rModel.getrHeight() * unit);

                top = (int) (rModel.getyOffset() * unit) + yOffset;
                left = (int) (rModel.getxOffset() * unit) + xOffset;

                bottom = top + iHeight;
                right = left + iWidth;
            }
            rectF = new RectF(left, top, right, bottom);
        }

        // The fine-tune range is a fifth of the layer height split into OT_STEP steps: height 200
        // gives otMax 40 and otPer 4 px per step.
        otMax = iHeight * 0.2f;
        otPer = otMax / OT_STEP;
    }

    public float getOtPix() {
        return otPer * offset;
    }

    /**
     * 功用：像素矫正（暂时只考虑base上下偏移）
     */
    public void setOtPix(float otPix) {
        // Rounds the step count away from zero, so any remainder takes a full extra step: with
        // otPer 4, 9 px gives 2.25 and becomes 3, and -9 px becomes -3; setOffset then clamps the
        // result.
        int tmp = (int) (otPix / otPer);
        if (Math.abs(otPix / otPer - tmp) > 0) {
            if (otPix > 0) {
                tmp = tmp + 1;
            } else {
                tmp = tmp - 1;
            }
        }
        setOffset(tmp);
    }

    public DrawItemType getType() {
        return rModel.getType();
    }

    public int getiWidth() {
        return iWidth;
    }

    public int getiHeight() {
        return iHeight;
    }

    public CanvasModel getcModel() {
        return cModel;
    }

    public ResItemModel getrModel() {
        return rModel;
    }

    public int getIndex() {
        return index;
    }

    public int getTop() {
        return top;
    }

    public int getLeft() {
        return left;
    }

    public int getBottom() {
        return bottom;
    }

    public int getRight() {
        return right;
    }

    public void setRectF(RectF rectF) {
        this.rectF = rectF;
    }
}
