/*
 * Skinnable version of the app's font TextView, built the same way as SkinCompatEditText.
 * Background and text helpers are loaded from the layout attributes, and the background, text
 * appearance and compound drawable setters forward their resource ids. applySkin then has each
 * helper re-resolve those ids for the current skin. Long clicks are also guarded, since they can
 * throw when a movement method is set.
 */
package com.allaren.hairball.utils.skin.widget;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;

import com.allaren.base.util.ErrorReporter;
import com.allaren.base.widget.font.TextView;
import com.allaren.skin.widget.SkinBackgroundHelper;
import com.allaren.skin.widget.SkinSupportable;
import com.allaren.skin.widget.SkinTextHelper;

public class SkinCompatTextView extends TextView implements SkinSupportable {

    private SkinBackgroundHelper skinBackgroundHelper;
    private SkinTextHelper skinTextHelper;

    public SkinCompatTextView(Context context) {
        this(context, null);
        if (context instanceof AppCompatActivity) {
            com.allaren.skin.inflater.SkinLayoutInflater skinLayoutInflater = com.allaren.skin.SkinManager.getInstance()
                    .getSkinLayoutInflater((AppCompatActivity) context);
            if (skinLayoutInflater != null) {
                skinLayoutInflater.addSkinView(this);
            }
        }
    }

    public SkinCompatTextView(Context context, AttributeSet attrs) {
        // Uses the platform textViewStyle theme attribute as the default style, matching a plain
        // TextView inflated from XML.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public SkinCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Edit mode leaves both helpers null, so every skin hook does nothing.
        if (isInEditMode()) {
            return;
        }

        this.skinBackgroundHelper = new SkinBackgroundHelper(this);
        this.skinBackgroundHelper.loadFromAttributes(attrs, defStyleAttr);
        this.skinTextHelper = SkinTextHelper.create(this);
        this.skinTextHelper.loadFromAttributes(attrs, defStyleAttr);
    }

    @Override
    public void setBackgroundResource(@DrawableRes int resId) {
        super.setBackgroundResource(resId);
        // Guarded because the superclass constructor can reach this override before the field is
        // assigned.
        if (this.skinBackgroundHelper != null) {
            this.skinBackgroundHelper.onSetBackgroundResource(resId);
        }
    }

    @Override
    public void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        if (skinTextHelper != null) {
            skinTextHelper.onSetTextAppearance(context, resId);
        }
    }

    @Override
    public void setTextAppearance(int resId) {
        // Delegating to the Context overload means the text helper sees appearance changes made
        // through either signature.
        setTextAppearance(getContext(), resId);
    }

    @Override
    public void applySkin() {
        if (this.skinBackgroundHelper != null) {
            this.skinBackgroundHelper.applySkin();
        }
        if (this.skinTextHelper != null) {
            this.skinTextHelper.applySkin();
        }
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(@DrawableRes int left, @DrawableRes int top,
            @DrawableRes int right, @DrawableRes int bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        // The helper receives the ids only after super has set the drawables, keeping its record
        // in step with what the view displays.
        if (skinTextHelper != null) {
            skinTextHelper.onSetCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        }
    }

    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(
            @DrawableRes int start, @DrawableRes int top, @DrawableRes int end,
            @DrawableRes int bottom) {
        super.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        if (skinTextHelper != null) {
            skinTextHelper.onSetCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        }
    }


    @Override
    public boolean performLongClick() {
        // 带有 MovementMethod 时长按可能抛出异常，捕获后视为未处理
        boolean performLongClick = false;
        // Only the case with a movement method on a long-clickable view is wrapped; in every other
        // case exceptions from super propagate unchanged.
        if (getMovementMethod() != null && isLongClickable()) {
            try {
                performLongClick = super.performLongClick();
            } catch (Exception e) {
                // The failure is printed and passed to ErrorReporter; the method then returns the
                // initial false.
                e.printStackTrace();
                ErrorReporter.report(e);
            }
        } else {
            performLongClick = super.performLongClick();
        }
        return performLongClick;
    }
}
