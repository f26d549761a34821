/*
 * Draws a square progress indicator: a ring around a small rounded label reading "GIF", all
 * centred in the view. The progress field chooses the look. A negative value draws a faint dashed
 * ring and leaves the view clickable. Exactly zero draws that dashed ring spinning, driven by the
 * rotation animator. A value above zero draws a solid background ring with a white arc sized to
 * the value. setProgressAnimated handles every change, either jumping to the value or easing
 * toward it, while the attach, detach and visibility callbacks stop or restart the two animators.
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

import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.UiUtils;

public class GifLoadingView extends View
{
    /**
     * Time for a sweep across the whole 0 to 1 range; animateProgressTo scales it by the distance
     * actually travelled.
     */
    private static final int PROGRESS_DURATION = 2000;
    /**
     * Marks the failed or idle state; reset() returns to it, and animateProgressTo starts from 0
     * instead of it.
     */
    private static final float PROGRESS_INDETERMINATE = -1.0F;

    private String text = "GIF";
    private Paint ringPaint;
    private Paint textPaint;

    private float strokeWidth;
    private DashPathEffect dashEffect;

    private float cornerRadius;
    private RectF textRect;
    /**
     * Offset from the vertical centre to the text baseline, so the text sits centred on the origin
     * once onDraw has moved the origin to the view centre.
     */
    private float textBaseline;

    private float radius;
    /**
     * Bounds of the progress arc, centred on the origin; onSizeChanged keeps it at plus or minus
     * radius.
     */
    private RectF arcRect = new RectF();

    private float progress = PROGRESS_INDETERMINATE;
    private ValueAnimator progressAnimator;

    /**
     * Spin phase as a fraction of a turn, kept in [0, 1); onDraw multiplies it by 360 degrees.
     */
    private float rotation;
    private ValueAnimator rotateAnimator;

    public GifLoadingView(Context context)
    {
        this(context, null);
    }

    public GifLoadingView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public GifLoadingView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Dash pattern of 6dp drawn and 5dp gap, used for the ring whenever progress is not above
        // zero; the pixel values are truncated to whole numbers.
        float[] intervals = new float[]{(int) AppUtils.dpToPx(getContext(), 6), (int) AppUtils.dpToPx(getContext(), 5)};
        dashEffect = new DashPathEffect(intervals, 0);

        strokeWidth = (int) AppUtils.dpToPx(getContext(), 2);
        cornerRadius = (int) AppUtils.dpToPx(getContext(), 2);

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setDither(true);
        ringPaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setTextSize((int) AppUtils.spToPx(10));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Typeface typeface = UiUtils.getTypeface(getContext());
        if (typeface != null && !typeface.equals(textPaint.getTypeface()))
        {
            textPaint.setTypeface(typeface);
        }

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float textHeight = fontMetrics.bottom - fontMetrics.top;
        float textWidth = textPaint.measureText(text);
        // The label box is built around the origin, as wide as the text plus 1dp on each side and
        // as tall as the font's top-to-bottom extent, so drawLabel needs no offsets.
        float left = (0 - textWidth / 2) - (int) AppUtils.dpToPx(getContext(), 1);
        float right = (0 + textWidth / 2) + (int) AppUtils.dpToPx(getContext(), 1);
        float top = (0 - textHeight / 2);
        float bottom = (0 + textHeight / 2);
        textRect = new RectF(left, top, right, bottom);
        // 文字垂直居中的基线
        textBaseline = (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent;
    }

    /**
     * @param progress -1：加载失败，0-1 ：已加载的进度，需要带动画效果，可调用{@link
     * #setProgressAnimated(float, boolean)}方法实现
     */
    @CallSuper
    public void setProgress(@FloatRange(from = 0.0, to = 1.0) float progress)
    {
        // Always the non-animated path, so the value is applied at once.
        setProgressAnimated(progress, false);
    }

    public float getProgress()
    {
        return progress;
    }

    /**
     * 重置
     */
    public void reset()
    {
        // Does nothing when already in the sentinel state; otherwise it leaves the view clickable
        // and stopped, like the negative branch of setProgressAnimated.
        if (progress != PROGRESS_INDETERMINATE)
        {
            setClickable(true);
            progress = PROGRESS_INDETERMINATE;
            stopAnimators();
            invalidate();
        }
    }

    /**
     * 更新进度
     *
     * @param progress -1：加载失败，0-1 ：已加载的进度
     * @param animated 是否需要动画效果
     */
    @CallSuper
    public void setProgressAnimated(@FloatRange(from = 0.0, to = 1.0) float progress, boolean animated)
    {
        // An equal value returns early, so passing 0 while already spinning does not restart the
        // rotation.
        if (this.progress == progress)
        {
            return;
        }

        // Any negative value, not only -1, takes this branch and is stored as given.
        if (progress < 0)
        {
            // 加载失败时，能点击
            setClickable(true);
            stopAnimators();
            this.progress = progress;
            invalidate();
        }
        else if (progress == 0)
        {
            // 正在连接中
            this.progress = progress;
            // startRotation first stops any progress animation, then spins onward from the current
            // rotation phase.
            startRotation();
            setClickable(false);
        }
        else
        {
            if (progress > 0 && isClickable())
            {
                // 已经连上，不能再点击
                setClickable(false);
            }

            // Animation runs only when the view is attached (has a window token), visible, asked
            // to animate, and the jump exceeds 0.05; for example, 0.30 to 0.33 with animated true
            // is still applied directly.
            if (getWindowToken() != null && getVisibility() == View.VISIBLE
                    && animated && Math.abs(progress - this.progress) > 0.05)
            {
                // 只有界面显示时，才可以执行进度的动画效果
                animateProgressTo(progress);
            }
            else
            {
                // Stopping here also ends the spin that progress 0 started, and onDraw stops
                // rotating once progress is no longer exactly 0.
                stopAnimators();
                this.progress = progress;
                invalidate();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Under AT_MOST a dimension falls back to 10dp; otherwise the spec size is used, which may
        // be 0 under UNSPECIFIED.
        int defWidth = (int) AppUtils.dpToPx(getContext(), 10);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int desiredWidth = (widthMode == MeasureSpec.AT_MOST) ? defWidth : measuredWidth;
        int desiredHeight = (heightMode == MeasureSpec.AT_MOST) ? defWidth : measuredHeight;

        // 保证是宽高相等的正方形
        int desireSize = Math.max(desiredWidth, desiredHeight);

        // For example, width EXACTLY 48dp with height AT_MOST gives max(48dp, 10dp), a 48dp
        // square; the screen-width cap is skipped in the layout editor.
        if (!isInEditMode())
        {
            // 设置最大Size
            desireSize = Math.min(UiUtils.getScreenWidth(getContext()), desireSize);
        }

        setMeasuredDimension(desireSize, desireSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // 计算圆环半径
        radius = (Math.min(w, h) - getPaddingLeft() - getPaddingRight() - strokeWidth) / 2;
        // The radius above subtracts horizontal padding only, plus one stroke width in total, so
        // the stroke stays inside the smaller side; for example, w = h = 100 with no padding and a
        // stroke of 4 gives a radius of 48.
        arcRect.set(-radius, -radius, radius, radius);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // All drawing uses a coordinate system whose origin is the view centre; saving first lets
        // the translate be undone at the end.
        int saveCount = canvas.save();
        // 坐标系位移至中心点
        canvas.translate(getWidth() / 2, getHeight() / 2);
        // Only the connecting state, exactly 0, rotates the ring; the label is drawn after the
        // rotation is restored, so it never spins.
        if (progress == 0)
        {
            int spinSaveCount = canvas.save();
            // 以圆心旋转
            canvas.rotate(360 * rotation, 0, 0);
            drawRing(canvas);
            canvas.restoreToCount(spinSaveCount);
        }
        else
        {
            drawRing(canvas);
        }

        drawLabel(canvas);

        canvas.restoreToCount(saveCount);
    }

    private void drawRing(Canvas canvas)
    {
        // The failed and connecting states share one thin dashed ring at two-thirds stroke width.
        // The paint is shared, so the other branch must clear the path effect.
        if (progress <= 0)
        {
            ringPaint.setStrokeWidth(2f * strokeWidth / 3);
            ringPaint.setColor(0x99FFFFFF);
            ringPaint.setPathEffect(dashEffect);
            canvas.drawCircle(0, 0, radius, ringPaint);
        }
        else
        {
            // 画圆环背景
            ringPaint.setStrokeWidth(strokeWidth);
            ringPaint.setPathEffect(null);
            ringPaint.setColor(0x260E0E0E);
            canvas.drawCircle(0, 0, radius, ringPaint);

            // 画当前进度
            ringPaint.setColor(0xCEFFFFFF);
            // The sweep starts at 12 o'clock and has a 15-degree minimum, so a tiny progress still
            // shows. For example, 0.5 gives 345 × 0.5 + 15 = 187.5 degrees, and 1.0 gives a full
            // 360.
            canvas.drawArc(arcRect, -90, (360 - 15) * progress + 15, false, ringPaint);
        }
    }

    private void drawLabel(Canvas canvas)
    {
        // One paint draws a faint rounded backing box and then the white text, so the colour is
        // set before each.
        textPaint.setColor(0x230E0E0E);
        canvas.drawRoundRect(textRect, cornerRadius, cornerRadius, textPaint);
        textPaint.setColor(0xFFFFFFFF);
        canvas.drawText(text, 0, textBaseline, textPaint);
    }

    /**
     * 进度改变动画
     *
     * @param progress 目标进度值
     */
    private void animateProgressTo(float progress)
    {
        stopAnimators();

        // Starting from -1 would spend part of the animation showing the dashed-ring look, so the
        // start is moved to 0.
        if (this.progress == PROGRESS_INDETERMINATE)
        {
            this.progress = 0;
        }

        progressAnimator = ObjectAnimator.ofFloat(this.progress, progress);
        progressAnimator.addUpdateListener(valueAnimator ->
        {
            this.progress = (float) valueAnimator.getAnimatedValue();
            postInvalidateOnAnimation();
        });
        // Duration is proportional to the distance; for example, 0.2 to 0.7 lasts 0.5 × 2000 =
        // 1000 ms.
        progressAnimator.setDuration((long) (Math.abs(progress - this.progress) / 1 * PROGRESS_DURATION));
        progressAnimator.start();
    }

    private void startRotation()
    {
        stopAnimators();

        // Runs from the current phase to one turn further, so a restarted spin carries on from
        // where it stopped; the modulo keeps rotation in [0, 1). Each turn takes 4000 ms at
        // constant speed and repeats without end.
        rotateAnimator = ValueAnimator.ofFloat(rotation, rotation + 1);
        rotateAnimator.addUpdateListener(valueAnimator ->
        {
            rotation = (float) valueAnimator.getAnimatedValue() % 1;
            postInvalidateOnAnimation();
        });
        rotateAnimator.setDuration(4000);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setInterpolator(UiUtils.linearInterpolator);
        rotateAnimator.start();
    }

    private void stopAnimators()
    {
        stopProgressAnimator();
        stopRotateAnimator();
    }

    private void stopProgressAnimator()
    {
        // Cancelling leaves progress at whatever value the last update wrote.
        if (progressAnimator != null && progressAnimator.isRunning())
        {
            progressAnimator.cancel();
            progressAnimator.removeAllUpdateListeners();
            progressAnimator = null;
        }
    }

    private void stopRotateAnimator()
    {
        if (rotateAnimator != null && rotateAnimator.isRunning())
        {
            rotateAnimator.cancel();
            rotateAnimator.removeAllUpdateListeners();
            rotateAnimator = null;
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // 重新启动之前转动的动画
        if (progress == 0)
        {
            // Detaching stopped the spin; progress is still 0, so the spin is started again.
            startRotation();
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);

        // When the view is hidden, the progress animation is ended rather than cancelled, which
        // delivers a final update at the target, so progress is not left part-way.
        if (visibility != View.VISIBLE)
        {
            if (progressAnimator != null && progressAnimator.isRunning())
            {
                progressAnimator.end();
                progressAnimator.removeAllUpdateListeners();
                progressAnimator = null;
            }
            stopRotateAnimator();
        }
        else if (progress == 0 && getVisibility() == View.VISIBLE && getWindowToken() != null)
        {
            // This callback also fires when an ancestor changes, so the view's own visibility and
            // its attachment are checked before spinning again.
            startRotation();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Same as when hidden: progress lands on its target and both animators are released.
        if (progressAnimator != null && progressAnimator.isRunning())
        {
            progressAnimator.end();
            progressAnimator.removeAllUpdateListeners();
            progressAnimator = null;
        }
        stopRotateAnimator();
    }
}
