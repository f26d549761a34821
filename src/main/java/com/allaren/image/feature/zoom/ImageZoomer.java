/*
 * Gives an ImageView pinch, double-tap and drag zoom by keeping its own Matrix and pushing it to
 * the view with setImageMatrix. The gesture callbacks and zoom(), locate() and animateMatrix()
 * change the matrix. apply() then, when restrictBounds is on, shifts it so the image is centred on
 * any side where it is smaller than the view and leaves no gap on any side where it is larger.
 * Pinches may overshoot the scale limits by up to 20%, and onTouchEvent animates back to the limit
 * when the fingers lift. reset() builds the base matrix from the current view and drawable sizes,
 * so it must be called again once these are known or changed.
 */
package com.allaren.image.feature.zoom;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Pinch, double-tap and drag zoom for an ImageView, done with the view's image matrix. The base
 * scale fits the image in the view (in read mode a tall image fills the width instead); zoom
 * scales are relative to the drawable's own size.
 */
public class ImageZoomer {

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    public interface OnViewLongPressListener {
        void onViewLongPress(View view, float x, float y);
    }

    private static final float MAX_RATIO = 4f;

    private final ImageView imageView;
    private final Matrix matrix = new Matrix();
    /**
     * A scratch array reused by getCurrentScale, so reading the scale does not allocate.
     */
    private final float[] values = new float[9];
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private boolean readMode;
    private boolean restrictBounds = true;
    private int zoomDuration = 200;
    private OnViewTapListener tapListener;
    private OnViewLongPressListener longPressListener;
    private ValueAnimator animator;

    public ImageZoomer(final ImageView imageView) {
        this.imageView = imageView;
        // Only the MATRIX scale type makes the view use the image matrix set below.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onViewTap(imageView, e.getX(), e.getY());
                    return true;
                }
                return imageView.performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longPressListener != null) {
                    longPressListener.onViewLongPress(imageView, e.getX(), e.getY());
                } else {
                    imageView.performLongClick();
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles between the two limits around the midpoint. For example, with
                // min 0.5 and max 2 the midpoint is 1.25, so at 0.5 it zooms to 2 around the tap
                // point, and at 2 it returns to 0.5.
                float target = getCurrentScale() < (getMinZoomScale() + getMaxZoomScale()) / 2 ? getMaxZoomScale() : getMinZoomScale();
                zoom(target, e.getX(), e.getY(), true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scroll distances run opposite to the finger, hence the negation. apply() then
                // clamps the pan to the bounds.
                matrix.postTranslate(-distanceX, -distanceY);
                apply();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getCurrentScale();
                // A pinch may go 20% past the limits, e.g. down to 0.4 with a min of 0.5, and
                // onTouchEvent snaps it back afterwards. The ratio target/scale is applied around
                // the pinch focus.
                float target = Math.max(getMinZoomScale() * 0.8f, Math.min(getMaxZoomScale() * 1.2f, scale * detector.getScaleFactor()));
                matrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        // When constructed before layout, the view has no size, so this leaves the identity matrix
        // until reset() is called again.
        reset();
    }

    public boolean onTouchEvent(MotionEvent event) {
        // A new touch stops any running zoom animation, so the fingers take over from it.
        if (animator != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            animator.cancel();
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // On release, when no pinch is still going, an overshoot from onScale animates back to the
        // nearest limit. Zooming in past the maximum settles around the view centre.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !scaleDetector.isInProgress()) {
            float scale = getCurrentScale();
            if (scale < getMinZoomScale()) {
                zoom(getMinZoomScale(), true);
            } else if (scale > getMaxZoomScale()) {
                zoom(getMaxZoomScale(), imageView.getWidth() / 2f, imageView.getHeight() / 2f, true);
            }
        }
        // Every event is consumed.
        return true;
    }

    /**
     * Back to the base scale, centred (read mode: at the top).
     */
    public void reset() {
        if (animator != null) {
            animator.cancel();
        }
        matrix.reset();
        Drawable drawable = imageView.getDrawable();
        // Uses the padded content size here, while getMinZoomScale measures the full view size.
        int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        if (drawable != null && viewWidth > 0 && viewHeight > 0 && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            float scale = getMinZoomScale();
            float dx = (viewWidth - drawable.getIntrinsicWidth() * scale) / 2f;
            // For example, in a 1080x1920 view outside read mode, a 1000x4000 image gets scale
            // 0.48. It is drawn 480x1920 with dx 300 and dy 0. In read mode the same image is
            // tall, so it fills the width at 1.08 and is pinned to the top.
            float dy = readMode && isTall(drawable) ? 0 : (viewHeight - drawable.getIntrinsicHeight() * scale) / 2f;
            matrix.postScale(scale, scale);
            matrix.postTranslate(dx, Math.max(0, dy));
        }
        imageView.setImageMatrix(matrix);
    }

    private boolean isTall(Drawable drawable) {
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        // The image is tall when its height-to-width ratio exceeds the view's, meaning it would
        // hit the top and bottom before the sides when fitted.
        return viewWidth > 0 && viewHeight > 0
                && (float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth() > (float) viewHeight / viewWidth;
    }

    private void apply() {
        if (restrictBounds) {
            RectF rect = new RectF();
            getDrawRect(rect);
            float dx = 0, dy = 0;
            int width = imageView.getWidth();
            int height = imageView.getHeight();
            // Each axis is handled on its own. A smaller image is centred, and a larger one has
            // its leading gap or trailing gap closed; it cannot have both.
            if (rect.width() <= width) {
                dx = (width - rect.width()) / 2f - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < width) {
                dx = width - rect.right;
            }
            if (rect.height() <= height) {
                dy = (height - rect.height()) / 2f - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < height) {
                dy = height - rect.bottom;
            }
            matrix.postTranslate(dx, dy);
        }
        // Runs with or without restrictBounds, so every change made through apply reaches the
        // view.
        imageView.setImageMatrix(matrix);
    }

    public void setReadMode(boolean readMode) {
        this.readMode = readMode;
        reset();
    }

    public boolean isReadMode() {
        return readMode;
    }

    public void setRestrictBounds(boolean restrictBounds) {
        this.restrictBounds = restrictBounds;
    }

    public void setZoomDuration(int zoomDuration) {
        this.zoomDuration = zoomDuration;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        this.tapListener = listener;
    }

    public void setOnViewLongPressListener(OnViewLongPressListener listener) {
        this.longPressListener = listener;
    }

    public float getCurrentScale() {
        matrix.getValues(values);
        // Reads the matrix's X scale entry as the current scale.
        return values[Matrix.MSCALE_X];
    }

    /**
     * The base scale: the image fits the view; in read mode a tall image fills the width.
     */
    public float getMinZoomScale() {
        Drawable drawable = imageView.getDrawable();
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        // Without a drawable or a laid-out view, the base scale is 1, and max zoom then becomes
        // MAX_RATIO.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            return 1f;
        }
        float widthScale = (float) viewWidth / drawable.getIntrinsicWidth();
        float heightScale = (float) viewHeight / drawable.getIntrinsicHeight();
        return readMode && isTall(drawable) ? widthScale : Math.min(widthScale, heightScale);
    }

    /**
     * The largest of: the scale that fills the view on the other side, and MAX_RATIO times the
     * base scale.
     */
    public float getMaxZoomScale() {
        Drawable drawable = imageView.getDrawable();
        float min = getMinZoomScale();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return min * MAX_RATIO;
        }
        // fill is the scale at which the image covers the whole view. For example, a 1000x4000
        // image in a 1080x1920 view gives fill max(1.08, 0.48) = 1.08 and a base of 0.48, so the
        // maximum is max(1.08, 1.92) = 1.92.
        float fill = Math.max((float) imageView.getWidth() / drawable.getIntrinsicWidth(),
                (float) imageView.getHeight() / drawable.getIntrinsicHeight());
        return Math.max(fill, min * MAX_RATIO);
    }

    /**
     * The current scale over the base scale.
     */
    public float getZoomRatio() {
        float min = getMinZoomScale();
        return min > 0 ? getCurrentScale() / min : 1f;
    }

    /**
     * Where the image is drawn now, in view coordinates.
     */
    public void getDrawRect(RectF rect) {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            rect.setEmpty();
            return;
        }
        rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
    }

    public void zoom(float scale, boolean animate) {
        zoom(scale, imageView.getWidth() / 2f, imageView.getHeight() / 2f, animate);
    }

    /**
     * Zooms to scale around the view point (focusX, focusY).
     */
    public void zoom(float scale, float focusX, float focusY, boolean animate) {
        Matrix target = new Matrix(matrix);
        float current = getCurrentScale();
        // A zero current scale would make the ratio below infinite, so zoom does nothing then.
        if (current <= 0) {
            return;
        }
        // Scaling by the ratio around the focus keeps the image point under the focus in place
        // while the scale becomes exactly scale.
        target.postScale(scale / current, scale / current, focusX, focusY);
        if (animate) {
            animateMatrix(target, zoomDuration);
        } else {
            matrix.set(target);
            apply();
        }
    }

    /**
     * Moves so that the image point (x, y), in drawable pixels, is at the view's top left, as far
     * as the bounds allow.
     */
    public void locate(float x, float y, boolean animate) {
        Matrix target = new Matrix(matrix);
        float[] point = {x, y};
        // Maps the drawable point to where it is drawn in view coordinates, then shifts by the
        // negative of that, which puts the point at (0, 0). Bounds clamping in apply() may then
        // move it back.
        target.mapPoints(point);
        target.postTranslate(-point[0], -point[1]);
        if (animate) {
            animateMatrix(target, zoomDuration);
        } else {
            matrix.set(target);
            apply();
        }
    }

    /**
     * Moves the image matrix to target over duration ms.
     */
    public void animateMatrix(Matrix target, int duration) {
        if (animator != null) {
            animator.cancel();
        }
        final float[] from = new float[9];
        final float[] to = new float[9];
        matrix.getValues(from);
        target.getValues(to);
        final float[] now = new float[9];
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                for (int i = 0; i < 9; i++) {
                    // All nine matrix values are blended linearly between start and end.
                    now[i] = from[i] + (to[i] - from[i]) * f;
                }
                matrix.setValues(now);
                // Intermediate frames are pushed unclamped. Only the final frame goes through
                // apply(), so bounds correction happens once, at the end.
                if (f >= 1f) {
                    apply();
                } else {
                    imageView.setImageMatrix(matrix);
                }
            }
        });
        animator.start();
    }

    /**
     * This returns the live matrix used for drawing, not a copy, and edits to it reach the view
     * only the next time the matrix is pushed to it.
     */
    public Matrix getMatrix() {
        return matrix;
    }
}
