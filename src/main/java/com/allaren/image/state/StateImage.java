package com.allaren.image.state;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.allaren.image.request.DisplayOptions;

/**
 * A drawable shown while loading, on error or while downloading is paused.
 */
public interface StateImage {

    /**
     * @param imageView the view the image is for; may be null
     */
    Drawable getDrawable(Context context, ImageView imageView, DisplayOptions options);
}
