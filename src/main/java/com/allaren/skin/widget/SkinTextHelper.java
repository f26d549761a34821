/*
 * Records which resource ids style a TextView's text colour, hint colour and four compound
 * drawables, so applySkin can resolve them again through the view's context. loadFromAttributes
 * fills the ids from XML and reads the text appearance first, so attributes set on the view itself
 * override it. The onSet methods replace the stored ids with the ones passed to the view's
 * setters. applySkin resolves each non-zero id and pushes the result back through the setters that
 * take colours and Drawables.
 */
package com.allaren.skin.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Keeps a text view's text colour, hint colour and compound drawable resource ids (from its
 * attributes, its text appearance and the setters) and sets the skin's resources for them.
 */
public class SkinTextHelper {

    // obtainStyledAttributes wants these in ascending id order
    private static final int[] ATTRS = {
            android.R.attr.textAppearance, android.R.attr.textColor, android.R.attr.textColorHint,
            android.R.attr.drawableTop, android.R.attr.drawableBottom, android.R.attr.drawableLeft,
            android.R.attr.drawableRight, android.R.attr.drawableStart, android.R.attr.drawableEnd};
    /**
     * Its indexes 0 and 1 are the ones onSetTextAppearance reads.
     */
    private static final int[] APPEARANCE_ATTRS = {android.R.attr.textColor, android.R.attr.textColorHint};

    private final TextView view;
    private int textColorResId;
    private int textColorHintResId;
    private int drawableLeftResId;
    private int drawableTopResId;
    private int drawableRightResId;
    private int drawableBottomResId;
    /**
     * True when the left and right slots hold start and end ids; applySkin uses it to pick the
     * relative or absolute setter.
     */
    private boolean drawablesRelative;

    private SkinTextHelper(TextView view) {
        this.view = view;
    }

    public static SkinTextHelper create(TextView view) {
        return new SkinTextHelper(view);
    }

    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        Context context = view.getContext();
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, 0);
        try {
            // Index 0 is textAppearance; it is applied before textColor is read so that a colour
            // set on the view wins over the appearance's.
            int appearance = a.getResourceId(0, 0);
            if (appearance != 0) {
                onSetTextAppearance(context, appearance);
            }
            // The default is the current value, so a colour taken from the appearance survives
            // when the view sets none; the drawables below default to 0 instead.
            textColorResId = a.getResourceId(1, textColorResId);
            textColorHintResId = a.getResourceId(2, textColorHintResId);
            drawableTopResId = a.getResourceId(3, 0);
            drawableBottomResId = a.getResourceId(4, 0);
            drawableLeftResId = a.getResourceId(5, 0);
            drawableRightResId = a.getResourceId(6, 0);
            int start = a.getResourceId(7, 0);
            int end = a.getResourceId(8, 0);
            // Start and end replace left and right as a pair; e.g. drawableStart=A with
            // drawableLeft=B and no drawableEnd stores left=A, right=0 in relative mode.
            if (start != 0 || end != 0) {
                drawablesRelative = true;
                drawableLeftResId = start;
                drawableRightResId = end;
            }
        } finally {
            a.recycle();
        }
    }

    public void onSetTextAppearance(Context context, int resId) {
        TypedArray a = context.obtainStyledAttributes(resId, APPEARANCE_ATTRS);
        try {
            // The hasValue checks keep an id set earlier when the appearance does not define that
            // colour.
            if (a.hasValue(0)) {
                textColorResId = a.getResourceId(0, 0);
            }
            if (a.hasValue(1)) {
                textColorHintResId = a.getResourceId(1, 0);
            }
        } finally {
            a.recycle();
        }
    }

    public void onSetCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        drawablesRelative = false;
        drawableLeftResId = left;
        drawableTopResId = top;
        drawableRightResId = right;
        drawableBottomResId = bottom;
    }

    /**
     * Start goes into the left slot and end into the right, flagged relative.
     */
    public void onSetCompoundDrawablesRelativeWithIntrinsicBounds(int start, int top, int end, int bottom) {
        drawablesRelative = true;
        drawableLeftResId = start;
        drawableTopResId = top;
        drawableRightResId = end;
        drawableBottomResId = bottom;
    }

    public int getTextColorResId() {
        return textColorResId;
    }

    public void applySkin() {
        Context context = view.getContext();
        if (textColorResId != 0) {
            ColorStateList color = ContextCompat.getColorStateList(context, textColorResId);
            // A null lookup leaves the current colour in place.
            if (color != null) {
                view.setTextColor(color);
            }
        }
        if (textColorHintResId != 0) {
            ColorStateList hint = ContextCompat.getColorStateList(context, textColorHintResId);
            if (hint != null) {
                view.setHintTextColor(hint);
            }
        }
        // With no drawable id stored, drawables set some other way are left alone; once any id is
        // set, the sides with id 0 resolve to null and are cleared.
        if (drawableLeftResId == 0 && drawableTopResId == 0 && drawableRightResId == 0 && drawableBottomResId == 0) {
            return;
        }
        Drawable left = drawable(context, drawableLeftResId);
        Drawable top = drawable(context, drawableTopResId);
        Drawable right = drawable(context, drawableRightResId);
        Drawable bottom = drawable(context, drawableBottomResId);
        // the Drawable setters, so the views' resource-id overrides are not called back
        if (drawablesRelative) {
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(left, top, right, bottom);
        } else {
            view.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        }
    }

    private static Drawable drawable(Context context, int resId) {
        return resId != 0 ? AppCompatResources.getDrawable(context, resId) : null;
    }
}
