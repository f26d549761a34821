package com.allaren.skin.widget;

import android.content.res.TypedArray;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Keeps an image view's source resource id (from android:src or setImageResource) and sets the
 * skin's drawable for it; 0 means the image was set otherwise and is left alone.
 */
public class SkinImageHelper {

    private static final int[] ATTRS = {android.R.attr.src};

    private final ImageView view;
    private int srcResId;

    public SkinImageHelper(ImageView view) {
        this.view = view;
    }

    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, ATTRS, defStyleAttr, 0);
        try {
            srcResId = a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    public void setImageResource(int resId) {
        srcResId = resId;
        applySkin();
    }

    public void applySkin() {
        if (srcResId == 0) {
            return;
        }
        int resId = srcResId;
        view.setImageDrawable(AppCompatResources.getDrawable(view.getContext(), resId));
        // the view's setImageDrawable may report 0 back; the id still names the image shown
        srcResId = resId;
    }
}
