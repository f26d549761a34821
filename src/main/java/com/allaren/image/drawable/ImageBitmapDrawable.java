/*
 * A BitmapDrawable that also carries its cache key and the source image's attributes. It reports
 * the source's original size, which falls back to the bitmap's intrinsic size when no attributes
 * are given.
 */
package com.allaren.image.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A decoded image, with its cache key and the attributes of its source.
 */
public class ImageBitmapDrawable extends BitmapDrawable implements SizedDrawable {

    private final String key;
    private final ImageAttrs attrs;

    public ImageBitmapDrawable(Resources resources, Bitmap bitmap, String key, ImageAttrs attrs) {
        super(resources, bitmap);
        this.key = key;
        this.attrs = attrs;
    }

    public String getKey() {
        return key;
    }

    public ImageAttrs getAttrs() {
        return attrs;
    }

    @Override
    public int getOriginWidth() {
        // Without attrs, the intrinsic size of the possibly sampled bitmap is the best size
        // available.
        return attrs != null ? attrs.getOriginWidth() : getIntrinsicWidth();
    }

    @Override
    public int getOriginHeight() {
        return attrs != null ? attrs.getOriginHeight() : getIntrinsicHeight();
    }
}
