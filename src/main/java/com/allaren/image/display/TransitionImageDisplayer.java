/*
 * Cross-fades from the view's current drawable to the new one over a set duration, which is 400 ms
 * by default. The current drawable is read from the view and passed through
 * DiskUtils.unwrapDrawable. A view that shows nothing fades in from a transparent layer. Whether
 * the fade also runs for images from the memory cache is fixed when the displayer is constructed.
 */
package com.allaren.image.display;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.allaren.image.util.DiskUtils;

/**
 * Cross-fades from what the view shows to the new drawable.
 */
public class TransitionImageDisplayer implements ImageDisplayer {

    public static final int DEFAULT_DURATION = 400;

    private final int duration;
    private final boolean alwaysUse;

    public TransitionImageDisplayer(int duration, boolean alwaysUse) {
        this.duration = duration;
        this.alwaysUse = alwaysUse;
    }

    public TransitionImageDisplayer(boolean alwaysUse) {
        this(DEFAULT_DURATION, alwaysUse);
    }

    public TransitionImageDisplayer() {
        this(DEFAULT_DURATION, false);
    }

    @Override
    public void display(ImageView imageView, Drawable drawable) {
        Drawable old = DiskUtils.unwrapDrawable(imageView.getDrawable());
        // A view with no drawable still needs a first layer for the TransitionDrawable, so a
        // transparent colour stands in as the starting image.
        if (old == null) {
            old = new ColorDrawable(Color.TRANSPARENT);
        }
        // The same instance is already shown, so it is set again without a transition layered over
        // itself.
        if (old == drawable) {
            imageView.setImageDrawable(drawable);
            return;
        }
        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{old, drawable});
        // With cross-fade on, the old layer fades out while the new one fades in, so the old image
        // does not stay drawn beneath a new image that has transparent parts or a different size.
        transition.setCrossFadeEnabled(true);
        imageView.clearAnimation();
        imageView.setImageDrawable(transition);
        transition.startTransition(duration);
    }

    @Override
    public boolean isAlwaysUse() {
        return alwaysUse;
    }

    public int getDuration() {
        return duration;
    }
}
