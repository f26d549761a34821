/*
 * Skinnable HairBallImageView with a background helper and an image helper; applySkin reloads the
 * background and then the image. The Context-only constructor registers the view with the
 * activity's skin layout inflater.
 */
package com.allaren.hairball.utils.skin.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;

import com.allaren.hairball.widget.image.HairBallImageView;
import com.allaren.skin.widget.SkinBackgroundHelper;
import com.allaren.skin.widget.SkinImageHelper;
import com.allaren.skin.widget.SkinSupportable;

@SuppressLint("AppCompatCustomView")
public class SkinCompatHairBallImageView extends HairBallImageView implements SkinSupportable {

    private SkinBackgroundHelper skinBackgroundHelper;
    private SkinImageHelper skinImageHelper;

    public SkinCompatHairBallImageView (Context context) {
        this(context, null);
        // Registration runs after the chained constructors finish, so the helpers already exist
        // when the view is added; contexts that are not an AppCompatActivity are not registered.
        if (context instanceof AppCompatActivity) {
            com.allaren.skin.inflater.SkinLayoutInflater skinLayoutInflater = com.allaren.skin.SkinManager.getInstance()
                    .getSkinLayoutInflater((AppCompatActivity) context);
            if (skinLayoutInflater != null) {
                skinLayoutInflater.addSkinView(this);
            }
        }
    }

    public SkinCompatHairBallImageView (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SkinCompatHairBallImageView (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // In preview mode both helpers stay null and every skin hook below does nothing.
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
        // Null-checked because the superclass constructor may call this before the helper field is
        // set.
        if (skinBackgroundHelper != null) {
            skinBackgroundHelper.onSetBackgroundResource(resId);
        }
    }

    @Override
    public void setImageResource(@DrawableRes int resId) {
        // super is not called; the image is applied only through the helper, so in edit mode this
        // setter has no effect. Unlike SkinCompatAdoreImageView, this class does not report direct
        // setImageBitmap or setImageDrawable calls to the helper.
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
