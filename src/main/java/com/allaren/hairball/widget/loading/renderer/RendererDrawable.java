/*
 * Drawable adapter around a LoadingRenderer. Drawing, bounds, alpha, color filter and start/stop
 * are forwarded to the renderer. The callback it hands the renderer turns each redraw request into
 * invalidateSelf, and scheduling requests into scheduleSelf and unscheduleSelf, which reach
 * whatever hosts this drawable.
 */
package com.allaren.hairball.widget.loading.renderer;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

public class RendererDrawable extends Drawable implements Animatable {

    private final LoadingRenderer renderer;
    private final Callback callback = new Callback() {
        @Override
        public void invalidateDrawable(Drawable d) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable d, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable d, Runnable what) {
            unscheduleSelf(what);
        }
    };

    public RendererDrawable(LoadingRenderer renderer) {
        this.renderer = renderer;
        this.renderer.setCallback(callback);
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn while the bounds are empty, for example before the host has sized the
        // drawable.
        if (!getBounds().isEmpty()) {
            renderer.draw(canvas);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        // The cast drops any fraction of the renderer's pixel size.
        return (int) renderer.height;
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) renderer.width;
    }

    @Override
    public int getOpacity() {
        // Always reported as having translucent pixels, whatever the renderer draws.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isRunning() {
        return renderer.isRunning();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The renderer keeps its own copy of the bounds, which its draw(Canvas) passes on.
        renderer.setBounds(bounds);
    }

    @Override
    public void setAlpha(int i) {
        renderer.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        renderer.setColorFilter(colorFilter);
    }

    @Override
    public void start() {
        renderer.start();
    }

    @Override
    public void stop() {
        renderer.stop();
    }
}
