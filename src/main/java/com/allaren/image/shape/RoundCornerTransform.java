/*
 * Redraws a bitmap into a new one of the same size through a rounded-rectangle path, so the
 * corners become transparent, and builds a cache key from the four radii.
 */
package com.allaren.image.shape;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Rounds the corners of the bitmap, each corner with its own radius in pixels.
 */
public class RoundCornerTransform implements ImageShaper {

    /**
     * Eight values, an x and a y radius per corner, in the layout Path.addRoundRect takes; the two
     * values of a pair are always equal.
     */
    private final float[] radii;

    public RoundCornerTransform(float radius) {
        this(radius, radius, radius, radius);
    }

    /**
     * Radii in clockwise order from the top left.
     */
    public RoundCornerTransform(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        radii = new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
    }

    public float[] getRadii() {
        // A copy, so callers cannot change the radii that the shape and the key depend on.
        return radii.clone();
    }

    @Override
    public Bitmap shape(Bitmap source) {
        if (source == null) {
            return null;
        }
        // A source without a known config falls back to ARGB_8888; other configs are kept, except
        // RGB_565.
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        if (config == Bitmap.Config.RGB_565) {
            // Corners need alpha.
            config = Bitmap.Config.ARGB_8888;
        }
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), config);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radii, Path.Direction.CW);
        canvas.drawPath(path, paint);
        return result;
    }

    @Override
    public String getKey() {
        // Reads one radius per corner from the even slots, e.g. a single radius 8 gives
        // "RoundCorner(8.0,8.0,8.0,8.0)".
        return "RoundCorner(" + radii[0] + "," + radii[2] + "," + radii[4] + "," + radii[6] + ")";
    }
}
