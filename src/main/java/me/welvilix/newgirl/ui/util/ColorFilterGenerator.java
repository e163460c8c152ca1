/*
 * Builds a ColorFilter that rotates hue while keeping luminance, using a 4x5 ColorMatrix that
 * Android applies to each pixel's red, green, blue and alpha.
 */
package me.welvilix.newgirl.ui.util;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class ColorFilterGenerator {

	/**
	 * Luminance weights for red, green and blue; they sum to 1, so every matrix row sums to 1 and
	 * greys pass through unchanged.
	 */
	private static final float LUM_R = 0.213f;
	private static final float LUM_G = 0.715f;
	private static final float LUM_B = 0.072f;

	/**
	 * Hue rotation that keeps luminance (the hueRotate matrix of SVG feColorMatrix).
	 * 
	 * @param deg degrees, -180..180; values outside are clamped
	 */
	public static ColorFilter adjustHue(float deg) {
		deg = Math.max(-180f, Math.min(180f, deg));
		double rad = Math.toRadians(deg);
		float c = (float) Math.cos(rad);
		float s = (float) Math.sin(rad);
		// At deg 0, c is 1 and s is 0, so the red row becomes 1, 0, 0 and the matrix is the
		// identity.
		ColorMatrix cm = new ColorMatrix(new float[] {
				LUM_R + c * (1 - LUM_R) - s * LUM_R,
				LUM_G - c * LUM_G - s * LUM_G,
				LUM_B - c * LUM_B + s * (1 - LUM_B), 0, 0,
				LUM_R - c * LUM_R + s * 0.143f,
				LUM_G + c * (1 - LUM_G) + s * 0.140f,
				LUM_B - c * LUM_B - s * 0.283f, 0, 0,
				LUM_R - c * LUM_R - s * (1 - LUM_R),
				LUM_G - c * LUM_G + s * LUM_G,
				LUM_B + c * (1 - LUM_B) + s * LUM_B, 0, 0,
				0, 0, 0, 1, 0 });
		return new ColorMatrixColorFilter(cm);
	}
}
