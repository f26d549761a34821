package com.allaren.skin.widget;

import android.content.res.TypedArray;
import android.support.v7.content.res.AppCompatResources;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Keeps a view's background resource id (from android:background or setBackgroundResource) and
 * sets the skin's drawable for it, loaded through the view's own context (its theme).
 */
public class SkinBackgroundHelper {

    private static final int[] ATTRS = {android.R.attr.background};

    private final View view;
    private int backgroundResId;

    public SkinBackgroundHelper(View view) {
        this.view = view;
    }

    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, ATTRS, defStyleAttr, 0);
        try {
            backgroundResId = a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The view has just set this background itself: only its id is kept.
     */
    public void onSetBackgroundResource(int resId) {
        backgroundResId = resId;
    }

    public void applySkin() {
        if (backgroundResId == 0) {
            return;
        }
        // keeps the padding the view had before the new background
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        ViewCompat.setBackground(view, AppCompatResources.getDrawable(view.getContext(), backgroundResId));
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
}
