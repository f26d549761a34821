package com.allaren.image.state;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allaren.image.request.DisplayOptions;
import com.allaren.image.shape.ImageShaper;

/**
 * Another state image drawn at the view's size and cut by the options' shaper, so the placeholder
 * has the same shape (round corners, circle) as the image that replaces it. Without a shaper or
 * a known size the other image is used as it is.
 */
public class PlaceholderImage implements StateImage {

    private final StateImage source;

    public PlaceholderImage(StateImage source) {
        this.source = source;
    }

    public StateImage getSource() {
        return source;
    }

    @Override
    public Drawable getDrawable(Context context, ImageView imageView, DisplayOptions options) {
        Drawable drawable = source != null ? source.getDrawable(context, imageView, options) : null;
        ImageShaper shaper = options != null ? options.getShaper() : null;
        if (drawable == null || shaper == null || imageView == null) {
            return drawable;
        }
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        if ((width <= 0 || height <= 0) && lp != null) {
            width = lp.width;
            height = lp.height;
        }
        if (width <= 0 || height <= 0) {
            return drawable;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        Bitmap shaped = shaper.shape(bitmap);
        if (shaped != bitmap) {
            bitmap.recycle();
        }
        return new BitmapDrawable(context.getResources(), shaped);
    }
}
