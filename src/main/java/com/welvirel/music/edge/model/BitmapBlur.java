/*
 * Produces a blurred copy at reduced size. blur first scales the source down, which makes the work
 * cheaper and the blur wider per source pixel. It then runs boxBlur along rows and then along
 * columns over plain int arrays. A second array serves as scratch, so each pass reads one array
 * and writes the other.
 */
package com.welvirel.music.edge.model;

import android.graphics.Bitmap;
import android.os.Build;

/**
 * Blurs a bitmap in plain Java: a copy scaled down by scale, then a box blur of radius px run
 * twice in both directions. The source is left as it is.
 */
public class BitmapBlur {

    public static Bitmap blur(Bitmap source, float scale, int radius) {
        if (source == null) return null;
        // Pixels of a hardware bitmap cannot be read in software on API 26 and up, so an ARGB_8888
        // copy is taken first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && source.getConfig() == Bitmap.Config.HARDWARE) {
            source = source.copy(Bitmap.Config.ARGB_8888, false);
        }
        // Rounded and floored at 1: a 1000x500 source at scale 0.1 gives 100x50, and a scale of 0
        // or less still gives 1x1.
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        // setPixels needs a mutable bitmap, hence the mutable copy of the scaled one.
        Bitmap bitmap = scaled.copy(Bitmap.Config.ARGB_8888, true);

        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        if (radius > 0) {
            for (int pass = 0; pass < 2; pass++) {
                // The first call runs along rows (lines of width pixels, step 1) from pixels into
                // buffer. The second runs along columns (lines of height pixels, step width) back
                // into pixels, so the result always ends in pixels. Two rounds of box blur weight
                // neighbours like a triangle rather than evenly.
                boxBlur(pixels, buffer, width, height, radius, 1, width);
                boxBlur(buffer, pixels, height, width, radius, width, 1);
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Averages each pixel over 2*radius+1 neighbours along one direction. Lines are length
     * pixels long, step apart inside a line and lineStep apart from each other. Edges repeat.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        // The window sum is seeded with clamped indices, so with radius 1 the first pixel becomes
        // (p0 + p0 + p1) / 3. After each output, the pixel entering on the right is added and the
        // one leaving on the left is removed, so a line costs length steps whatever the radius. in
        // and out must be different arrays.
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                // Alpha uses an unsigned shift so it is not sign extended into a negative sum.
                a += p >>> 24; r += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                // The output is written before the window slides, and integer division truncates
                // each channel's average.
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int add = in[start + clamp(i + radius + 1, length) * step];
                int remove = in[start + clamp(i - radius, length) * step];
                a += (add >>> 24) - (remove >>> 24);
                r += ((add >> 16) & 0xFF) - ((remove >> 16) & 0xFF);
                g += ((add >> 8) & 0xFF) - ((remove >> 8) & 0xFF);
                b += (add & 0xFF) - (remove & 0xFF);
            }
        }
    }

    private static int clamp(int i, int length) {
        // Out-of-range indices snap to the nearest end, which also keeps a radius wider than the
        // line inside the array.
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
