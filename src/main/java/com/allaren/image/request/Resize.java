/*
 * Holds a fixed target width and height and an optional scale type for a decoded image.
 */
package com.allaren.image.request;

import android.widget.ImageView;

/**
 * A target size the decoded bitmap is cropped and scaled to, following the scale type.
 */
public class Resize {

    private final int width;
    private final int height;
    private final ImageView.ScaleType scaleType;

    public Resize(int width, int height) {
        // Leaves the scale type null, and toString() then omits it.
        this(width, height, null);
    }

    public Resize(int width, int height, ImageView.ScaleType scaleType) {
        this.width = width;
        this.height = height;
        this.scaleType = scaleType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    @Override
    public String toString() {
        // E.g. 200 by 100 gives "Resize(200x100)", or "Resize(200x100,CENTER_CROP)" with that
        // scale type.
        return "Resize(" + width + "x" + height + (scaleType != null ? "," + scaleType : "") + ")";
    }
}
