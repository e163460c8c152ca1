/*
 * Holds the fixed pixel size and offset of the drawing area and the ratio between layout points
 * and pixels; ItemModel reads these values to place each layer.
 */
package me.welvilix.newgirl.ui.drawmodel;

/**
 * 功用：画布模型（各item依赖）
 */
public class CanvasModel {

    private int cWidth; // shape长宽（像素）
    private int cHeight;
    private int xOffset; // shape的X偏移（坐标点）
    private int yOffset;
    /**
     * A point value times unit gives pixels, e.g. unit 1.5 turns 100 points into 150 px.
     */
    private float unit; // 坐标点与像素的比例

    public CanvasModel(int cWidth, int cHeight, int xOffset, int yOffset, float unit) {
        this.cWidth = cWidth;
        this.cHeight = cHeight;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.unit = unit;
    }

    public int getcWidth() {
        return cWidth;
    }

    public int getcHeight() {
        return cHeight;
    }

    public int getxOffset() {
        return xOffset;
    }

    public int getyOffset() {
        return yOffset;
    }

    public float getUnit() {
        return unit;
    }

}
