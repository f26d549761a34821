/*
 * Rounds the corners of a FrameLayout's children by drawing them into an offscreen layer and then
 * erasing a small corner wedge wherever that corner's radius is positive. Radii come from XML,
 * where one shared radius can be overridden per corner, or from setRadius/setRadii. Each corner
 * keeps a cached Path built from the current width and height, and onSizeChanged rebuilds any path
 * that already exists. dispatchDraw runs in a fixed order: save a layer, draw the children, cut
 * the corners, then restore.
 */
package com.allaren.base.widget.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.allaren.base.ResourceIds.Styleables;

public class RoundAngleFrameLayout extends FrameLayout {

    /**
     * Radii are in pixels. A corner whose radius is zero or negative stays square, because its
     * draw method skips it.
     */
    private float topLeftRadius;
    private float topRightRadius;
    private float bottomLeftRadius;
    private float bottomRightRadius;

    /**
     * Each path stays null until its corner is first drawn or a setter builds it.
     */
    private Path topLeftPath;
    private Path topRightPath;
    private Path bottomLeftPath;
    private Path bottomRightPath;

    private Paint cornerPaint;
    private Paint layerPaint = new Paint();

    public RoundAngleFrameLayout(Context context) {
        this(context, null);
    }

    public RoundAngleFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundAngleFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The code-only constructor passes null attrs, so every radius stays 0 and nothing is cut
        // until setRadius or setRadii runs.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleables.RoundAngleFrameLayout);

            // Each corner falls back to the shared radius. For example, radius=8dp with
            // bottomLeftRadius=0dp gives three rounded corners and a square bottom-left.
            float radius = typedArray.getDimension(Styleables.RoundAngleFrameLayout_radius, 0);
            topLeftRadius = typedArray.getDimension(Styleables.RoundAngleFrameLayout_topLeftRadius, radius);
            topRightRadius = typedArray.getDimension(Styleables.RoundAngleFrameLayout_topRightRadius, radius);
            bottomLeftRadius = typedArray.getDimension(Styleables.RoundAngleFrameLayout_bottomLeftRadius, radius);
            bottomRightRadius = typedArray.getDimension(Styleables.RoundAngleFrameLayout_bottomRightRadius, radius);

            typedArray.recycle();
        }

        // Corner shapes are drawn with DST_OUT to cut them out of the children's layer
        cornerPaint = new Paint();
        // DST_OUT scales the destination by one minus the source alpha, so only alpha matters
        // here, and an opaque fill erases the wedge completely.
        cornerPaint.setColor(0xFFFF0000);
        cornerPaint.setAntiAlias(true);
        cornerPaint.setStyle(Paint.Style.FILL);
        cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // With no xfermode, the layer is blended back onto the parent normally on restore.
        layerPaint.setXfermode(null);
    }

    /**
     * The wedge runs from (0,r) to the corner and on to (r,0), then follows a quarter arc from
     * -90° sweeping -90° back toward the start. For r=10 this uses the 20×20 oval at the origin.
     * It does not depend on the view size.
     */
    private void buildTopLeftPath() {
        topLeftPath = new Path();
        topLeftPath.moveTo(0, topLeftRadius);
        topLeftPath.lineTo(0, 0);
        topLeftPath.lineTo(topLeftRadius, 0);
        topLeftPath.arcTo(new RectF(0, 0,
                topLeftRadius * 2, topLeftRadius * 2), -90, -90);
        topLeftPath.close();
    }

    private void drawTopLeft(Canvas canvas) {
        if (topLeftRadius > 0) {
            if (topLeftPath == null) {
                buildTopLeftPath();
            }
            canvas.drawPath(topLeftPath, cornerPaint);
        }
    }

    /**
     * The path is placed using getWidth(). If it is built while the width is still 0,
     * onSizeChanged rebuilds it once the view is laid out.
     */
    private void buildTopRightPath() {
        int width = getWidth();

        topRightPath = new Path();
        topRightPath.moveTo(width - topRightRadius, 0);
        topRightPath.lineTo(width, 0);
        topRightPath.lineTo(width, topRightRadius);
        // The oval is the 2r square at the top-right. The arc starts at 0° (its right edge) and
        // sweeps -90° to the top, ending at (width - r, 0).
        topRightPath.arcTo(new RectF(width - topRightRadius * 2,
                0, width,
                topRightRadius * 2), 0, -90);
        topRightPath.close();
    }

    private void drawTopRight(Canvas canvas) {
        if (topRightRadius > 0) {
            if (topRightPath == null) {
                buildTopRightPath();
            }
            canvas.drawPath(topRightPath, cornerPaint);
        }
    }

    private void buildBottomLeftPath() {
        int height = getHeight();

        bottomLeftPath = new Path();
        bottomLeftPath.moveTo(0, height - bottomLeftRadius);
        bottomLeftPath.lineTo(0, height);
        bottomLeftPath.lineTo(bottomLeftRadius, height);
        bottomLeftPath.arcTo(new RectF(0, height - bottomLeftRadius * 2,
                bottomLeftRadius * 2,
                height), 90, 90);
        bottomLeftPath.close();
    }

    private void drawBottomLeft(Canvas canvas) {
        if (bottomLeftRadius > 0) {
            // This corner rebuilds its path on every draw rather than reusing the cache, so it
            // always follows the current height.
            buildBottomLeftPath();
            canvas.drawPath(bottomLeftPath, cornerPaint);
        }
    }

    private void buildBottomRightPath() {
        int height = getHeight();
        int width = getWidth();

        bottomRightPath = new Path();
        bottomRightPath.moveTo(width - bottomRightRadius, height);
        bottomRightPath.lineTo(width, height);
        bottomRightPath.lineTo(width, height - bottomRightRadius);
        bottomRightPath.arcTo(new RectF(width - bottomRightRadius * 2,
                height - bottomRightRadius * 2,
                width,
                height), 0, 90);
        bottomRightPath.close();
    }

    private void drawBottomRight(Canvas canvas) {
        if (bottomRightRadius > 0) {
            if (bottomRightPath == null) {
                buildBottomRightPath();
            }
            canvas.drawPath(bottomRightPath, cornerPaint);
        }
    }

    /**
     * Only corners whose value differs get a new path. Nothing here requests a redraw, so the
     * change shows on the next draw pass.
     */
    public void setRadii(float topLeftRadius, float topRightRadius, float bottomLeftRadius, float bottomRightRadius) {
        if (this.topLeftRadius != topLeftRadius) {
            this.topLeftRadius = topLeftRadius;
            buildTopLeftPath();
        }
        if (this.topRightRadius != topRightRadius) {
            this.topRightRadius = topRightRadius;
            buildTopRightPath();
        }
        if (this.bottomLeftRadius != bottomLeftRadius) {
            this.bottomLeftRadius = bottomLeftRadius;
            buildBottomLeftPath();
        }
        if (this.bottomRightRadius != bottomRightRadius) {
            this.bottomRightRadius = bottomRightRadius;
            buildBottomRightPath();
        }
    }

    /**
     * Applies one radius to all four corners, rebuilding each path whose value changed.
     */
    public void setRadius(float radius) {
        if (this.topLeftRadius != radius) {
            this.topLeftRadius = radius;
            buildTopLeftPath();
        }
        if (this.topRightRadius != radius) {
            this.topRightRadius = radius;
            buildTopRightPath();
        }
        if (this.bottomLeftRadius != radius) {
            this.bottomLeftRadius = radius;
            buildBottomLeftPath();
        }
        if (this.bottomRightRadius != radius) {
            this.bottomRightRadius = radius;
            buildBottomRightPath();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();

        // The offscreen layer makes the DST_OUT corners erase only the children's pixels in this
        // buffer. Drawn straight onto the canvas, they would also clear whatever lies beneath the
        // view.
        canvas.saveLayer(new RectF(0, 0, width, height), layerPaint, Canvas.ALL_SAVE_FLAG);

        super.dispatchDraw(canvas);

        // Corners must be drawn after the children, since DST_OUT removes what is already in the
        // layer.
        drawTopLeft(canvas);
        drawTopRight(canvas);
        drawBottomLeft(canvas);
        drawBottomRight(canvas);

        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w == 0 || h == 0) {
            return;
        }

        // Only paths that already exist are rebuilt for the new size. Corners never drawn stay
        // null and are built lazily.
        if (bottomLeftPath != null) {
            buildBottomLeftPath();
        }

        if (bottomRightPath != null) {
            buildBottomRightPath();
        }

        if (topLeftPath != null) {
            buildTopLeftPath();
        }

        if (topRightPath != null) {
            buildTopRightPath();
        }
    }

}
