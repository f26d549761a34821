/*
 * Draws a circular progress ring and a rounded "GIF" label centred in a square view. The progress
 * field encodes three states: -1 is reset (static dashed ring), 0 is waiting (the dashed ring
 * spins), and values above 0 draw a solid arc whose sweep grows with the value. updateProgress
 * picks the state and either sets the value at once or animates it. Starting either animator first
 * cancels any running ones through cancelAnimators. The attach, detach and visibility callbacks
 * stop the animators, or restart the spin when the view is waiting and can be seen.
 */
package com.allaren.hairball.widget.progress;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.CallSuper;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;

public class GifProgressView extends View {

    /**
     * Ring radius in pixels, set in onSizeChanged and used with the canvas origin moved to the
     * view centre.
     */
    private float radius;
    private float strokeWidth;

    /**
     * -1 means reset, 0 means waiting, and (0, 1] is the filled fraction of the ring.
     */
    private float progress = -1;
    /**
     * Fraction of a full turn, kept in [0, 1) by the spin listener and scaled by 360 in onDraw.
     */
    private float spinAngle;

    private float cornerRadius;
    private float textBaseline;

    private String label = "GIF";

    private Paint strokePaint;
    private Paint textPaint;

    private RectF arcBounds = new RectF();
    private RectF textBounds;

    private ValueAnimator progressAnimator;
    private ValueAnimator spinAnimator;

    private DashPathEffect dashEffect;

    public GifProgressView(Context context) {
        this(context, null);
    }

    public GifProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Dashes are 6dp on and 5dp off, and are used only for the ring drawn at progress <= 0.
        dashEffect = new DashPathEffect(
                new float[]{AppUtils.dpToPx(getContext(), 6.0F), AppUtils.dpToPx(getContext(), 5.0F)},
                0);
        strokeWidth = AppUtils.dpToPx(getContext(), 2.0F);
        cornerRadius = AppUtils.dpToPx(getContext(), 2.0F);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setTextSize(AppUtils.spToPx(10.0F));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);

        Typeface typeface = UiUtils.getDefaultTypeface(getContext());
        if (typeface != null && !typeface.equals(textPaint.getTypeface())) {
            textPaint.setTypeface(typeface);
        }

        final Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        final float h = fontMetrics.bottom - fontMetrics.top;
        final float w = textPaint.measureText(label) / 2 + AppUtils.dpToPx(getContext(), 1.0F);
        // The label box is centred on the origin, and its half-width is half the text width plus
        // 1dp of padding.
        textBounds = new RectF(-w, -h / 2.0f, w, h / 2.0f);
        // Offset from the centre line to the baseline that centres the text vertically. With
        // ascent -10 and descent 3 this gives 13 / 2 - 3 = 3.5.
        textBaseline = (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent;
    }

    private void animateProgressTo(float value) {
        cancelAnimators();

        // Starting from 0 rather than -1 lets the arc grow from empty instead of animating through
        // negative values.
        if (progress == -1) {
            progress = 0;
        }

        progressAnimator = ObjectAnimator.ofFloat(progress, value);
        progressAnimator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            postInvalidateOnAnimation();
        });

        final float delta = Math.abs(value - progress);
        // A full 0-to-1 change takes 2000 ms, so going from 0.2 to 0.5 takes 600 ms. The delta is
        // taken after the -1 to 0 adjustment.
        int duration = (int) ((delta / 1) * 2000);

        progressAnimator.setDuration(duration);
        progressAnimator.start();
    }

    private void drawRing(Canvas canvas) {
        // Both the reset (-1) and waiting (0) states draw a thinner dashed ring, at two thirds of
        // the stroke width.
        if (progress <= 0) {
            strokePaint.setStrokeWidth(strokeWidth * 2 / 3);
            strokePaint.setColor(0x99ffffff);
            strokePaint.setPathEffect(dashEffect);
            canvas.drawCircle(0, 0, radius, strokePaint);
        } else {
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setPathEffect(null);
            strokePaint.setColor(0x260E0E0E);
            canvas.drawCircle(0, 0, radius, strokePaint);

            strokePaint.setColor(0xCEFFFFFF);
            // The sweep starts at the top and covers 15 + 345 * progress degrees, so any positive
            // progress shows at least 15 degrees. At 0.5 the sweep is 187.5 degrees.
            canvas.drawArc(arcBounds, -90, 15 + 345 * progress, false, strokePaint);
        }
    }

    private void startSpin() {
        cancelAnimators();
        // Animates one turn starting from the current angle, so a restarted spin continues from
        // where it stopped.
        spinAnimator = ValueAnimator.ofFloat(spinAngle, spinAngle + 1);
        spinAnimator.addUpdateListener(animation -> {
            spinAngle = (float) animation.getAnimatedValue();
            spinAngle %= 1;
            postInvalidateOnAnimation();
        });
        spinAnimator.setDuration(4000);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setRepeatMode(ValueAnimator.RESTART);
        spinAnimator.setInterpolator(UiUtils.linearInterpolator);
        spinAnimator.start();
    }

    private void drawLabel(Canvas canvas) {
        textPaint.setColor(0x230E0E0E);
        canvas.drawRoundRect(textBounds, cornerRadius, cornerRadius, textPaint);
        textPaint.setColor(0xFFFFFFFF);
        canvas.drawText(label, 0, textBaseline, textPaint);
    }

    private void cancelAnimators() {
        cancelProgressAnimator();
        cancelSpinAnimator();
    }

    private void cancelProgressAnimator() {
        // Only a running animator is cancelled and cleared. A finished one stays in the field
        // until a later start replaces it.
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
            progressAnimator.removeAllUpdateListeners();
            progressAnimator = null;
        }
    }

    private void cancelSpinAnimator() {
        if (spinAnimator != null && spinAnimator.isRunning()) {
            spinAnimator.cancel();
            spinAnimator.removeAllUpdateListeners();
            spinAnimator = null;
        }
    }

    public void reset() {
        // Does nothing when the view is already reset. Otherwise it makes the view clickable again
        // and redraws the static dashed ring.
        if (progress != -1) {
            setClickable(true);
            progress = -1;
            cancelAnimators();
            invalidate();
        }
    }

    /**
     * 更新进度
     *
     * @param value   0 - 1 小于0 为重置状态
     * @param animate 是否动画展示变化
     */
    @CallSuper
    public void updateProgress(@FloatRange(from = 0, to = 1) float value, boolean animate) {
        if (progress == value) {
            return;
        }
        // Negative values enter the reset state and stop any running animators.
        if (value < 0) {
            cancelAnimators();
            setClickable(true);
            progress = value;
            invalidate();
        } else if (value == 0) {
            progress = value;
            startSpin();
            setClickable(false);
        } else {
            if (value > 0 && isClickable()) {
                setClickable(false);
            }

            // The value is applied at once when the view is detached, not visible, not asked to
            // animate, or the change is within 0.05. For example, 0.40 to 0.44 jumps straight
            // there.
            if (getWindowToken() == null || getVisibility() != VISIBLE || !animate || (Math.abs(value - progress) <= 0.05)) {
                cancelAnimators();
                progress = value;
                invalidate();
            } else {
                animateProgressTo(value);
            }
        }
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching cancels the spin, so a view that is still waiting starts spinning again when
        // reattached.
        if (progress == 0) {
            startSpin();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (progressAnimator != null && progressAnimator.isRunning()) {
            // end() rather than cancel() moves progress to the animation's target before the
            // animator is dropped.
            progressAnimator.end();
            progressAnimator.removeAllUpdateListeners();
            progressAnimator = null;
        }
        cancelSpinAnimator();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int sc = canvas.save();
        // Moves the origin to the view centre, so the ring and the label are both drawn around (0,
        // 0).
        canvas.translate(getWidth() / 2, getHeight() / 2);
        if (progress == 0) {
            int spinSaveCount = canvas.save();
            // Only the waiting state rotates the ring; the label is drawn afterwards and stays
            // upright.
            canvas.rotate(360 * spinAngle, 0, 0);
            drawRing(canvas);
            canvas.restoreToCount(spinSaveCount);
        } else {
            drawRing(canvas);
        }
        drawLabel(canvas);

        canvas.restoreToCount(sc);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) AppUtils.dpToPx(getContext(), 10.0F);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // An AT_MOST dimension falls back to 10dp. The larger of the two dimensions becomes both
        // sides, capped at the screen width outside edit mode.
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
        // Subtracting a full stroke width keeps the stroke inside the view. With w = h = 100, no
        // padding and a 4px stroke, the radius is 48 and the stroke's outer edge reaches 50.
        radius = (Math.min(w, h) - getPaddingLeft() - getPaddingRight() - strokeWidth) / 2;
        arcBounds.set(-radius, -radius, radius, radius);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != View.VISIBLE) {
            if (progressAnimator != null && progressAnimator.isRunning()) {
                progressAnimator.end();
                progressAnimator.removeAllUpdateListeners();
                progressAnimator = null;
            }
            cancelSpinAnimator();
        } else if (progress == 0 && getVisibility() == View.VISIBLE && getWindowToken() != null) {
            startSpin();
        }
    }

    @CallSuper
    public void setProgress(@FloatRange(from = 0, to = 1) float progress) {
        updateProgress(progress, false);
    }
}
