package me.welvilix.newgirl.ui.camera;

public class CameraController {

	/**
	 * A size in pixels, e.g. the size of the preview frames that Preview.getYuvData() holds.
	 */
	public static class Size {
		/**
		 * Public and mutable; the preview size is handed out as this object.
		 */
		public int width;
		public int height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}
