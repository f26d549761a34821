/*
 * Shows the drawable at once, with no animation. Any view animation still running from an earlier
 * display is cleared first, so it does not keep playing on the new image.
 */
package com.allaren.image.display;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Sets the drawable at once.
 */
public class DefaultImageDisplayer implements ImageDisplayer {

    @Override
    public void display(ImageView imageView, Drawable drawable) {
        imageView.clearAnimation();
        imageView.setImageDrawable(drawable);
    }

    @Override
    public boolean isAlwaysUse() {
        return false;
    }
}
