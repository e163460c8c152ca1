/*
 * Plain JUnit tests that call the static ImageProcess natives on tiny ARGB int arrays and check
 * each output pixel exactly. MASK mixes alphas on both sides of the 128 cutoff.
 */
package me.welvilix.newgirl.face;

import org.junit.Test;

import me.welvilix.mygirl.face.ImageProcess;

import static org.junit.Assert.assertArrayEquals;

/**
 * The natives of libcartoonifier that the face emoji reaches; a mask pixel is inside at alpha >= 128.
 */
public class ImageProcessTest {

	static final int P = 0xFF112233;
	/** Alphas 255, 127, 128, 0. */
	static final int[] MASK = { 0xFF000000, 0x7FFFFFFF, 0x80000000, 0x00FFFFFF };

	@Test
	public void cutbmpMode0ClearsInsideMode4Outside() {
		int[] pix = { P, P, P, P };
		ImageProcess.cutbmp(pix, 2, 2, MASK, 2, 2, 0);
		// Mode 0 clears the pixels whose mask alpha is 255 or 128 (indices 0 and 2), while mode 4
		// clears the other two.
		assertArrayEquals(new int[] { 0, P, 0, P }, pix);
		pix = new int[] { P, P, P, P };
		ImageProcess.cutbmp(pix, 2, 2, MASK, 2, 2, 4);
		assertArrayEquals(new int[] { P, 0, P, 0 }, pix);
	}

	@Test
	public void calcminGivesInclusiveBoxOrWholeImage() {
		int[] rst = new int[4];
		int[] arr = new int[4 * 3];
		arr[1] = 0x80000000; // (1, 0)
		arr[2 * 4 + 2] = 0xFF000000; // (2, 2)
		arr[4 + 3] = 0x7F000000; // (3, 1) is outside
		ImageProcess.calcmin(arr, 4, 3, rst);
		// The result is left, top, right, bottom, all inclusive. With no inside pixel at all, it
		// falls back to the whole 4x3 image: 0, 0, 3, 2.
		assertArrayEquals(new int[] { 1, 0, 2, 2 }, rst);
		ImageProcess.calcmin(new int[4 * 3], 4, 3, rst);
		assertArrayEquals(new int[] { 0, 0, 3, 2 }, rst);
	}

	@Test
	public void mergemaskexBlendsByStdInsideEdgeAndClearsOutside() {
		int[] img = { 0xFFFF0000, 0xFFFF0000, 0xFFFF0000 };
		int[] tmpl = { 0x000000FF, 0xFF0000FF, 0xFF0000FF };
		int[] std = { 0xFF000000, 0x33000000, 0xFF000000 }; // weights 1, 0.2, 1
		int[] edge = { 0xFF000000, 0x80000000, 0x7F000000 };
		int[] out = img.clone();
		ImageProcess.mergemaskex(img, 3, 1, tmpl, 3, 1, std, 3, 1, out, 3, 1, edge, 3, 1);
		// In the middle pixel, std alpha 0x33 gives weight 0.2: red 255 × 0.2 is 0x33 and the
		// template blue 255 × 0.8 is 0xCC. The last pixel's edge alpha is 127, so it is cleared to
		// 0.
		assertArrayEquals(new int[] { 0xFFFF0000, 0xFF3300CC, 0 }, out);
		// No std image (CameraActivity's path): the photo at full weight.
		ImageProcess.mergemaskex(img, 3, 1, tmpl, 3, 1, null, 3, 1, out, 3, 1, edge, 3, 1);
		assertArrayEquals(new int[] { 0xFFFF0000, 0xFFFF0000, 0 }, out);
	}

	@Test(expected = NullPointerException.class)
	public void nullArrayThrows() {
		ImageProcess.calcmin(null, 4, 3, new int[4]);
	}
}
