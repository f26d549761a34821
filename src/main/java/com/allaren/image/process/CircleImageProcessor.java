package com.allaren.image.process;

import android.content.Context;
import android.graphics.Bitmap;

import com.allaren.image.shape.CircleCrop;

/**
 * Cuts the image to a circle as a processing step, so the circle is what gets cached.
 */
public class CircleImageProcessor implements ImageProcessor {

    private final CircleCrop circle = new CircleCrop();

    @Override
    public Bitmap process(Context context, Bitmap source) {
        return circle.shape(source);
    }

    @Override
    public String getKey() {
        return "CircleProcessor";
    }
}
