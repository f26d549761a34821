package com.allaren.image.drawable;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.allaren.image.request.ImageRequest;

/**
 * The loading image while a request runs; it ties the view to its request, so a new request for
 * the same view can cancel the old one.
 */
public class LoadingDrawable extends LayerDrawable {

    private final ImageRequest request;

    public LoadingDrawable(Drawable wrapped, ImageRequest request) {
        super(new Drawable[]{wrapped != null ? wrapped : new ColorDrawable(Color.TRANSPARENT)});
        this.request = request;
    }

    public Drawable getWrappedDrawable() {
        return getDrawable(0);
    }

    public ImageRequest getRequest() {
        return request;
    }
}
