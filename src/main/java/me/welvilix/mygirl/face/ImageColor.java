/*
 * Declares native YUV-to-RGB conversions; its static block ensures the native library is loaded
 * first.
 */
package me.welvilix.mygirl.face;

public class ImageColor {
	static {
		LibImageLoad.load();
	}

	public static native void   YUVtoARBG(byte[] src, int width, int height,
			int[] dst);
	
	public static native void   YUVtoRBGA(byte[] yuv420sp, int width, int height,
			int[] rgb);
}
