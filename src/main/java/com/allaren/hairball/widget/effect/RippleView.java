/*
 * Draws a filled inner disc surrounded by concentric rings that drift outward and fade with
 * radius, driven by an endlessly repeating ValueAnimator. onLayout derives maxRadius, ringGap and
 * innerRadius from the laid-out size. startAnimation refuses to run until these are nonzero and
 * the view is visible. Attach, layout and becoming visible start the animation; detach and hiding
 * stop it. Each animator tick rewrites the ring radii and invalidates, and onDraw moves the origin
 * to the center before drawRipples paints. onMeasure always yields a square capped at screen
 * width.
 */
package com.allaren.hairball.widget.effect;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.allaren.hairball.R;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;

public class RippleView
        extends View
{

    private float maxRadius;
    private float innerRadius;

    private Paint paint;

    private int baseColor;

    private ValueAnimator animator;

    /**
     * Current radius of each ring, one per ringGap step inside maxRadius; null while stopped, so
     * only the inner disc is drawn.
     */
    private int[] rings;

    /**
     * Largest animator value seen since the last start. It only grows, so during the first cycle
     * rings appear progressively before the full set is drawn.
     */
    private int animatedRadius;

    private int ringGap;//环间距
    private int color;

    public RippleView(Context context)
    {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initPaint();
    }

    private void initPaint()
    {
        color = getResources().getColor(R.color.theme_main_color);
        baseColor = 0xff826c9e;

        paint = new Paint();

        paint.setAntiAlias(true);
        paint.setDither(true);

        paint.setStyle(Paint.Style.FILL);

        paint.setTextAlign(Paint.Align.CENTER);

        paint.setTextSize(AppUtils.spToPx(getContext(), 13));
    }

    public void startAnimation()
    {
        // Prevents a second animator from being stacked on one already started or running.
        boolean canStart = animator == null || !(animator.isRunning() || animator.isStarted());

        if (canStart && getVisibility() == View.VISIBLE && maxRadius != 0 && ringGap != 0)
        {

            // For example, maxRadius 60 and ringGap 9 give 6 rings and an animated range of 0 to
            // 54.
            rings = new int[(int) (maxRadius / ringGap)];
            animatedRadius = 0;

            animator = ValueAnimator.ofInt(0, rings.length * ringGap);

            animator.setRepeatCount(ValueAnimator.INFINITE);

            animator.setDuration(4000);

            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.addUpdateListener(
                    (animation) ->
                    {
                        int value = (int) animation.getAnimatedValue();
                        for (int i = 0; i < rings.length; i++)
                        {

                            // Each ring sits at its slot plus a shared offset that wraps every
                            // gap. With gap 9 and value 20, the offset is 2, giving radii 2, 11,
                            // 20, 29, 38 and 47, so the rings slide outward and wrap continuously.
                            rings[i] = value % ringGap + ringGap * i;
                        }

                        if (value > animatedRadius)
                        {

                            animatedRadius = value;
                        }
                        invalidate();
                    });
            animator.start();

            setPressed(true);
        }
    }

    public void drawRipples(Canvas canvas, Paint paint)
    {
        if (rings != null)
        {
            for (int ring : rings)
            {
                //在内圈里的环不绘制
                if (ring < innerRadius - ringGap)
                {
                    continue;
                }

                //超出圈层不绘制
                if (ring > innerRadius + animatedRadius + ringGap)
                {
                    continue;
                }

                //根据圈的半径计算每个圈的alpha
                float alphaPercent = 1f - (ring + ringGap) / maxRadius / 1;

                // For example, maxRadius 60, gap 9 and ring 30 give 1 - 39/60 = 0.35. A ring
                // within one gap of the edge gets alpha at or below zero and is skipped.
                if (alphaPercent > 0f)
                {
                    this.paint.setColor(UiUtils.applyAlpha(color, alphaPercent));

                    canvas.drawCircle(0, 0, ring, this.paint);
                }
            }
        }

        // The inner disc is drawn last so it covers any ring portions inside innerRadius.
        this.paint.setColor(baseColor);
        canvas.drawCircle(0, 0, innerRadius, this.paint);
    }

    public void stopAnimation()
    {
        // Only a running animator is cancelled; clearing rings makes the next draw show just the
        // inner disc.
        if (animator != null && animator.isRunning())
        {
            animator.cancel();
            animator = null;

            rings = null;
        }
    }

    public float getMaxRadius()
    {
        return maxRadius;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (getVisibility() == View.VISIBLE)
        {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.save();

        // Moves the origin to the center so every circle can be drawn at (0, 0).
        canvas.translate(getWidth() / 2, getHeight() / 2);

        drawRipples(canvas, paint);

        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Half the smaller side after horizontal padding; for example, width 120, height 100 and
        // padding 10 on each side give 40.
        maxRadius = (Math.min(getWidth(), getHeight()) - getPaddingLeft() - getPaddingRight()) / 2;

        if (ringGap == 0)
        {
            ringGap = (int) AppUtils.dpToPx(getContext(), 4.5f);
        }

        // The inner disc takes a quarter of the maximum radius.
        innerRadius = maxRadius * 3f / 12f;

        // The window token check keeps layouts done before attachment from starting the animation.
        if (getVisibility() == View.VISIBLE && getWindowToken() != null)
        {
            startAnimation();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {

        int defaultSize = (int) AppUtils.dpToPx(getContext(), 40);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthModel = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightModel = MeasureSpec.getMode(heightMeasureSpec);

        // An exact size under 40dp is discarded, which makes the view fall back to the 40dp
        // default below.
        if (widthModel == MeasureSpec.EXACTLY && width < defaultSize)
        {

            width = 0;
        }

        if (heightModel == MeasureSpec.EXACTLY && height < defaultSize)
        {

            height = 0;
        }

        if (width == 0 || height == 0)
        {

            width = height = defaultSize;
        } else
        {

            // Both sides take the smaller value, keeping the view square so the circles fit.
            width = height = Math.min(width, height);
        }

        // The square side is also capped at screen width.
        width = height = Math.min(UiUtils.getScreenWidth(getContext()), width);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility may come from an ancestor; startAnimation still checks this view's own
        // visibility before running.
        if (visibility == View.VISIBLE)
        {
            startAnimation();
        } else
        {
            stopAnimation();
        }
    }
}
