/*
 * Describes one palette material template: its draw type, its pixel width and height, and the x
 * and y offsets of its usable area, all set once in the constructor and only read through getters.
 */
package me.welvilix.newgirl.ui.drawmodel;

/**
 * 调色画板中素材模板
 * 
 */
public class ResItemModel {
	/**
	 * 素材类型
	 */
	private DrawItemType type;
	/**
	 * 素材宽度
	 */
	private int rWidth;
	/**
	 * 素材高度
	 */
	private int rHeight;
	/**
	 * 素材x轴有效偏移量
	 */
	private int xOffset;
	/**
	 * 素材y轴有效偏移量
	 */
	private int yOffset;

	/**
	 * Argument order is width, height, xOffset, yOffset, then type, which differs from the field
	 * declaration order.
	 */
	public ResItemModel(int rWidth, int rHeight, int xOffset, int yOffset, DrawItemType type) {
		this.rWidth = rWidth;
		this.rHeight = rHeight;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.type = type;
	}

	public DrawItemType getType() {
		return this.type;
	}

	public int getrWidth() {
		return rWidth;
	}

	public int getrHeight() {
		return rHeight;
	}

	public int getxOffset() {
		return xOffset;
	}

	public int getyOffset() {
		return yOffset;
	}

}
