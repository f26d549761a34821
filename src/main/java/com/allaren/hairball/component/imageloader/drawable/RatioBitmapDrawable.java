/*
 * Draws a solid background in a rectangle fitted to the configured width:height ratio, then draws
 * the bitmap at its own size, centred on top. onBoundsChange rebuilds cropRect whenever the bounds
 * change, and draw reads it, so the background follows the latest bounds. Alpha, colour filter,
 * dither and filtering all go to the one shared paint.
 */
package com.allaren.hairball.component.imageloader.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

/**
 * 带比例的{@link BitmapDrawable}
 * <p>
 * 按比例绘制纯色背景，bitmap 不缩放居中绘制
 */
public class RatioBitmapDrawable extends Drawable {

    private final BitmapDrawable bitmapDrawable;
    protected Paint paint;

    /**
     * White also means no background: draw skips the fill when the colour equals Color.WHITE.
     */
    private int backgroundColor = Color.WHITE;
    private final float cornerRadius;       // 背景如果是纯色，可以设置圆角大小
    private final int ratioHeight;
    private final int ratioWidth;

    /**
     * Stays null while the bounds are empty, and draw then fills the whole canvas with the colour
     * instead.
     */
    private RectF cropRect;

    public RatioBitmapDrawable(Context context, BitmapDrawable bitmapDrawable, int backgroundColor, int ratioWidth, int ratioHeight, float cornerRadius) {
        this.backgroundColor = backgroundColor;
        this.bitmapDrawable = bitmapDrawable;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        this.ratioWidth = ratioWidth;
        this.ratioHeight = ratioHeight;

        this.cornerRadius = cornerRadius;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (backgroundColor != Color.WHITE) {
            if (cropRect != null) {
                paint.setColor(backgroundColor);
                // A radius of 0 still takes the rounded path and gives square corners; only a
                // negative radius uses drawRect.
                if (cornerRadius >= 0)
                    canvas.drawRoundRect(cropRect, cornerRadius, cornerRadius, paint);
                else
                    canvas.drawRect(cropRect, paint);
            } else {
                canvas.drawColor(backgroundColor);
            }
        }

        Rect bounds = getBounds();
        if (bitmapDrawable == null || bounds.isEmpty())
            return;

        Bitmap bitmap = bitmapDrawable.getBitmap();
        if (bitmap == null || bitmap.isRecycled())
            return;

        // Offsets come from the bounds size, so 300x200 bounds and a 100x50 bitmap give x = 100
        // and y = 75; a bitmap larger than the bounds gets negative offsets.
        int x = (bounds.width() - bitmap.getWidth()) / 2;
        int y = (bounds.height() - bitmap.getHeight()) / 2;

        paint.setColor(Color.WHITE);
        canvas.drawBitmap(bitmap, x, y, paint);
    }


    @Override
    public int getAlpha() {
        return paint.getAlpha();
    }

    @Override
    public ColorFilter getColorFilter() {
        return paint.getColorFilter();
    }

    @Override
    public int getOpacity() {
        // OPAQUE only when a bitmap exists, is at least the bounds size in both directions, has no
        // alpha channel and the paint alpha is 255.
        Bitmap bitmap = bitmapDrawable == null ? null : bitmapDrawable.getBitmap();
        boolean covered = bitmap != null
                && bitmap.getWidth() >= getBounds().width() && bitmap.getHeight() >= getBounds().height();
        return (!covered || bitmap.hasAlpha() || paint.getAlpha() < 255) ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (ratioWidth > 0 && ratioHeight > 0 && !bounds.isEmpty()) {
            int cropW = 0, cropH = 0, cropX = 0, cropY = 0;

            // A centred band is used only when the ratio is wider than the bounds and below 3.5;
            // ratio 16:9 in 400x400 gives cropH (int)(400/16*9) = 225 and cropY 87, so the rect is
            // (0, 87, 400, 312). Taller or wider ratios use the full bounds.
            if ((float) ratioWidth / ratioHeight > (float) bounds.width() / bounds.height()
                    && (float) ratioWidth / ratioHeight < 3.5) {
                cropW = bounds.width();
                cropH = (int) ((float) cropW / ratioWidth * ratioHeight);
                cropX = 0;
                cropY = (bounds.height() - cropH) / 2;
            }

            if (cropH > 0 && cropW > 0) {
                cropRect = new RectF(cropX, cropY, cropW + cropX, cropY + cropH);
            } else if (!bounds.isEmpty()) {
                cropRect = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
            }
        } else {
            // Without a usable ratio the fill covers the full bounds.
            cropRect = null;
            if (!bounds.isEmpty()) {
                cropRect = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
            }
        }
    }


    @Override
    public void setAlpha(int alpha) {
        if (alpha != paint.getAlpha()) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
    }

    @Override
    public void setBounds(@NonNull Rect bounds) {
        super.setBounds(bounds);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public void setDither(boolean dither) {
        paint.setDither(dither);
        invalidateSelf();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        paint.setFilterBitmap(filter);
        invalidateSelf();
    }

}
