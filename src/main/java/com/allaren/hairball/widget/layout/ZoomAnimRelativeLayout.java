/*
 * Draws its children through an animated window. When a mask rectangle exists, dispatchDraw clips
 * the canvas to it (or to a growing circle), intersects an optional second clip, applies
 * drawMatrix, and paints optional backdrop and overlay colors around the children. zoomWithDelay
 * cancels any running ZoomAnimator and then either starts a new one or jumps the mask straight to
 * the destination. On each frame ZoomAnimator writes mask, clipRect, drawMatrix and progress on
 * this layout and posts a redraw, which dispatchDraw then reads. An animation can only start after
 * an earlier zoom call has created the mask.
 */
package com.allaren.hairball.widget.layout;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.allaren.base.util.ErrorReporter;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.animation.MatrixEvaluator;
import com.allaren.hairball.utils.animation.RectFEvaluator;

public class ZoomAnimRelativeLayout extends RelativeLayout {

    /**
     * Transform applied to the children after clipping. ZoomAnimator sets it every frame, moving
     * it toward identity, and an immediate jump resets it to identity.
     */
    private Matrix drawMatrix = new Matrix();

    /**
     * Clip window in view coordinates. It is null until the first zoom call, and while it is null
     * the children draw with no clip, matrix or colors.
     */
    private RectF mask;
    /**
     * Extra clip intersected with the mask, filled in only while the running animation has a crop
     * rectangle. setCropRect and immediate jumps clear it.
     */
    private RectF clipRect;

    /**
     * Start rectangle for clipRect. It is handed to each animator when it starts, so changing it
     * does not affect a running animation.
     */
    private RectF cropRect;

    /**
     * Holds -1 when no animated position is held; otherwise it holds the last animated value. The
     * next ZoomAnimator resumes from it, and it selects rectangle or circle clipping.
     */
    private float progress;
    /**
     * Whether the start matrix keeps the content's top at the mask's top instead of centering it
     * vertically.
     */
    private boolean alignTop = true;
    private boolean circleClip = false;

    /**
     * Color filled under the children inside the clip; 0 skips it. overlayColor works the same way
     * but is filled over the children.
     */
    private int backdropColor;
    private Paint paint;

    @ColorInt
    private int overlayColor;

    /**
     * Reused for every circle frame and reset before each new circle is added.
     */
    private Path clipPath;

    private boolean scaleEnabled = true;
    private boolean shadowEnabled = true;
    /**
     * 图片宽高比
     */
    private float zoomScale = 1.0f;

    /**
     * The only animator this layout tracks; it is cancelled before a new zoom starts and on
     * detach.
     */
    private ZoomAnimator animator;
    /**
     * Both listeners are attached only to animators created after they are set, so setting them
     * mid-animation does not affect the current run.
     */
    private ValueAnimator.AnimatorUpdateListener updateListener;
    private Animator.AnimatorListener animatorListener;

    public ZoomAnimRelativeLayout(Context context) {
        super(context);
    }

    public ZoomAnimRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomAnimRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * At the rest positions -1 and exactly 1 the mask rectangle is the clip; between them the clip
     * is a circle centered on the mask that grows with progress.
     */
    private void drawCircleClip(Canvas canvas) {
        canvas.save();
        if (progress == -1.0f || progress == 1.0f) {
            canvas.clipRect(mask);
        } else {
            if (clipPath == null) {
                clipPath = new Path();
            }
            clipPath.reset();
            // Worked example: a 200x100 mask gives max 200 and min 100, and distance is 200/√2,
            // about 141.4. Progress 0.5 then gives a radius of about 120.7, and the radius at
            // progress 1 is half the diagonal of a square of side max.
            float min = Math.max(mask.width(), mask.height()) / 2;
            float max = Math.max(mask.width(), mask.height());
            float distance = (float) (Math.sqrt(2 * max * max) / 2);
            float currentRadius = min + (distance - min) * progress;
            clipPath.addCircle(mask.centerX(), mask.centerY(), currentRadius, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        // Clips are applied before the matrix, so they stay in view coordinates while only the
        // children are transformed.
        if (clipRect != null) {
            canvas.clipRect(clipRect);
        }
        if (drawMatrix != null) {
            canvas.concat(drawMatrix);
        }
        // The backdrop is painted after the clips and the matrix, so it fills the visible window
        // beneath the children.
        if (backdropColor != 0) {
            canvas.drawColor(backdropColor);
        }
        super.dispatchDraw(canvas);
        // The overlay is painted over the children inside the same clip; restore then drops the
        // clip and matrix for anything drawn later.
        if (overlayColor != 0) {
            canvas.drawColor(overlayColor);
        }
        canvas.restore();
    }

    /**
     * Same drawing order as circle mode, but the clip is always the mask rectangle.
     */
    private void drawRectClip(Canvas canvas) {
        canvas.save();
        canvas.clipRect(mask);
        if (clipRect != null) {
            canvas.clipRect(clipRect);
        }
        if (drawMatrix != null) {
            canvas.concat(drawMatrix);
        }
        if (backdropColor != 0) {
            canvas.drawColor(backdropColor);
        }
        super.dispatchDraw(canvas);

        if (overlayColor != 0) {
            canvas.drawColor(overlayColor);
        }
        canvas.restore();
    }

    /**
     * Only read when a ZoomAnimator is built, where it chooses how the start matrix is computed;
     * setting it does not redraw.
     */
    public ZoomAnimRelativeLayout setScale(float scale) {
        this.zoomScale = scale;
        return this;
    }

    public ZoomAnimRelativeLayout setOverlayColor(@ColorInt int overlayColor) {
        this.overlayColor = overlayColor;
        invalidate();
        return this;
    }

    public ZoomAnimRelativeLayout setAnimatorListener(Animator.AnimatorListener l) {
        this.animatorListener = l;
        return this;
    }

    public ZoomAnimRelativeLayout setUpdateListener(ValueAnimator.AnimatorUpdateListener l) {
        this.updateListener = l;
        return this;
    }

    /**
     * Clearing clipRect stops the last animation's crop from staying on screen; the new crop
     * applies only from the next zoom call.
     */
    public ZoomAnimRelativeLayout setCropRect(RectF cropRect) {
        this.cropRect = cropRect;
        clipRect = null;
        return this;
    }

    public ZoomAnimRelativeLayout setScaleEnabled(boolean enable) {
        this.scaleEnabled = enable;
        return this;
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    public boolean zoomTo(RectF rect, long duration) {
        return zoomWithDelay(null, rect, duration, false, 0);
    }

    /**
     * Moves the mask to from first. With reverse, progress runs down toward 0, so the mask travels
     * from to back to from; the rectangles are still passed in forward order.
     */
    public boolean zoomBetween(RectF from, RectF to, long duration, boolean reverse) {
        return zoomWithDelay(from, to, duration, reverse, 0);
    }

    /**
     * Returns true only when an animator was started. Animating needs duration > 0 and an existing
     * mask; otherwise the end state is set at once and a redraw is posted.
     */
    public boolean zoomWithDelay(RectF original, RectF destination, long duration, boolean reverse, long delay) {
        boolean started = false;
        if (destination == null) {
            return false;
        }
        // Cancelling does not reset progress, so the replacement animation continues from where
        // the old one stopped.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (duration > 0 && mask != null) {
            if (original != null) {
                mask.set(original);
            }
            // The start rectangle is a copy because mask itself is overwritten every frame.
            animator = new ZoomAnimator(new RectF(mask), destination, duration, reverse);
            animator.setCropRect(cropRect);
            animator.setStartDelay(delay);
            animator.start();
            started = true;
        } else {
            // On the first call the mask is created from destination, so it stays there even in
            // reverse mode when original is null.
            if (mask == null) {
                mask = new RectF(destination);
            }
            // Forward lands on destination. Reverse lands on original, or keeps the current mask
            // when original is null.
            if (!reverse) {
                mask.set(destination);
            } else if (original != null) {
                mask.set(original);
            }
            // Identity matrix, no extra clip and progress -1 put the layout at rest, so the next
            // animation starts from 0 (forward) or 1 (reverse).
            drawMatrix.reset();
            clipRect = null;
            progress = -1.0f;
            postInvalidateOnAnimation();
        }
        return started;
    }

    public ZoomAnimRelativeLayout setBackdropColor(@ColorInt int backdropColor) {
        this.backdropColor = backdropColor;
        invalidate();
        return this;
    }

    public ZoomAnimRelativeLayout setShadowEnabled(boolean enable) {
        this.shadowEnabled = enable;
        return this;
    }

    public ZoomAnimRelativeLayout setAlignTop(boolean top) {
        this.alignTop = top;
        return this;
    }

    /**
     * Scroll checks go only to the first child; with no children the layout reports that it cannot
     * scroll.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return getChildCount() != 0 && getChildAt(0).canScrollHorizontally(direction);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return getChildCount() != 0 && getChildAt(0).canScrollVertically(direction);
    }

    public ZoomAnimRelativeLayout setCircleClip(boolean circleClip) {
        this.circleClip = circleClip;
        return this;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (paint == null) {
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
        }
        // Without a mask the layout draws like a plain RelativeLayout.
        if (mask != null) {
            if (circleClip) {
                drawCircleClip(canvas);
            } else {
                drawRectClip(canvas);
            }
        } else {
            super.dispatchDraw(canvas);
        }
    }

    /**
     * Returns the live matrix, so changes to it alter the next draw until an animation frame or a
     * jump overwrites it.
     */
    public Matrix getDrawMatrix() {
        return drawMatrix;
    }

    /**
     * Returns a copy, so callers cannot move the mask through it.
     */
    public RectF getMask() {
        return mask != null ? new RectF(mask) : null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * A ValueAnimator that is also its own update listener. It reads the layout's progress,
     * zoomScale, alignTop and listeners once, at construction.
     */
    private class ZoomAnimator extends ValueAnimator implements ValueAnimator.AnimatorUpdateListener {

        private final RectF startRect;
        private final RectF endRect;
        private final RectFEvaluator rectEvaluator;
        private final Matrix startMatrix;
        private final Matrix endMatrix;
        private final MatrixEvaluator matrixEvaluator;

        private RectF cropRect;

        public ZoomAnimator(RectF from, RectF to, long duration, boolean reverse) {
            // Reverse runs progress down to 0, starting from 1 when at rest. Duration scales with
            // the distance left: progress 0.4 and duration 300 give 120 ms.
            if (reverse) {
                float fromProgress = progress != -1.0f ? progress : 1.0f;
                setFloatValues(fromProgress, 0);
                setDuration((long) (duration * fromProgress));
            } else {
                float fromProgress = progress != -1.0f ? progress : 0f;
                setFloatValues(fromProgress, 1);
                // Forward from 0.4 with duration 300 lasts 180 ms with the overshoot interpolator,
                // or 126 ms with the default interpolator at zoomScale 5 or more. Math.min keeps a
                // progress above 1 from making the duration negative.
                if (zoomScale < 5f) {
                    setDuration((long) (duration * (1 - Math.min(1, fromProgress))));
                    setInterpolator(UiUtils.overshoot12Interpolator);
                } else {
                    setDuration((long) (duration * (1 - Math.min(1, fromProgress)) * 0.7));
                }
            }
            // This listener is added first, so a caller's updateListener runs after the frame's
            // mask and matrix are set.
            addUpdateListener(this);

            if (updateListener != null) {
                addUpdateListener(updateListener);
            }

            if (animatorListener != null) {
                addListener(animatorListener);
            }

            startRect = from;
            endRect = to;

            rectEvaluator = new RectFEvaluator(new RectF());

            startMatrix = new Matrix();
            try {
                // startMatrix maps the content into the start rectangle, while endMatrix stays
                // identity, so the children end untransformed. The negated test also sends NaN
                // into this branch.
                if (!(zoomScale <= 1f)) {
                    float scale = from.width() / to.width();
                    float gainMinHeight = scale * to.height();
                    // Worked example: a start 100 wide at top 50 and 80 high with a 400x600 end
                    // gives scale 0.25 and a scaled height of 150. Centering then gives offsetY 50
                    // - 35 = 15.
                    float offsetY = from.top - (alignTop ? 0 : (gainMinHeight - from.height()) / 2f);
                    // Extra zoom about the start's center: a 100x150 start with zoomScale 2 gives
                    // 150/(100/2) = 3. A wider start gives a value below 1, which is clamped to 1
                    // and adds nothing.
                    float scaleXWhenH1 = from.height() / (from.width() / zoomScale) / 1f;
                    scaleXWhenH1 = Math.max(scaleXWhenH1, 1f);
                    startMatrix.setScale(scale, scale);
                    startMatrix.postTranslate(from.left, offsetY);
                    startMatrix.postScale(scaleXWhenH1, scaleXWhenH1, from.centerX(), from.centerY());
                } else if (zoomScale >= 0.4f && zoomScale < UiUtils.zoomRatioThreshold - 0.001) {
                    // When the start is at least as large as the end on both sides, the content is
                    // scaled by the height ratio about (from.centerX, 0) and then moved to the
                    // start's top-left.
                    if (from.height() >= to.height() && from.width() >= to.width()) {
                        //容器不小于图片，直接用高的比例进行缩放
                        float heightScale = from.height() / to.height();
                        float offsetY = from.top;   //高拉满容器，y应该从0开始
                        startMatrix.setScale(heightScale, heightScale, from.centerX(), 0);
                        startMatrix.postTranslate(from.left, offsetY); // 保持外容器矩形的top始终按图片高拉满为基础
                    } else {
                        float offsetY;
                        // Otherwise the scaled height becomes from.width / zoomScale, centered
                        // horizontally. Example: a 120x100 start at the origin, a 200x300 end and
                        // zoomScale 0.8 give heightScale 0.5, a scaled size of 100x150, x offset
                        // 10, and y offset -25 when centered.
                        float heightScale = (from.width() / zoomScale / to.height());
                        float scaledHeight = heightScale * to.height();             //先应用该scale算新宽高
                        float scaledWidth = heightScale * to.width();
                        if (alignTop) {
                            offsetY = from.top;
                        } else {
                            float likeCenterToTOffset = (scaledHeight - from.height()) / 2f;        //中心到top的偏移
                            //想减至预期居中
                            offsetY = from.top - likeCenterToTOffset; // 图片的top
                        }
                        float likeCenterToLOffset = (scaledWidth - from.width()) / 2f;          //宽居中偏移
                        float centerOffsetX = from.left - likeCenterToLOffset;                  //占位容器左上角x
                        startMatrix.setScale(heightScale, heightScale);
                        startMatrix.postTranslate(centerOffsetX, offsetY);
                    }
                } else {
                    //宽拉满容器
                    float scaleX = (from.width() / to.width());
                    float gainMinHeight = scaleX * to.height();
                    float offsetY = from.top - (alignTop ? 0 : (gainMinHeight - from.height()) / 2f);
                    startMatrix.setScale(scaleX, scaleX);
                    startMatrix.postTranslate(from.left, offsetY);
                }
            } catch (Exception e) {
                // Any exception is reported and the start matrix falls back to identity, so only
                // the mask and clip animate.
                ErrorReporter.report(e);
                startMatrix.reset();
            }
            endMatrix = new Matrix();
            matrixEvaluator = new MatrixEvaluator();
        }

        public ZoomAnimator setCropRect(RectF cropRect) {
            this.cropRect = cropRect;
            return this;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            float currentProgress = (float) animator.getAnimatedValue();
            // mask.set copies the interpolated values, so the same mask object stays in use.
            mask.set(rectEvaluator.interpolate(currentProgress, startRect, endRect));
            if (cropRect != null) {
                // calculate clip rect
                if (clipRect == null) {
                    clipRect = new RectF();
                }
                // The extra clip moves from the crop rectangle to the destination, so at progress
                // 1 it matches the mask's end.
                clipRect.set(rectEvaluator.interpolate(currentProgress, cropRect, endRect));
            }
            drawMatrix.set(matrixEvaluator.interpolate(currentProgress, startMatrix, endMatrix));
            // Stored so dispatchDraw can pick the clip shape and the next animator can resume from
            // here.
            progress = currentProgress;
            postInvalidateOnAnimation();
        }
    }

}
