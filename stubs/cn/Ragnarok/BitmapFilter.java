// Stand-in for the Ragnarok BitmapFilter library: every style gives the same sepia tone (a new bitmap), options are ignored.
package cn.Ragnarok;

import android.graphics.Bitmap;

public class BitmapFilter {
    public static Bitmap changeStyle(Bitmap src, int styleNo, Object... options) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            int sr = Math.min(255, (int) (r * 0.393 + g * 0.769 + b * 0.189));
            int sg = Math.min(255, (int) (r * 0.349 + g * 0.686 + b * 0.168));
            int sb = Math.min(255, (int) (r * 0.272 + g * 0.534 + b * 0.131));
            pixels[i] = (p & 0xff000000) | (sr << 16) | (sg << 8) | sb;
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }
}
