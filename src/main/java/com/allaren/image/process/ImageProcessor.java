package com.allaren.image.process;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Changes a decoded bitmap before it is cached and shown. Returns a new bitmap or the source.
 */
public interface ImageProcessor {

    Bitmap process(Context context, Bitmap source);

    /**
     * Part of the cache key.
     */
    String getKey();
}
