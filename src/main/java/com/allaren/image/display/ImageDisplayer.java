package com.allaren.image.display;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Puts the finished drawable on the view, with or without an animation. Called on the main thread.
 */
public interface ImageDisplayer {

    void display(ImageView imageView, Drawable drawable);

    /**
     * Whether the animation also runs for images that come from the memory cache.
     */
    boolean isAlwaysUse();
}
