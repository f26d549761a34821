/*
 * Turns a bitmap into a new square ARGB_8888 bitmap holding a circle cut from the middle of the
 * source, and names that shape for the cache key.
 */
package com.allaren.image.shape;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Cuts the centre square of the bitmap to a circle.
 */
public class CircleCrop implements ImageShaper {

    @Override
    public Bitmap shape(Bitmap source) {
        if (source == null) {
            return null;
        }
        // The shorter side sets the square; the shader translation shifts the source so its centre
        // lands in it, e.g. 300x200 gives size 200 and a shift of -50 in x and 0 in y.
        int size = Math.min(source.getWidth(), source.getHeight());
        // Always a new bitmap, never the source, so the caller recycles the source afterwards.
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        float r = size / 2f;
        // Pixels outside the circle stay transparent because only the circle is painted.
        canvas.drawCircle(r, r, r, paint);
        return result;
    }

    @Override
    public String getKey() {
        return "CircleCrop";
    }
}
