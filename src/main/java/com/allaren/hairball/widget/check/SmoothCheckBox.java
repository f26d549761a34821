/*
 * Draws an animated circular check box made of a coloured disc, an inner circle of circleColor
 * that shrinks to reveal the fill when checked, and a two-stroke tick. Attributes are read once at
 * construction, and onLayout derives the stroke width, centre and tick vertices from the measured
 * size. Animators change the shared scale, progress and currentColor fields and request redraws.
 * Once animationDone is set, the tick grows a step per frame through drawnLength. setChecked jumps
 * straight to the end state on a posted runnable, while setCheckedAnimated and clicks animate.
 */
package com.allaren.hairball.widget.check;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Checkable;

import com.allaren.hairball.R;
import com.allaren.hairball.utils.AppUtils;

public class SmoothCheckBox extends View implements Checkable {

    private static final int DEFAULT_CHECKED_COLOR = Color.parseColor("#4245e7");
    private static final int DEFAULT_UNCHECKED_COLOR = Color.parseColor("#dadbda");
    protected Paint strokePaint;
    protected Paint backgroundPaint;
    protected Paint circlePaint;
    protected Path checkPath;

    protected Point center;
    protected Point[] points;

    /**
     * Multiplier on the outer disc radius; both animators run it 1 → 0.8 → 1 to make a pulse.
     */
    protected float scale = 1;
    /**
     * Fraction of the inner circle's full radius: 1 covers the centre (the unchecked look), and 0
     * hides it so the whole disc shows currentColor.
     */
    protected float progress = 1;

    /**
     * Pixel lengths of the tick's two legs, set in onLayout. drawnLength is how much of the tick
     * has been drawn so far, from 0 up to their sum.
     */
    protected float firstLength;
    protected float secondLength;
    protected float drawnLength;

    protected int circleColor;
    protected int checkedColor;
    protected int uncheckedColor;
    protected int currentColor;
    protected int borderWidth;
    protected int duration;

    protected int viewWidth;

    private boolean checked;
    /**
     * Tick drawing is held back until this is true.
     */
    private boolean animationDone;

    public SmoothCheckBox(Context context) {
        this(context, null);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    /**
     * Uses the exact size when one is given; otherwise it takes the smaller of a 25 dp default and
     * the offered size.
     */
    private int measureSize(int measureSpec) {
        int result;
        int defaultValue = (int) AppUtils.dpToPx(getContext(), 25);
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
                result = Math.min(defaultValue, specSize);
                break;
            default:
                result = 0;
        }
        return result;
    }

    /**
     * Mixes each RGB channel linearly, where ratio 0 gives color1 and 1 gives color2, and forces
     * full opacity. For example, red channels 200 and 40 at ratio 0.25 give 200·0.75 + 40·0.25 =
     * 160.
     */
    private static int blendColor(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * inverseRatio) + (Color.red(color2) * ratio);
        float g = (Color.green(color1) * inverseRatio) + (Color.green(color2) * ratio);
        float b = (Color.blue(color1) * inverseRatio) + (Color.blue(color2) * ratio);
        return Color.argb(255, (int) r, (int) g, (int) b);
    }

    private void initAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.SmoothCheckBox);
        // indices into the SmoothCheckBox styleable
        int color = ta.getColor(R.styleable.SmoothCheckBox_scb_tickColor, Color.WHITE);
        duration = ta.getInt(R.styleable.SmoothCheckBox_scb_duration, 300);
        // The unchecked colour is also the starting fill, and it is copied into uncheckedColor
        // below so that blends keep the original to return to.
        currentColor = ta.getColor(R.styleable.SmoothCheckBox_scb_uncheckedColor, DEFAULT_UNCHECKED_COLOR);
        checkedColor = ta.getColor(R.styleable.SmoothCheckBox_scb_checkedColor, DEFAULT_CHECKED_COLOR);
        circleColor = ta.getColor(R.styleable.SmoothCheckBox_scb_circleColor, Color.WHITE);
        borderWidth = ta.getDimensionPixelSize(R.styleable.SmoothCheckBox_scb_strokeWidth, 0);
        ta.recycle();

        uncheckedColor = currentColor;

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setColor(color);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(currentColor);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(checkedColor);

        checkPath = new Path();
        center = new Point();
        points = new Point[3];
        points[0] = new Point();
        points[1] = new Point();
        points[2] = new Point();

        // Clicks go through toggle, so they always animate.
        setOnClickListener(view -> toggle());
    }

    /**
     * Jumps to the finished look for the current state. Checked hides the inner circle and marks
     * the whole tick as drawn; unchecked restores the inner circle and empties the tick.
     */
    private void resetState() {
        animationDone = true;
        scale = 1;
        progress = isChecked() ? 0 : 1;
        currentColor = isChecked() ? checkedColor : uncheckedColor;
        drawnLength = isChecked() ? firstLength + secondLength : 0;
    }

    private void startCheckAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
        // The integer division happens first, so a 300 ms duration gives 2·100 = 200 ms for the
        // fill, shorter than the 300 ms pulse.
        animator.setDuration(2 * (duration / 3));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(valueAnimator -> {
            progress = (float) valueAnimator.getAnimatedValue();
            // As progress falls from 1 to 0, the colour moves from uncheckedColor to checkedColor.
            currentColor = blendColor(uncheckedColor, checkedColor, 1 - progress);
            postInvalidate();
        });
        animator.start();

        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(1, 0.8f, 1);
        scaleAnimator.setDuration(duration);
        scaleAnimator.setInterpolator(new LinearInterpolator());
        scaleAnimator.addUpdateListener(valueAnimator -> {
            scale = (float) valueAnimator.getAnimatedValue();
            postInvalidate();
        });
        scaleAnimator.start();

        // The tick only starts after the full duration has passed, once the fill and pulse are
        // over.
        markAnimationDone();
    }

    private void startUncheckAnimation() {
        final ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(valueAnimator -> {
            progress = (float) valueAnimator.getAnimatedValue();
            // Here progress rises from 0 to 1, regrowing the inner circle while the colour fades
            // from checkedColor back to uncheckedColor. No tick is drawn, because drawCheck
            // requires the checked state.
            currentColor = blendColor(checkedColor, uncheckedColor, progress);
            postInvalidate();
        });
        animator.start();

        final ValueAnimator scaleAnimator = ValueAnimator.ofFloat(1, 0.8f, 1);
        scaleAnimator.setDuration(duration);
        scaleAnimator.setInterpolator(new LinearInterpolator());
        scaleAnimator.addUpdateListener(valueAnimator -> {
            scale = (float) valueAnimator.getAnimatedValue();
            postInvalidate();
        });
        scaleAnimator.start();
    }

    /**
     * Draws the tick in steps: each call advances drawnLength by max(3, viewWidth/20) and draws
     * the first leg up to that length, or else the full first leg plus a proportional part of the
     * second. A 100 px wide view, for example, steps 5 px per frame.
     */
    private void drawCheckMark(Canvas canvas) {
        checkPath.reset();
        if (drawnLength < firstLength) {
            drawnLength += viewWidth / 20f < 3 ? 3 : viewWidth / 20f;
            float stopX = points[0].x + (points[1].x - points[0].x) * drawnLength / firstLength;
            float stopY = points[0].y + (points[1].y - points[0].y) * drawnLength / firstLength;
            canvas.drawLine(points[0].x, points[0].y, stopX, stopY, strokePaint);

            // The clamp makes the next frame switch to the second leg exactly at the corner point.
            if (drawnLength > firstLength) {
                drawnLength = firstLength;
            }
        } else {
            canvas.drawLine(points[0].x, points[0].y, points[1].x, points[1].y, strokePaint);
            if (drawnLength < firstLength + secondLength) {
                float stopX = points[1].x + (points[2].x - points[1].x) * (drawnLength - firstLength) / secondLength;
                float stopY = points[1].y - (points[1].y - points[2].y) * (drawnLength - firstLength) / secondLength;
                canvas.drawLine(points[1].x, points[1].y, stopX, stopY, strokePaint);
                drawnLength += (viewWidth / 20 >= 3 ? viewWidth / 20 : 3);
            } else {
                canvas.drawLine(points[1].x, points[1].y, points[2].x, points[2].y, strokePaint);
                checkPath.close();
            }
        }

        // Redraws are scheduled every 4 ms until both legs are complete, and this chain of redraws
        // is what animates the tick.
        if (drawnLength < firstLength + secondLength) {
            postDelayed(this::postInvalidate, 4);
        }
    }

    /**
     * Sets the flag after one full duration and redraws, so the tick begins growing from zero.
     */
    private void markAnimationDone() {
        postDelayed(() -> {
            animationDone = true;
            postInvalidate();
        }, duration);
    }

    protected void drawCenterCircle(Canvas canvas) {
        // The colour is set again on each draw, replacing the checked colour the paint was given
        // at construction.
        circlePaint.setColor(circleColor);
        // The radius leaves a ring of borderWidth showing the fill. With width 100 and borderWidth
        // 10, the radius is 40 px at progress 1, exposing a 10 px ring.
        float radius = (center.x - borderWidth) * progress;
        canvas.drawCircle(center.x, center.y, radius, circlePaint);
    }

    /**
     * When animation is off or the state is unchanged, this defers to setChecked, which still
     * notifies the listener. Otherwise the state is set at once, the tick restarts from zero, and
     * the listener is called synchronously before the animation runs.
     */
    public void setCheckedAnimated(boolean checked, boolean animating) {
        if (checked == this.checked || !animating) {
            setChecked(checked);
            return;
        }
        // Hides the tick until markAnimationDone sets the flag again on the check path.
        this.animationDone = false;
        this.checked = checked;
        drawnLength = 0;
        if (checked) {
            startCheckAnimation();
        } else {
            startUncheckAnimation();
        }
        if (checkedChangeListener != null) {
            checkedChangeListener.onCheckedChanged(this, this.checked);
        }
    }

    protected void drawBackground(Canvas canvas) {
        backgroundPaint.setColor(currentColor);
        int radius = center.x;
        // The disc radius follows scale, so the disc shrinks to 80% and back during either
        // animation.
        canvas.drawCircle(center.x, center.y, radius * scale, backgroundPaint);
    }

    protected void drawCheck(Canvas canvas) {
        if (animationDone && this.isChecked()) {
            drawCheckMark(canvas);
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        drawCenterCircle(canvas);
        drawCheck(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        viewWidth = getMeasuredWidth();
        // borderWidth defaults to a tenth of the width, is capped at a fifth and has a floor of 3
        // px. Width 100 gives 10, and a requested 30 becomes 20. The result is stored back, so
        // later layouts start from it.
        borderWidth = borderWidth == 0 ? getMeasuredWidth() / 10 : borderWidth;
        borderWidth = borderWidth > getMeasuredWidth() / 5 ? getMeasuredWidth() / 5 : borderWidth;
        borderWidth = borderWidth < 3 ? 3 : borderWidth;

        center.x = viewWidth / 2;
        center.y = getMeasuredHeight() / 2;
        // Tick vertices are fixed thirtieths of the size. For 90×90 they are (21,42), (39,60) and
        // (66,30), giving legs of about 25.5 and 40.4 px.
        points[0].x = Math.round(getMeasuredWidth() / 30f * 7);
        points[0].y = Math.round(getMeasuredHeight() / 30f * 14);
        points[1].x = Math.round(getMeasuredWidth() / 30f * 13);
        points[1].y = Math.round(getMeasuredHeight() / 30f * 20);
        points[2].x = Math.round(getMeasuredWidth() / 30f * 22);
        points[2].y = Math.round(getMeasuredHeight() / 30f * 10);
        firstLength = (float) Math.sqrt(Math.pow(points[1].x - points[0].x, 2) + Math.pow(points[1].y - points[0].y, 2));
        secondLength = (float) Math.sqrt(Math.pow(points[2].x - points[1].x, 2) + Math.pow(points[2].y - points[1].y, 2));
        strokePaint.setStrokeWidth(borderWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureSize(widthMeasureSpec), measureSize(heightMeasureSpec));
    }

    @Override
    public void setChecked(boolean checked) {
        // The change is posted to the view's queue, so isChecked returns the old value until it
        // runs. It then jumps to the end state with no animation and always notifies the listener.
        post(() -> {
            this.checked = checked;
            resetState();
            invalidate();
            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(this, this.checked);
            }
        });
    }

    private OnCheckedChangeListener checkedChangeListener;

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    @Override
    public void toggle() {
        setCheckedAnimated(!isChecked(), true);
    }

    /**
     * Called with the new state after changes made through setChecked or setCheckedAnimated.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(Checkable checkable, boolean isChecked);
    }
}
