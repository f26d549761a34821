package com.allaren.image.request;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.allaren.image.cache.DiskCache;
import com.allaren.image.drawable.ImageAttrs;

/**
 * A finished load: the bitmap (null for an animated GIF), the drawable, where it came from and,
 * for a downloaded image, its disk cache entry.
 */
public class ImageResult {

    private final Bitmap bitmap;
    private final Drawable drawable;
    private final ImageFrom from;
    private final ImageAttrs attrs;
    private final DiskCache.Entry cacheEntry;

    public ImageResult(Bitmap bitmap, Drawable drawable, ImageFrom from, ImageAttrs attrs, DiskCache.Entry cacheEntry) {
        this.bitmap = bitmap;
        this.drawable = drawable;
        this.from = from;
        this.attrs = attrs;
        this.cacheEntry = cacheEntry;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public ImageFrom getImageFrom() {
        return from;
    }

    public ImageAttrs getAttrs() {
        return attrs;
    }

    public DiskCache.Entry getCacheEntry() {
        return cacheEntry;
    }
}
