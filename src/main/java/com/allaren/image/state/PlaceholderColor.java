/*
 * Gives a state image that is just a solid colour.
 */
package com.allaren.image.state;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.allaren.image.request.DisplayOptions;

/**
 * A plain colour.
 */
public class PlaceholderColor implements StateImage {

    private final int color;

    public PlaceholderColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    @Override
    public Drawable getDrawable(Context context, ImageView imageView, DisplayOptions options) {
        // A fresh drawable on every call, so views never share one; the context, view and options
        // are not used.
        return new ColorDrawable(color);
    }
}
