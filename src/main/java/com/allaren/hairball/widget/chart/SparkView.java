package com.allaren.hairball.widget.chart;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.allaren.base.util.AppUtils;
import com.allaren.hairball.widget.chart.spark.SparkAnimation;

/**
 * A sparkline: the values given to setValues joined by a line that spans the view, the lowest
 * value at the bottom and the highest at the top. With a SparkAnimation set, new values are drawn
 * through the animation's growing path.
 */
public class SparkView extends View {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path sparkPath = new Path();
    private Path renderPath;
    private float[] values = new float[0];
    private SparkAnimation sparkAnimation;
    private Animator animator;

    public SparkView(Context context) {
        this(context, null);
    }

    public SparkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SparkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(AppUtils.dpToPx(context, 1.5f));
        linePaint.setColor(0xFFFFFFFF);
    }

    public void setSparkAnimation(SparkAnimation sparkAnimation) {
        this.sparkAnimation = sparkAnimation;
    }

    public void setValues(float... values) {
        this.values = values == null ? new float[0] : values.clone();
        rebuildPath();
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (sparkAnimation != null) {
            animator = sparkAnimation.createAnimator(this);
            if (animator != null) {
                animator.start();
            }
        }
    }

    /**
     * A copy of the full line's path, for animations to cut from.
     */
    public Path getSparkLinePath() {
        return new Path(sparkPath);
    }

    /**
     * Draws this path in place of the full line until new values or a new size arrive.
     */
    public void setAnimationPath(Path path) {
        renderPath = path;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rebuildPath();
    }

    private void rebuildPath() {
        sparkPath.reset();
        renderPath = null;
        int count = values.length;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (count == 0 || width <= 0 || height <= 0) {
            invalidate();
            return;
        }
        float min = values[0], max = values[0];
        for (float v : values) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        float range = max - min;
        float stepX = count > 1 ? width / (count - 1) : 0;
        for (int i = 0; i < count; i++) {
            float x = left + stepX * i;
            float y = range == 0 ? top + height / 2 : top + height - (values[i] - min) / range * height;
            if (i == 0) {
                sparkPath.moveTo(x, y);
            } else {
                sparkPath.lineTo(x, y);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(renderPath != null ? renderPath : sparkPath, linePaint);
    }
}
