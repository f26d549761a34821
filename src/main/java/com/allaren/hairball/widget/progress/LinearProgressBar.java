/*
 * A horizontal ProgressBar driven by PublishListener callbacks. onStart shows the bar and starts a
 * glow that sweeps across the filled part. setProgress only moves the bar forward while started
 * and not stopped, and animates jumps of more than 20 points. onSucceeded and onFailed reset the
 * progress, mark the bar stopped, fill it green or red, and pulse its alpha before hiding it. The
 * started, stopped and glowing flags decide what onDraw and the animator listeners do.
 */
package com.allaren.hairball.widget.progress;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.status.PublishListener;

public class LinearProgressBar extends ProgressBar implements PublishListener {

    private static final String className = LinearProgressBar.class.getName();

    private int barWidth;
    private int barHeight;

    private boolean glowing;
    private boolean stopped;
    private boolean started;
    private boolean success;

    private int cornerRadius;
    /**
     * Width of the filled part in pixels, updated alongside every progress change so the glow
     * never passes it.
     */
    private int filledWidth;
    /**
     * Right edge of the glow oval in pixels.
     */
    private int glowX;

    private Paint glowPaint;
    private Paint successPaint = new Paint();
    private Paint errorPaint = new Paint();

    private ValueAnimator progressAnimator;
    private ValueAnimator glowAnimator;

    private AlphaAnimation pulseAnimation;
    AlphaAnimation fadeAnimation;

    private int pulseDuration = 400;
    private int pulseRepeat = 4;

    RectF glowBounds = new RectF();
    RectF barBounds = new RectF();


    public LinearProgressBar(Context context) {
        super(context);
        initPaints();
    }

    public LinearProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public LinearProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void animateProgress(int oldProgress, int newProgress) {
        cancelAnimations();
        // The listener applies only values above the current progress, so the animation never
        // moves the bar backwards. Going from 10 to 60 takes 50 / 100 * 2000 = 1000 ms.
        progressAnimator = ObjectAnimator.ofInt(oldProgress, newProgress);
        progressAnimator.addUpdateListener(animation -> {
            int progress = (int) animation.getAnimatedValue();
            if (progress > getProgress()) {
                // Calling the superclass skips this class's setProgress, which would cancel this
                // very animation.
                LinearProgressBar.super.setProgress(progress);
                filledWidth = progress * barWidth / 100;
            }
        });
        final int dur = (int) (Math.abs(newProgress - oldProgress) / 100.0f * 2000.0f);
        progressAnimator.setDuration(dur);
        progressAnimator.start();
    }

    private void fadeOut(boolean success) {
        // The alpha goes from 1 to 0.3 and back. With the defaults, four repeats give five runs of
        // 400 ms, so the bar hides after 2000 ms.
        pulseAnimation = new AlphaAnimation(1.0f, 0.3f);
        pulseAnimation.setDuration(pulseDuration);
        pulseAnimation.setRepeatMode(Animation.REVERSE);
        pulseAnimation.setRepeatCount(pulseRepeat);
        pulseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding the bar triggers onVisibilityChanged, which resets the progress and
                // clears the pulse.
                setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        startAnimation(pulseAnimation);
    }

    private void cancelAnimations() {
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
            fadeAnimation = null;
        }
    }

    /**
     * Chainable setters. Their values take effect the next time fadeOut builds a pulse.
     */
    public LinearProgressBar setPulseDuration(int duration) {
        pulseDuration = duration;
        return this;
    }

    public LinearProgressBar setPulseRepeat(int repeatCount) {
        pulseRepeat = repeatCount;
        return this;
    }

    @Override
    public void onFailed() {
        resetProgress();
        stopped = true;
        success = false;
        postInvalidate();
        fadeOut(success);
    }

    @Override
    public void onSucceeded() {
        resetProgress();
        stopped = true;
        success = true;
        postInvalidate();
        fadeOut(success);
    }

    @Override
    public void onStart() {
        stopped = false;
        glowing = false;
        started = true;
        setVisibility(View.VISIBLE);
        // Both result colours use alpha 170 so the bar underneath stays partly visible.
        successPaint.setARGB(170, 35, 158, 90);
        errorPaint.setARGB(170, 158, 35, 35);
        startGlow();
    }

    void initPaints() {
        glowPaint = new Paint();
        glowPaint.setARGB(80, 255, 255, 255);
        glowPaint.setStyle(Paint.Style.FILL);
        cornerRadius = (int) AppUtils.dpToPx(10.0F);
    }

    void startGlow() {
        if (glowAnimator != null) {
            glowAnimator.removeAllUpdateListeners();
            glowAnimator.cancel();
            glowAnimator = null;
        }
        // Clears any pulse left from the previous run, so its end callback cannot hide the bar
        // that is starting again.
        clearPulse();
        cancelAnimations();
        // Only the animated fraction is used, scaled to the current filled width. With filledWidth
        // 300 and fraction 0.5, glowX is 150.
        glowAnimator = ValueAnimator.ofInt(barWidth);
        glowAnimator.addUpdateListener(animation -> {
            if (glowing && !stopped) {
                glowX = (int) (filledWidth * animation.getAnimatedFraction());
                invalidate();
            }
        });
        glowAnimator.setDuration(1000);
        glowAnimator.setRepeatCount(ValueAnimator.INFINITE);
        glowAnimator.setInterpolator(new AccelerateInterpolator());
        glowAnimator.start();
        glowing = true;
    }

    public void resetProgress() {
        cancelAnimations();
        super.setProgress(0);
        // The glow state is cleared only when a glow animator exists and has started.
        if (glowAnimator != null && (glowAnimator.isStarted() || glowAnimator.isRunning())) {
            glowAnimator.removeAllUpdateListeners();
            glowAnimator.cancel();
            glowAnimator = null;
            glowX = 0;
            glowing = false;
            stopped = true;
        }
    }

    public void clearPulse() {
        if (pulseAnimation != null) {
            // The listener is detached first so the end callback, which hides the bar, cannot fire
            // when this cancellation stops the pulse.
            pulseAnimation.setAnimationListener(null);
        }
        clearAnimation();
        if (pulseAnimation != null) {
            pulseAnimation.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (glowAnimator != null && (glowAnimator.isStarted() || glowAnimator.isRunning())) {
            glowAnimator.removeAllUpdateListeners();
            glowAnimator.cancel();
            glowAnimator = null;
        }
        cancelAnimations();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // After a result, the whole bar is filled with the result colour using 2px corners.
        if (stopped) {
            barBounds.set(0, 0, barWidth, barHeight);
            if (success) {
                canvas.drawRoundRect(barBounds, 2, 2, successPaint);
            } else {
                canvas.drawRoundRect(barBounds, 2, 2, errorPaint);
            }
        } else if (glowAnimator != null && glowing) {
            // The glow is a 20px-wide oval ending at glowX, inset 1px at the top and bottom.
            glowBounds.set(glowX - 20, 1, glowX, barHeight - 1);
            canvas.drawOval(glowBounds, glowPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        barWidth = w;
        barHeight = h;
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != View.VISIBLE) {
            resetProgress();
            clearPulse();

            if (progressAnimator != null && progressAnimator.isRunning()) {
                progressAnimator.end();
            }
        }
    }

    @MainThread
    @Override
    public void setProgress(int progress) {
        // Before onStart, or after a result, any value is forced to 0.
        if (stopped || !started) {
            super.setProgress(0);
        } else {
            int oldProgress = getProgress();

            if (progress > 100) {
                progress = 100;
            }

            cancelAnimations();
            // Rises of more than 20 are animated, for example 10 to 40. Smaller rises are set
            // directly, and equal or lower values are ignored.
            if (progress - oldProgress > 20) {
                animateProgress(oldProgress, progress);
            } else if (progress > oldProgress) {
                super.setProgress(progress);
                // Integer arithmetic rounds down: with a 300px bar at 33, the filled width is 99.
                filledWidth = barWidth * progress / 100;
            }
        }
    }
}
