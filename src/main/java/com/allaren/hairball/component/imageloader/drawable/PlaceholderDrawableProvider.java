/*
 * Supplies the image loader's placeholder. Each getDrawable call takes the drawable field if it is
 * set, or otherwise the skinned resource from SkinManager, and wraps it in a new
 * RatioBitmapDrawable with the configured background colour, ratio and corner radius. setSize
 * returns this so it can be chained after construction.
 */
package com.allaren.hairball.component.imageloader.drawable;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;

import com.allaren.image.request.DisplayOptions;
import com.allaren.image.state.StateImage;
import com.allaren.skin.SkinManager;

/**
 * image加载占位图片
 */
public class PlaceholderDrawableProvider implements StateImage {

    private int width;
    private int height;
    private float cornerRadius;
    /**
     * -1 means no resource, and getDrawable asks SkinManager only when drawableRes differs from
     * it.
     */
    private int drawableRes = -1;
    private Drawable drawable;
    private int backgroundColor;


    public PlaceholderDrawableProvider(int backgroundColor, @DrawableRes int drawableRes) {
        this.drawableRes = drawableRes;
        this.backgroundColor = backgroundColor;
    }

    public PlaceholderDrawableProvider(int backgroundColor, int ratioWidth, int ratioHeight, @DrawableRes int drawableRes) {
        this(backgroundColor, drawableRes);
        setSize(ratioWidth, ratioHeight);
    }

    @Override
    public Drawable getDrawable(Context context, ImageView imageView, DisplayOptions options) {
        Drawable bitmapDrawable = drawable;

        if (bitmapDrawable == null && drawableRes != -1) {
            bitmapDrawable = SkinManager.getInstance().getDrawable(drawableRes);
        }

        // The source must be a BitmapDrawable or null; with null the placeholder draws only its
        // background.
        return new RatioBitmapDrawable(context, (BitmapDrawable) bitmapDrawable, backgroundColor, width, height, cornerRadius);
    }

    public PlaceholderDrawableProvider setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }
}
