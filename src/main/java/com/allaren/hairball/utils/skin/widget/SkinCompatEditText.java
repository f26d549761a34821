/*
 * Skinnable version of the app's font EditText, handling both background and text attributes. A
 * SkinBackgroundHelper and a SkinTextHelper are loaded from the layout attributes. The background,
 * text appearance and compound drawable setters pass their resource ids to the matching helper, so
 * applySkin can later resolve them against the current skin. The Context-only constructor also
 * registers the view with the activity's skin layout inflater.
 */
package com.allaren.hairball.utils.skin.widget;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;

import com.allaren.base.widget.font.EditText;
import com.allaren.hairball.R;
import com.allaren.skin.widget.SkinBackgroundHelper;
import com.allaren.skin.widget.SkinSupportable;
import com.allaren.skin.widget.SkinTextHelper;

public class SkinCompatEditText extends EditText implements SkinSupportable {

    private SkinBackgroundHelper skinBackgroundHelper;
    private SkinTextHelper skinTextHelper;

    public SkinCompatEditText(Context context) {
        this(context, null);
        if (context instanceof AppCompatActivity) {
            com.allaren.skin.inflater.SkinLayoutInflater skinLayoutInflater = com.allaren.skin.SkinManager.getInstance()
                    .getSkinLayoutInflater((AppCompatActivity) context);
            if (skinLayoutInflater != null) {
                skinLayoutInflater.addSkinView(this);
            }
        }
    }

    public SkinCompatEditText(Context context, AttributeSet attrs) {
        // Using the editTextStyle theme attribute as the default keeps EditText styling when the
        // view is inflated from XML; passing 0 would apply no theme default style.
        this(context, attrs, R.attr.editTextStyle);
    }

    public SkinCompatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Preview mode leaves both helpers null, so every hook below skips its helper work.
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
        // The null check also matters during the superclass constructor, which may call this
        // override before the field is assigned.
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
        // Routed through the two-argument overload so the helper is notified whichever signature
        // is called.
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
        // The ids go to the text helper after super has applied them, so applySkin works with the
        // same drawables the view shows.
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

    public int getTextColorResId() {
        // Returns 0 when the helper was never created, for example in edit mode.
        return skinTextHelper != null ? skinTextHelper.getTextColorResId() : 0;
    }
}
