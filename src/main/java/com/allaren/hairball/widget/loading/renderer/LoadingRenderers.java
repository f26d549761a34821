/*
 * Draws a spinning arc as a loading indicator. ArcRenderer turns a cycle progress from 0 to 1 into
 * a start angle and a sweep in setProgress, and draw renders those values as an open stroked arc
 * centred in the given bounds. reset returns it to the first frame. Builder collects the stroke
 * width, size and colour, and build creates a renderer from the values set so far.
 */
package com.allaren.hairball.widget.loading.renderer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The app's loading renderers. Builder makes a spinning arc: each turn the arc grows from a short
 * stub to most of a circle and shrinks back while the whole ring rotates.
 */
public class LoadingRenderers {

    /**
     * The arc in degrees never gets shorter than 20 or longer than 280; the difference of 260 is
     * how far the tail travels in one cycle.
     */
    private static final float MIN_SWEEP = 20f;
    private static final float MAX_SWEEP = 280f;

    static class ArcRenderer extends LoadingRenderer {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arcBounds = new RectF();
        private float startAngle;
        private float sweepAngle = MIN_SWEEP;
        private float lastProgress;
        /**
         * This is the rotation added each time progress wraps, kept in the range 0 to 360.
         */
        private float rotationOffset;

        /**
         * Width and height are taken only when positive; otherwise the values the base class set
         * stay.
         */
        ArcRenderer(Context context, Builder builder) {
            super(context);
            if (builder.width > 0) {
                width = builder.width;
            }
            if (builder.height > 0) {
                height = builder.height;
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(builder.strokeWidth);
            paint.setColor(builder.color);
        }

        @Override
        protected void draw(Canvas canvas, Rect bounds) {
            // Half the stroke is inset so the stroke stays inside the square; for side 48 and
            // stroke 4, the oval runs from 2 to 46 on each axis.
            float inset = paint.getStrokeWidth() / 2f;
            // The ring uses the smaller of the requested size and the bounds, so it stays round
            // and never spills past the bounds.
            float side = Math.min(Math.min(width, height), Math.min(bounds.width(), bounds.height()));
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            arcBounds.set(cx - side / 2 + inset, cy - side / 2 + inset, cx + side / 2 - inset, cy + side / 2 - inset);
            // useCenter is false, so an open arc is drawn rather than a wedge.
            canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
        }

        @Override
        protected void reset() {
            startAngle = 0;
            sweepAngle = MIN_SWEEP;
            // lastProgress goes back to 0 so the next progress value is not taken as a wrap.
            lastProgress = 0;
            rotationOffset = 0;
        }

        @Override
        protected void setProgress(float progress) {
            // First half grows the arc, second half shrinks it from its tail; the ring turns
            // once per cycle on top of that.
            float grow = progress < 0.5f ? progress * 2 : (1 - progress) * 2;
            sweepAngle = MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * grow;
            float tail = progress < 0.5f ? 0 : (MAX_SWEEP - MIN_SWEEP) * (1 - grow);
            // A drop in progress means a new cycle began. Adding 260 keeps the arc in place: at
            // progress 1 the start is 170 plus the offset, and at progress 0 with the offset
            // raised by 260 it is 170 plus the old offset again, modulo 360.
            if (progress < lastProgress) {
                rotationOffset = (rotationOffset + MAX_SWEEP - MIN_SWEEP) % 360f;
            }
            lastProgress = progress;
            // Subtracting 90 puts progress 0 at the top, since canvas angles start at three
            // o'clock. At progress 0.5 the sweep is 280, the tail is 0 and the start is 90 plus
            // the offset.
            startAngle = (360f * progress + tail + rotationOffset - 90f) % 360f;
        }

        @Override
        protected void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        protected void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }
    }

    public static class Builder {

        private final Context context;
        /**
         * Stroke width defaults to 4 pixels; a width or height of 0 means unset, so the renderer
         * keeps its own size.
         */
        private int strokeWidth = 4;
        private int width;
        private int height;
        private int color = 0xFFFFFFFF;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setStrokeWidth(int strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public LoadingRenderer build() {
            return new ArcRenderer(context, this);
        }
    }
}
