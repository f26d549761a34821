/*
 * Image view that sends every bitmap and drawable assignment through applyBitmap or applyDrawable.
 * Those methods can switch to a software layer when the image exceeds the canvas bitmap limits,
 * and they count each non-null assignment and report it to an optional listener. The size limits
 * are static, start unbounded and are filled in by onDraw, so isOversized returns false until some
 * instance has drawn. The settingFromSuper flag marks calls made from inside the superclass
 * setters, so the setImageDrawable override passes them straight through instead of counting or
 * size-checking again.
 */
package com.allaren.base.widget.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

@Deprecated
public class BaseImageView extends AppCompatImageView
{

    public enum ImageSource
    {
        BITMAP, DRAWABLE, RES
    }

    public interface OnSetImageListener
    {
        /**
         * 在图片赋值后调用
         *
         * @param source 赋值类型
         * @param times  赋值次数
         * @param w      图片宽
         * @param h      图片高
         */
        void onImageSet(ImageSource source, int times, int w, int h);
    }

    /**
     * Shared by all instances; Integer.MAX_VALUE means no limit is known yet, so nothing counts as
     * oversized before the first draw.
     */
    private static int maxBitmapWidth = Integer.MAX_VALUE;
    private static int maxBitmapHeight = Integer.MAX_VALUE;

    private int setImageCount;
    private OnSetImageListener onSetImageListener;
    /**
     * True only while a superclass setter runs; setImageDrawable reads it to skip its own counting
     * when the superclass calls back with a drawable.
     */
    private boolean settingFromSuper;

    public BaseImageView(Context context)
    {
        super(context);
    }

    public BaseImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BaseImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public static boolean isOversized(int width, int height)
    {
        return (height > maxBitmapHeight || width > maxBitmapWidth);
    }

    public void applyBitmap(Bitmap bitmap, boolean checkSize)
    {
        // The size check is skipped in edit mode (layout preview) and for null; a bitmap past
        // either static limit forces a software layer, anything else a hardware layer.
        if (checkSize && bitmap != null && !isInEditMode())
        {
            if (isOversized(bitmap.getWidth(), bitmap.getHeight()))
            {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } else
            {
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }

        // Set around the super call so that, if the superclass wraps the bitmap and calls
        // setImageDrawable, the override does not count it again; finally clears it even if the
        // call throws.
        settingFromSuper = true;
        try
        {
            super.setImageBitmap(bitmap);
        } finally
        {
            settingFromSuper = false;
        }

        if (bitmap != null)
        {
            setImageCount++;

            if (onSetImageListener != null)
            {
                onSetImageListener.onImageSet(ImageSource.BITMAP, setImageCount, bitmap.getWidth(), bitmap.getHeight());
            }
        }
    }

    public void applyDrawable(Drawable drawable, boolean checkSize)
    {
        if (checkSize && drawable != null && !isInEditMode())
        {
            if (isOversized(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()))
            {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } else
            {
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }

        super.setImageDrawable(drawable);

        if (drawable != null)
        {
            setImageCount++;

            if (onSetImageListener != null)
            {
                onSetImageListener.onImageSet(ImageSource.DRAWABLE, setImageCount,
                        drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
        }
    }

    public boolean isColorDrawable()
    {
        return (getDrawable() instanceof ColorDrawable);
    }

    public boolean isLongImage()
    {
        Drawable drawable = getDrawable();

        // Aspect test: 300 wide by 900 high gives 3.0, above 2.5, so true; a width of 0 with a
        // positive height gives infinity, which is also true.
        return drawable != null && drawable.getIntrinsicHeight() * 1.0 / drawable.getIntrinsicWidth() > 2.5D;
    }

    public boolean isDrawableOversized()
    {
        Drawable drawable = getDrawable();
        if (drawable == null)
        {
            return false;
        }

        return isOversized(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    protected boolean canAutoRecycle()
    {
        return false;
    }

    public int getSetImageCount()
    {
        return setImageCount;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Pick up the canvas' real bitmap size limits on first draw
        if (maxBitmapWidth > 10000)
        {
            // While the width limit is above 10000, including the initial MAX_VALUE, each draw
            // copies the canvas limits; once a canvas reports 10000 or less, the values stay fixed
            // for all instances.
            maxBitmapWidth = canvas.getMaximumBitmapWidth();
            maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        applyBitmap(bitmap, true);
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        // The flag is set only when a superclass setter calls back here; the drawable is passed on
        // uncounted, so one assignment is counted once.
        if (settingFromSuper)
        {
            super.setImageDrawable(drawable);
            return;
        }
        applyDrawable(drawable, true);
    }

    @Override
    public void setImageResource(int resId)
    {
        settingFromSuper = true;
        try
        {
            super.setImageResource(resId);
        } finally
        {
            settingFromSuper = false;
        }

        // Resource id 0 is not counted; the listener gets -1 for width and height because the
        // resource's size is not read here.
        if (resId != 0)
        {
            setImageCount++;

            if (onSetImageListener != null)
            {
                onSetImageListener.onImageSet(ImageSource.RES, setImageCount, -1, -1);
            }
        }
    }

    public void setOnSetImageListener(OnSetImageListener onSetImageListener)
    {
        this.onSetImageListener = onSetImageListener;
    }

}
