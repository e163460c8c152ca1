package me.welvilix.mygirl.face;

/**
 * Pixel work on ARGB_8888 int arrays (row-major); results come back through the arrays.
 */
public class ImageProcess {
	static {
		// Runs once, when the class is first used, so the library is loaded before any native
		// method below can be called.
		LibImageLoad.load();
	}

	/**
	 * Mode 0 clears the pixels of face that lie inside the mask, mode 4 keeps only those.
	 */
	public static native void   cutbmp(int[] face, int w, int h,
			int[] mask, int mw, int mh, int mode);

	/**
	 * rst receives sx, sy, ex, ey of the mask's bounding box, both ends inclusive.
	 */
	public static native void   calcmin(int[] arr, int w, int h, int[] rst);

	/**
	 * out receives img blended over template by the std alpha inside edge, 0 outside.
	 */
	public static native void   mergemaskex(int[] img, int iw, int ih,
			int[] template, int tw, int th,
			int[] std, int sw, int sh,
			int[] out, int ow, int oh,
			int[] edge, int ew, int eh);

	/**
	 * Same layout as mergemaskex: every array is passed with its width and height.
	 */
	public static native void   cartoonex(int[] img, int iw, int ih,
			int[] template, int tw, int th,
			int[] mask, int mw, int mh,
			int[] out, int ow, int oh,
			int[] edge, int ew, int eh);

	/**
	 * Same layout as mergemaskex: every array is passed with its width and height.
	 */
	public static native void   mergemask(int[] img, int iw, int ih,
			int[] template, int tw, int th,
			int[] mask, int mw, int mh,
			int[] out, int ow, int oh,
			int[] edge, int ew, int eh);
}
