/*
 * An AppCompat edit text that applies the app typeface from DisplayUtils when built, shows
 * password fields in monospace while they hold text, and reports taps on the right compound area.
 * Every typeface change goes through the overridden setTypeface, which falls back to the default
 * font when the chosen one measures under 5 px tall. Touch handling tracks inCompoundArea across
 * DOWN, MOVE, UP and CANCEL, then always hands the event to the superclass.
 */
package com.allaren.base.widget.font;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.allaren.base.util.DisplayUtils;

import java.util.Arrays;

/**
 * 使用应用字体的输入框，密码输入有内容时改用等宽字体
 */
public class EditText extends AppCompatEditText {

    /**
     * Called for a tap that both starts and ends inside the right compound area; while null, such
     * taps do nothing extra.
     */
    private OnCompoundRightClickListener compoundRightClickListener;

    /**
     * Set on ACTION_DOWN inside the area and cleared when a move leaves it or the gesture is
     * cancelled.
     */
    boolean inCompoundArea;

    public EditText(Context context) {
        super(context);

        applyFont(context);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyFont(context);
    }

    public EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        applyFont(context);
    }

    private void applyFont(Context context) {
        // In the layout editor preview no typeface is set and no watcher is added.
        if (isInEditMode()) {
            return;
        }

        Typeface typeface = DisplayUtils.getTypeface(context);
        // Only password fields get the watcher, which keeps the app typeface so it can restore it
        // when the field empties.
        if (isPasswordInputType()) {
            setTypeface(typeface);
            addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Typing the first character switches to monospace; deleting the last one
                    // switches back to the app typeface.
                    if (getText().toString().length() > 0) {
                        setTypeface(Typeface.MONOSPACE);
                    } else {
                        setTypeface(typeface);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } else {
            setTypeface(typeface);
        }
    }

    private boolean isPasswordInputType() {
        // Exact equality, so a password field with any extra flag, such as
        // TYPE_TEXT_FLAG_NO_SUGGESTIONS, counts as plain text and keeps the app typeface.
        return getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD |
                InputType.TYPE_CLASS_TEXT);
    }

    private boolean isInCompoundArea(int x, int y) {
        // Covers the full height of the band where the right drawable sits; with width 300,
        // compound padding right 60 and padding right 10, x must be 240 to 290.
        return x >= (getWidth() - getCompoundPaddingRight()) && x <= (getWidth() - getPaddingRight()) && y >= 0 && y <= getHeight();
    }

    private int getTypeFaceHeight() {
        Paint.FontMetrics fm = getPaint().getFontMetrics();
        // Ascent is negative, so descent minus ascent is the positive line height, rounded up.
        return (int) Math.ceil(fm.descent - fm.ascent);
    }

    /**
     * Appends to the existing filters; with 2 present the new array has 3, and the new filter is
     * at index 2.
     */
    public void addFilter(InputFilter filter) {
        InputFilter[] filters = getFilters();

        InputFilter[] newFilters;

        if (filters == null) {
            newFilters = new InputFilter[]{filter};
        } else {
            int origLength = filters.length;
            newFilters = Arrays.copyOf(filters, origLength + 1);

            newFilters[origLength] = filter;
        }
        setFilters(newFilters);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isInCompoundArea(x, y)) {
                    inCompoundArea = true;
                    break;
                }
                break;

            case MotionEvent.ACTION_UP:
                // A click needs the press to start inside the area and not leave it before
                // release.
                if (inCompoundArea && isInCompoundArea(x, y) && compoundRightClickListener != null) {
                    compoundRightClickListener.onCompoundRightClick(this);
                    break;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (inCompoundArea && !isInCompoundArea(x, y)) {
                    inCompoundArea = false;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                inCompoundArea = false;
                break;
        }

        // Every event still goes to the superclass, so caret placement and selection keep working.
        return super.onTouchEvent(event);
    }

    public void setMaxLength(int maxLength) {
        // Replaces the whole filter array, dropping any filters added through addFilter.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void setOnCompoundRightClickListener(OnCompoundRightClickListener listener) {
        compoundRightClickListener = listener;
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);

        // Password fields get monospace here even when empty; the watcher applies the empty-field
        // rule only on later edits.
        if (isPasswordInputType()) {
            setTypeface(Typeface.MONOSPACE);
        } else {
            Typeface typeface = DisplayUtils.getTypeface(context);
            // Skips the call when the typeface already matches.
            if (typeface != null && !typeface.equals(getTypeface())) {
                setTypeface(typeface);
            }
        }
    }

    /**
     * 字体高度过小（可能显示为空白字）时采用默认字体
     */
    @Override
    public void setTypeface(Typeface tf) {
        // A null typeface is ignored and the current one is kept.
        if (tf != null) {
            super.setTypeface(tf);

            // A height under 5 px is treated as a font that would draw blank text.
            if (getTypeFaceHeight() < 5) {
                super.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    public interface OnCompoundRightClickListener {
        void onCompoundRightClick(EditText editText);
    }

}
