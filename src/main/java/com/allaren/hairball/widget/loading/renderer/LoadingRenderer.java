/*
 * Base for loading animations. A linear 0-to-1 ValueAnimator repeats without end, feeds each
 * frame's value to the subclass's setProgress, and then asks the drawable callback to redraw.
 * RendererDrawable supplies the bounds and callback and calls start and stop; subclasses supply
 * reset, setProgress, setAlpha, setColorFilter and drawing.
 */
package com.allaren.hairball.widget.loading.renderer;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

import com.allaren.base.util.AppUtils;

public abstract class LoadingRenderer {

    protected final Rect bounds = new Rect();
    /**
     * Read again in start, so a subclass may change it in its own constructor, which runs after
     * setupAnimator.
     */
    protected long duration;
    /**
     * Must be set before the animator runs, since every frame calls it; RendererDrawable sets it
     * in its constructor.
     */
    private Drawable.Callback callback;
    /**
     * Both default to 56dp and become the drawable's intrinsic size.
     */
    protected float width, height;
    private ValueAnimator animator;
    private final ValueAnimator.AnimatorUpdateListener updateListener = animation -> {
        setProgress((float) animation.getAnimatedValue());
        invalidateCallback();
    };

    public LoadingRenderer(Context context) {
        initSize(context);

        setupAnimator();
    }

    private void initSize(Context context) {
        width = AppUtils.dpToPx(context, 56);
        height = AppUtils.dpToPx(context, 56);
        duration = 1333;
    }

    private void setupAnimator() {
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(updateListener);
    }

    protected abstract void reset();

    protected abstract void setProgress(float progress);

    protected abstract void setAlpha(int alpha);

    protected abstract void setColorFilter(ColorFilter colorFilter);

    protected void addAnimatorListener(Animator.AnimatorListener listener) {
        animator.addListener(listener);
    }

    /**
     * Delegates to the deprecated overload, which draws nothing unless a subclass overrides one of
     * the two.
     */
    protected void draw(Canvas canvas) {
        draw(canvas, bounds);
    }

    @Deprecated
    protected void draw(Canvas canvas, Rect bounds) {
    }

    void setBounds(Rect bounds) {
        this.bounds.set(bounds);
    }

    void setCallback(Drawable.Callback callback) {
        this.callback = callback;
    }

    void start() {
        // The update listener is removed before it is added, so it is registered once. Repeat
        // count and duration are restored because stop zeroes them.
        reset();
        animator.removeUpdateListener(updateListener);
        animator.addUpdateListener(updateListener);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(duration);
        animator.start();
    }

    void stop() {
        // The listener is removed first, so end() does not push a final value to setProgress. Zero
        // repeats and zero duration let end() finish at once, and listeners added through
        // addAnimatorListener still get the end event.
        animator.removeUpdateListener(updateListener);
        animator.setRepeatCount(0);
        animator.setDuration(0);
        animator.end();
    }

    boolean isRunning() {
        return animator.isRunning();
    }

    private void invalidateCallback() {
        // RendererDrawable's callback ignores this null argument and invalidates itself.
        callback.invalidateDrawable(null);
    }
}
