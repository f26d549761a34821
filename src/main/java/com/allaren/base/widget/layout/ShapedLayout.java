/*
 * Masks a FrameLayout's children to a rounded rectangle, a top- or bottom-rounded variant, or a
 * circle, and can stroke a border around it. readAttributes gives the view a hardware layer and
 * reads the mode, radius and border. onSizeChanged computes the circle radius for mode 10 and
 * builds a RoundRectShape sized to the padded content box. dispatchDraw draws the children, shifts
 * by the padding, strokes the border, then fills the shape with DST_IN so that only pixels inside
 * the shape remain.
 */
package com.allaren.base.widget.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.allaren.base.util.AppUtils;

import com.allaren.base.ResourceIds.Styleables;

import java.util.Arrays;

public class ShapedLayout extends FrameLayout {

    /**
     * Corner radius in pixels. It defaults to 6dp, and in mode 10 onSizeChanged overwrites it.
     */
    private float radius;
    /**
     * Holds twice the attribute value; see readAttributes.
     */
    private float borderWidth;

    private Paint fillPaint;
    private Paint borderPaint;
    private Shape shape;

    // 1: all corners, 2: top corners, 3: bottom corners, 10: circle
    private int shapeMode = 1;
    /**
     * Defaults to white when the attribute is absent or there are no attrs.
     */
    private int borderColor;

    public ShapedLayout(Context context) {
        super(context);

        readAttributes(null);
    }

    public ShapedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(attrs);
    }

    public ShapedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(attrs);
    }

    /**
     * Before the first non-zero size there is no shape yet, so the new radius is first used in
     * onSizeChanged.
     */
    public void setRadius(float radius) {
        this.radius = radius;
        if (shape != null) {
            buildShape();
        }
        invalidate();
    }

    private void buildShape() {
        // RoundRectShape reads eight values as x/y pairs for top-left, top-right, bottom-right and
        // bottom-left. Mode 2 fills indices 0-3 (the top pair) and mode 3 fills 4-7 (the bottom
        // pair). An unknown mode leaves zeros, giving square corners.
        float[] outer = new float[8];

        switch (shapeMode) {
            case 1:
            case 10:
                Arrays.fill(outer, radius);
                break;
            case 2:
                Arrays.fill(outer, 0, 4, radius);
                break;
            case 3:
                Arrays.fill(outer, 4, 8, radius);
                break;
            default:
                break;
        }

        // No inset and no inner radii, so the shape is solid. It is sized to the content box
        // inside the padding.
        shape = new RoundRectShape(outer, null, null);
        shape.resize(this.getWidth() - getPaddingLeft() - getPaddingRight(),
                this.getHeight() - getPaddingTop() - getPaddingBottom());
    }

    private void readAttributes(AttributeSet attrs) {
        // The hardware layer gives this view its own buffer, so DST_IN clears pixels to
        // transparent within the view rather than in the parent.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.ShapedImageView);

            shapeMode = a.getInt(Styleables.ShapedImageView_shape_mode, shapeMode);
            radius = a.getDimension(Styleables.ShapedImageView_round_radius, AppUtils.dpToPx(getContext(), 6));
            // The stroke is centred on the shape edge, and DST_IN later removes the outer half.
            // For example, border_width=2dp is stroked at 4dp and 2dp remains visible.
            borderWidth = 2 * a.getDimension(Styleables.ShapedImageView_border_width, 0);
            borderColor = a.getColor(Styleables.ShapedImageView_border_color, Color.WHITE);

            a.recycle();
        } else {
            radius = AppUtils.dpToPx(getContext(), 6);
            borderWidth = 0;
            borderColor = Color.WHITE;
        }

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setFilterBitmap(true);
        fillPaint.setColor(Color.BLACK);
        // DST_IN keeps the destination only where the source is opaque, so the opaque black shape
        // keeps the children inside it and clears the rest.
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /**
     * Called lazily from dispatchDraw, the first time a border is drawn.
     */
    private void createBorderPaint() {
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setFilterBitmap(true);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int saveCount = canvas.save();

        super.dispatchDraw(canvas);

        // The shape was sized to the content box, so it is shifted into place inside the padding.
        canvas.translate(getPaddingLeft(), getPaddingTop());

        if (this.borderWidth > 0 && shape != null) {
            if (this.borderPaint == null) {
                createBorderPaint();
            }

            this.shape.draw(canvas, borderPaint);
        }

        // Unknown modes skip the mask, leaving the children unclipped.
        switch (shapeMode) {
            case 1:
            case 2:
            case 3:
            case 10:
                if (shape != null) {
                    shape.draw(canvas, fillPaint);
                }
                break;
            default:
                break;
        }

        // Undoes the translate.
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w == 0 || h == 0) {
            return;
        }

        // In mode 10 the radius is half the smaller content side. For example, 120×80 with 10px
        // padding all round gives 100×60 content and a radius of 30. The result is a true circle
        // only when the content is square.
        switch (shapeMode) {
            case 10:
                radius = Math.min(w - getPaddingLeft() - getPaddingRight(),
                        h - getPaddingTop() - getPaddingBottom()) / 2.0f;
                break;
            default:
                break;
        }

        // Runs on every non-zero size change and is the first place the shape becomes non-null.
        buildShape();
    }

}
