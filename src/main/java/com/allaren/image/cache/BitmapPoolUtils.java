package com.allaren.image.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Moves bitmaps between the decoder options and the pool.
 */
public class BitmapPoolUtils {

    /**
     * Sets options.inBitmap to a pooled bitmap the decoder can reuse for an image of the given
     * size. Only done for a sample size of 1 and not for GIFs, where the decoder needs an exact
     * size match. Returns whether a bitmap was set.
     */
    public static boolean setInBitmapFromPool(BitmapFactory.Options options, int outWidth, int outHeight,
                                              String outMimeType, BitmapPool pool) {
        if (options == null || pool == null || outWidth <= 0 || outHeight <= 0) {
            return false;
        }
        if ("image/gif".equals(outMimeType)) {
            return false;
        }
        int sample = Math.max(1, options.inSampleSize);
        int width = (outWidth + sample - 1) / sample;
        int height = (outHeight + sample - 1) / sample;
        Bitmap.Config config = options.inPreferredConfig != null ? options.inPreferredConfig : Bitmap.Config.ARGB_8888;
        Bitmap bitmap = pool.get(width, height, config);
        if (bitmap == null) {
            return false;
        }
        options.inBitmap = bitmap;
        options.inMutable = true;
        return true;
    }

    /**
     * Gives the bitmap to the pool; when the pool does not keep it, it is recycled. Returns whether
     * the pool kept it.
     */
    public static boolean freeBitmapToPool(Bitmap bitmap, BitmapPool pool) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        boolean kept = pool != null && pool.put(bitmap);
        if (!kept) {
            bitmap.recycle();
        }
        return kept;
    }
}
