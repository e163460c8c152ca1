/*
 * Declares native cartoon-effect routines; the static block loads the native library through
 * LibImageLoad before any of them runs.
 */
package me.welvilix.mygirl.face;

public class Cartoonifier {
	static {
		LibImageLoad.loadcarton();
	}
	
	/**
	 * yuv is camera data; outbmp receives the result.
	 */
	public static native void   CartoonifyImage(int skinR ,int skinG, byte[] yuv, int[] outbmp, boolean sketchMode, boolean alienMode, boolean evilMode, boolean debugType);
	/**
	 * ImageReplace passes face, template, mask, output and edge buffers here, each followed by its
	 * width and height.
	 */
	public static native void   CartoonifyImageex(int[] bmp, int width, int height,
			int[] maskA, int c, int d,
			int[] maskB, int e, int f,
			int[] gray, int s, int g,
			int[] colored,int colord,int lorh);
       public static native void   ShowPreview(int width, int height, byte[] yuv, int[] outbmp);
}
