package me.welvilix.newgirl.share;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import me.welvilix.mygirl.face.ImageColor;

import static org.junit.Assert.assertArrayEquals;

/**
 * The camera frame conversion of the take-photo step (native, NV21 in, ARGB out). Run in the
 * sandbox of ShareFlowTest: a JVM loads the native library into one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YuvTest {

	@Test
	public void nv21FrameBecomesArgb() {
		// 4x2: a grey chroma block (black, white) and a red one (V 240 before U 90)
		byte[] nv21 = { 16, (byte) 235, 81, 81, 16, (byte) 235, 81, 81,
				(byte) 128, (byte) 128, (byte) 240, 90 };
		int[] argb = new int[8];
		ImageColor.YUVtoARBG(nv21, 4, 2, argb);
		int black = 0xFF000000, white = 0xFFFFFFFF, red = 0xFFFF0000;
		assertArrayEquals(new int[] { black, white, red, red, black, white, red, red }, argb);
	}

	@Test(expected = NullPointerException.class)
	public void noFrameYetThrows() {
		ImageColor.YUVtoARBG(null, 4, 2, new int[8]);
	}
}
