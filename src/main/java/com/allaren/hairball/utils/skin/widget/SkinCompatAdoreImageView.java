/*
 * Wraps AdoreImageView so that both its background and its image source can be re-themed. Two
 * helpers are created from the layout attributes. The background and image setters forward
 * resource ids to them, and applySkin asks each helper in turn to reload. In the layout editor the
 * helpers are never created, so every skin hook does nothing.
 */
package com.allaren.hairball.utils.skin.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;

import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.skin.widget.SkinBackgroundHelper;
import com.allaren.skin.widget.SkinImageHelper;
import com.allaren.skin.widget.SkinSupportable;

public class SkinCompatAdoreImageView extends AdoreImageView implements SkinSupportable {

    private SkinBackgroundHelper skinBackgroundHelper;
    private SkinImageHelper skinImageHelper;

    public SkinCompatAdoreImageView (Context context) {
        this(context, null);
        // Only this constructor registers the view with the activity's skin layout inflater, and
        // only when the context is an AppCompatActivity; views built by the attribute constructors
        // are not registered here.
        if (context instanceof AppCompatActivity) {
            com.allaren.skin.inflater.SkinLayoutInflater skinLayoutInflater = com.allaren.skin.SkinManager.getInstance()
                    .getSkinLayoutInflater((AppCompatActivity) context);
            if (skinLayoutInflater != null) {
                skinLayoutInflater.addSkinView(this);
            }
        }
    }

    public SkinCompatAdoreImageView (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SkinCompatAdoreImageView (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // isInEditMode is true in the IDE preview; returning early leaves both helpers null.
        if (isInEditMode()) {
            return;
        }

        this.skinBackgroundHelper = new SkinBackgroundHelper(this);
        this.skinBackgroundHelper.loadFromAttributes(attrs, defStyleAttr);
        this.skinImageHelper = new SkinImageHelper(this);
        this.skinImageHelper.loadFromAttributes(attrs, defStyleAttr);
    }

    @Override
    public void setBackgroundResource(@DrawableRes int resId) {
        super.setBackgroundResource(resId);
        if (skinBackgroundHelper != null) {
            skinBackgroundHelper.onSetBackgroundResource(resId);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (skinImageHelper != null) {
            // A bitmap set directly has no resource id, so 0 is reported to the helper in place of
            // the earlier id.
            skinImageHelper.setImageResource(0);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (skinImageHelper != null) {
            skinImageHelper.setImageResource(0);
        }
    }

    @Override
    public void setImageResource(@DrawableRes int resId) {
        // Unlike the other setters, this one does not call super, so the image is set only through
        // the helper; with a null helper the call does nothing.
        if (skinImageHelper != null) {
            skinImageHelper.setImageResource(resId);
        }
    }

    @Override
    public void applySkin() {
        if (skinBackgroundHelper != null) {
            skinBackgroundHelper.applySkin();
        }

        if (skinImageHelper != null) {
            skinImageHelper.applySkin();
        }
    }
}
