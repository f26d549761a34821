/*
 * Shrinks the source so its longer side is at most MAX_SIDE, copies it into a mutable ARGB_8888
 * bitmap and blurs that copy. The radius shrinks by the same factor. The blur runs three rounds,
 * each a row pass and then a column pass through boxBlur, swapping between two int arrays. A
 * non-zero layerColor is then painted over the result. getKey folds the clamped radius and the
 * colour into the cache key, so different settings never share a cached bitmap.
 */
package com.allaren.image.process;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Blurs the image (a box blur run three times, close to a gaussian blur), optionally under a
 * colour layer. The image is shrunk first so the blur stays cheap.
 */
public class BlurImageProcessor implements ImageProcessor {

    /**
     * Radius in source pixels, used by create() and createWithLayerColor.
     */
    private static final int DEFAULT_RADIUS = 15;
    /**
     * Longest side of the working bitmap; larger sources are scaled down to it, smaller ones are
     * never scaled up.
     */
    private static final int MAX_SIDE = 200;

    private final int radius;
    private final int layerColor;

    protected BlurImageProcessor(int radius, int layerColor) {
        // A radius of 0 or below becomes 1, so the window always spans at least three pixels.
        this.radius = Math.max(1, radius);
        this.layerColor = layerColor;
    }

    public static BlurImageProcessor create() {
        return new BlurImageProcessor(DEFAULT_RADIUS, 0);
    }

    public static BlurImageProcessor create(int radius) {
        return new BlurImageProcessor(radius, 0);
    }

    public static BlurImageProcessor createWithLayerColor(int layerColor) {
        return new BlurImageProcessor(DEFAULT_RADIUS, layerColor);
    }

    @Override
    public Bitmap process(Context context, Bitmap source) {
        if (source == null) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        // For an 800x400 source, scale is 200/800 = 0.25, giving a 200x100 bitmap; a 100x50 source
        // gives 2, clamped to 1.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(width, height));
        int w = Math.max(1, Math.round(width * scale));
        int h = Math.max(1, Math.round(height * scale));
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        Bitmap result = small.copy(Bitmap.Config.ARGB_8888, true);
        // createScaledBitmap can hand back the source itself, which belongs to the caller and must
        // not be recycled here.
        if (small != source && small != result) {
            small.recycle();
        }
        // The radius is scaled with the image: 15 at scale 0.25 becomes round(3.75) = 4.
        int r = Math.max(1, Math.round(radius * scale));
        int[] pixels = new int[w * h];
        result.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] temp = new int[w * h];
        // Rows go from pixels into temp and columns go back into pixels, so after each round the
        // blurred data sits in pixels again.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, temp, w, h, r, true);
            boxBlur(temp, pixels, w, h, r, false);
        }
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        if (layerColor != 0) {
            // drawColor composites the colour over the blurred pixels, so a translucent colour
            // tints the blur and an opaque one hides it.
            new Canvas(result).drawColor(layerColor);
        }
        return result;
    }

    /**
     * One pass of a moving-average blur along rows (horizontal) or columns.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        // Rows are w long and one apart; columns are h long and w apart in the flat array.
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            int a = 0, red = 0, g = 0, b = 0;
            int count = 0;
            // The first window covers -r..r with indices clamped, so the edge pixel counts several
            // times. With r = 2, indices 0,0,0,1,2 are summed. count always ends at 2r+1.
            for (int i = -r; i <= r; i++) {
                int idx = Math.min(length - 1, Math.max(0, i));
                int c = in[start + idx * step];
                // The unsigned shift keeps alpha from turning negative when its top bit is set.
                a += c >>> 24;
                red += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
                count++;
            }
            for (int i = 0; i < length; i++) {
                // Each channel sum holds count values of 0..255, so each average fits back in 8
                // bits.
                out[start + i * step] = ((a / count) << 24) | ((red / count) << 16) | ((g / count) << 8) | (b / count);
                // Slides the window from [i-r, i+r] to [i-r+1, i+r+1] by dropping the oldest pixel
                // and adding the next one, both clamped to the line ends.
                int outIdx = Math.max(0, i - r);
                int inIdx = Math.min(length - 1, i + r + 1);
                int co = in[start + outIdx * step];
                int ci = in[start + inIdx * step];
                a += (ci >>> 24) - (co >>> 24);
                red += ((ci >> 16) & 0xff) - ((co >> 16) & 0xff);
                g += ((ci >> 8) & 0xff) - ((co >> 8) & 0xff);
                b += (ci & 0xff) - (co & 0xff);
            }
        }
    }

    @Override
    public String getKey() {
        // For create() the key is "Blur(15,0)"; the radius is the clamped one, so create(0) and
        // create(1) give the same key.
        return "Blur(" + radius + "," + Integer.toHexString(layerColor) + ")";
    }
}
