/*
 * Sets the new drawable and plays a scale animation on the view, from half size up to full size
 * around the view's centre. An accelerate-decelerate curve is used, and the duration defaults to
 * 400 ms. By default the animation is skipped for images from the memory cache.
 */
package com.allaren.image.display;

import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

/**
 * Sets the drawable and zooms the view in from half size.
 */
public class ZoomInImageDisplayer implements ImageDisplayer {

    private final int duration;
    private final boolean alwaysUse;

    public ZoomInImageDisplayer(int duration, boolean alwaysUse) {
        this.duration = duration;
        this.alwaysUse = alwaysUse;
    }

    public ZoomInImageDisplayer(int duration) {
        this(duration, false);
    }

    public ZoomInImageDisplayer() {
        this(400, false);
    }

    @Override
    public void display(ImageView imageView, Drawable drawable) {
        // The X and Y scales run from 0.5 to 1. The pivot is 0.5 of the view's own width and
        // height, so the image grows outward from the middle of the view.
        ScaleAnimation animation = new ScaleAnimation(0.5f, 1f, 0.5f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(duration);
        imageView.clearAnimation();
        imageView.setImageDrawable(drawable);
        // The animation starts only after the new drawable is set, so the new image is what zooms
        // in.
        imageView.startAnimation(animation);
    }

    @Override
    public boolean isAlwaysUse() {
        return alwaysUse;
    }
}
