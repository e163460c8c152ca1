/*
 * A plain data holder for one part item, filled through its setters and read through its getters;
 * it has no logic and checks no values.
 */
package me.welvilix.newgirl.bean;

/**
 * One item of a parts list (res1.json / res2.json).
 */
public class ResItem {

	private String id;
	private String fileName;
	private String thumbFile;
	private String maskFile;
	/**
	 * canSwipe holds text, not a boolean like lock and hide, so any text can arrive here.
	 */
	private String canSwipe;
	private boolean lock;
	private boolean hide;
	/**
	 * scale defaults to 0.0 until set, and x and y default to 0, so an item whose list gives no
	 * position sits at the origin.
	 */
	private double scale;
	private int x;
	private int y;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getThumbFile() {
		return thumbFile;
	}

	public void setThumbFile(String thumbFile) {
		this.thumbFile = thumbFile;
	}

	public String getMaskFile() {
		return maskFile;
	}

	public void setMaskFile(String maskFile) {
		this.maskFile = maskFile;
	}

	public String getCanSwipe() {
		return canSwipe;
	}

	public void setCanSwipe(String canSwipe) {
		this.canSwipe = canSwipe;
	}

	public boolean isLock() {
		return lock;
	}

	public void setLock(boolean lock) {
		this.lock = lock;
	}

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
}
