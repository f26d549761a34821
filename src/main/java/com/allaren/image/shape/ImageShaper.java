package com.allaren.image.shape;

import android.graphics.Bitmap;

/**
 * Cuts a decoded bitmap to a shape. Returns a new bitmap, or the source when nothing changes; the
 * caller recycles the source when a new bitmap comes back.
 */
public interface ImageShaper {

    Bitmap shape(Bitmap source);

    /**
     * Part of the cache key, so differently shaped results are cached apart.
     */
    String getKey();
}
