/*
 * Pairs a color slider position with the RGB value chosen for it; a position outside 0..COLOR_MAX
 * at construction is stored as COLOR_NONE.
 */
package me.welvilix.newgirl.ui.drawmodel;

/**
 * 选色对应要给对应rgb信息
 */
public class ResColorModel {

	/**
	 * 默认无颜色
	 */
	public static final int COLOR_NONE = -1;
	public static final int COLOR_NONE_RGB = 0xFF000000;
	public static final int COLOR_MAX = 100;

	/*
	 * 选色滑动进度
	 */
	private int progress;
	/*
	 * 选色滑动进度的颜色值
	 */
	private int rgb;

	/**
	 * Example: progress 50 is kept, while 101 or -5 becomes COLOR_NONE (-1); the public
	 * constructor chains here before setting rgb.
	 */
	private ResColorModel(int progress) {
		if (progress >= 0 && progress <= COLOR_MAX)
			this.progress = progress;
		else
			this.progress = COLOR_NONE;
	}

	public ResColorModel(int progress, int rgb) {
		this(progress);
		this.rgb = rgb;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getRgb() {
		return rgb;
	}

	public void setRgb(int rgb) {
		this.rgb = rgb;
	}

}
