/*
 * Draws progress as a moon. A faint dark disc is drawn first, then a white disc in an offscreen
 * layer, and a second disc erases part of the white one. The erasing disc moves right as progress
 * rises, so more of the moon shows. updateProgress clamps negative values to 0, sets or animates
 * the progress, and reports the target to an optional ProgressListener as an integer percent. The
 * view is measured as a square.
 */
package com.allaren.hairball.widget.progress;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.CallSuper;
import android.support.annotation.FloatRange;
import android.util.AttributeSet;
import android.view.View;

import com.allaren.hairball.network.listener.ProgressListener;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;

public class MoonProgressBar extends View {

    /**
     * DST_OUT erases existing pixels wherever the source is drawn, so the black colour only
     * provides full alpha.
     */
    private static final PorterDuffXfermode clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

    /**
     * Set to a fifth of the width in onSizeChanged.
     */
    private int offset;

    private float progress = 0f;

    private ProgressListener listener;

    private ValueAnimator progressAnimator;

    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MoonProgressBar(Context context) {
        this(context, null);
    }

    public MoonProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoonProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * 取消动画
     */
    private void cancelAnimation() {
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
    }

    private void animateTo(float value) {
        cancelAnimation();
        progressAnimator = ObjectAnimator.ofFloat(progress, value);
        progressAnimator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            postInvalidateOnAnimation();
        });
        // A full 0-to-1 change takes 2000 ms, so going from 0.1 to 0.6 takes 1000 ms.
        final float delta = Math.abs(value - progress);
        int duration = (int) ((delta / 1) * 2000);
        progressAnimator.setDuration(duration);
        progressAnimator.start();
    }

    private void drawBackground(Canvas canvas) {
        paint.setXfermode(null);
        paint.setColor(0x22000000);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, paint);
    }

    /**
     * 更新进度
     *
     * @param value   值
     * @param animate 是否动画展示变化
     */
    @CallSuper
    public void updateProgress(@FloatRange(from = 0, to = 1) float value, boolean animate) {
        if (progress == value) {
            return;
        }
        // The clamp comes after the equality check, so a negative value while progress is already
        // 0 still reaches the listener as 0.
        if (value < 0) {
            value = 0;
        }
        cancelAnimation();
        // The value is applied at once when detached, not asked to animate, or when the change is
        // within 0.05.
        if (getWindowToken() == null || !animate || (Math.abs(value - progress) <= 0.05)) {
            progress = value;
            invalidate();
        } else {
            animateTo(value);
        }
        if (listener != null) {
            // The listener gets the target, truncated to a percent, even while the animation is
            // still running. For example, 0.337 is reported as 33.
            listener.onProgress((int) (value * 100));
        }
    }

    protected void drawMoon(Canvas canvas) {
        paint.setXfermode(null);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, paint);

        paint.setXfermode(clearXfermode);
        paint.setColor(Color.BLACK);
        // With width 100 the offset is 20. At progress 0 the eraser spans 20..120 and leaves a
        // 20px crescent. At 0.5 it spans 60..160. At 1 it spans 100..200 and the whole disc shows.
        canvas.drawCircle(getWidth() / 2 + offset + (getWidth() - offset) * progress, getHeight() / 2, getWidth() / 2, paint);
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (progressAnimator != null && progressAnimator.isRunning()) {
            // end() moves progress to the animation's target rather than leaving it partway.
            progressAnimator.end();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        // The offscreen layer limits the DST_OUT erase to the white disc, so the background disc
        // and the pixels behind the view stay intact.
        int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);

        drawMoon(canvas);

        canvas.restoreToCount(sc);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) AppUtils.dpToPx(getContext(), 10.0F);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // An AT_MOST dimension falls back to 10dp. The larger dimension is used for both sides,
        // capped at the screen width outside edit mode.
        int width = Math.max(widthMode == MeasureSpec.AT_MOST ? defaultSize : widthSize,
                heightMode == MeasureSpec.AT_MOST ? defaultSize : heightSize);

        if (!isInEditMode()) {
            width = Math.min(UiUtils.getScreenWidth(getContext()), width);
        }

        setMeasuredDimension(width, width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        offset = w / 5;
    }

    @CallSuper
    public void setProgress(float progress) {
        updateProgress(progress, false);
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }
}
