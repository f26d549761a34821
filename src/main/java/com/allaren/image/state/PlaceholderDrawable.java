/*
 * Supplies a placeholder from either a fixed drawable or a resource id looked up in the given
 * context.
 */
package com.allaren.image.state;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.allaren.image.request.DisplayOptions;

/**
 * A drawable resource, or a given drawable.
 */
public class PlaceholderDrawable implements StateImage {

    private final int resId;
    private final Drawable drawable;

    public PlaceholderDrawable(int resId) {
        this.resId = resId;
        this.drawable = null;
    }

    public PlaceholderDrawable(Drawable drawable) {
        // -1 marks that no resource id was given.
        this.resId = -1;
        this.drawable = drawable;
    }

    public int getResId() {
        return resId;
    }

    @Override
    public Drawable getDrawable(Context context, ImageView imageView, DisplayOptions options) {
        // A given drawable comes back as the same instance on every call.
        if (drawable != null) {
            return drawable;
        }
        // Ids -1 and 0 give no drawable.
        return resId != -1 && resId != 0 ? context.getResources().getDrawable(resId) : null;
    }
}
