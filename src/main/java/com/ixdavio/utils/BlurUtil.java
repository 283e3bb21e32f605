/*
 * Blurs a bitmap cheaply. It first shrinks the picture, then runs a separable box blur on its int
 * pixel array and returns a new ARGB_8888 bitmap of the shrunk size. The blur is a horizontal pass
 * followed by a vertical pass, and that pair is done twice.
 */
package com.ixdavio.utils;

import android.graphics.Bitmap;

public class BlurUtil {

    /**
     * Shrinks the picture by scale, then box-blurs it with the given radius in pixels of the
     * shrunk picture, twice in each direction. The source is left untouched.
     */
    public static Bitmap doBlur(Bitmap source, int scale, int radius) {
        // Scale must be at least 1. Each side is floored at 1 pixel, so a 30x20 source at scale 50
        // becomes 1x1.
        int w = Math.max(1, source.getWidth() / scale);
        int h = Math.max(1, source.getHeight() / scale);
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        int[] pix = new int[w * h];
        small.getPixels(pix, 0, w, 0, 0, w, h);
        // Repeating the box blur gives a softer falloff than a single box, closer to a bell shape.
        for (int pass = 0; pass < 2; pass++) {
            pix = boxBlur(pix, w, h, radius, true);
            pix = boxBlur(pix, w, h, radius, false);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pix, 0, w, 0, 0, w, h);
        return out;
    }

    //沿一行（或一列）取 radius 范围内的平均值，边缘处按实际像素数平均
    static int[] boxBlur(int[] in, int w, int h, int radius, boolean horizontal) {
        int[] out = new int[in.length];
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < len; i++) {
                long a = 0, r = 0, g = 0, b = 0;
                int n = 0;
                // The window is clipped to the line. At i = 0 with radius 2, only k = 0 to 2 are
                // summed and n is 3, so edge pixels are averaged over real pixels only.
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int c = in[horizontal ? l * w + k : k * w + l];
                    // The >>> shift keeps alpha unsigned. Each channel is summed in a long,
                    // divided by n and packed back into place.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[horizontal ? l * w + i : i * w + l] =
                        (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
            }
        }
        return out;
    }
}
