/*
 * Image view that masks its drawn content to a rounded rectangle or circle and can draw a border
 * along that outline. Attributes set the shape mode, corner radius and border. onSizeChanged
 * builds a RoundRectShape sized to the content area, and onDraw draws the image, then the border,
 * then the shape with a DST_IN paint that keeps only the pixels inside it. Until the view has a
 * non-zero size no shape exists, and the image is drawn unmasked.
 */
package com.allaren.base.widget.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.allaren.base.ResourceIds;
import com.allaren.base.util.AppUtils;

import java.util.Arrays;

@Deprecated
public class ShapedImageView extends BaseImageView
{

    // 1: all corners rounded, 2: first four radii, 3: last four radii, 10: circle
    private int shapeMode = 1;

    /**
     * Built only by updateShape, which runs from onSizeChanged; null until then.
     */
    private Shape shape;
    private Paint fillPaint;

    private Paint borderPaint;
    private float borderWidth;
    private int borderColor;

    private float radius;

    public ShapedImageView(Context context)
    {
        super(context);

        initAttributes(null);
    }

    public ShapedImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initAttributes(attrs);
    }

    public ShapedImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        initAttributes(attrs);
    }

    //=============================init

    @SuppressLint("ObsoleteSdkInt")
    private void initAttributes(AttributeSet attrs)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Drawing into an offscreen layer keeps the DST_IN mask acting on this view's own
            // pixels rather than on whatever lies behind it.
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        if (attrs != null)
        {
            TypedArray array = getContext().obtainStyledAttributes(attrs, ResourceIds.Styleables.ShapedImageView);

            shapeMode = array.getInt(ResourceIds.Styleables.ShapedImageView_shape_mode, shapeMode);
            // Radius defaults to 6dp when attributes are given; with no attributes it stays 0, so
            // corners are square.
            radius = array.getDimension(ResourceIds.Styleables.ShapedImageView_round_radius,
                    AppUtils.dpToPx(getContext(), 6.0f));

            // Doubled because the stroke is centred on the outline and the DST_IN pass removes its
            // outer half: a 2px attribute strokes 4px and leaves 2px visible.
            borderWidth = array.getDimension(ResourceIds.Styleables.ShapedImageView_border_width, 0) * 2;
            borderColor = array.getColor(ResourceIds.Styleables.ShapedImageView_border_color, Color.WHITE);

            array.recycle();
        }

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setFilterBitmap(true);
        fillPaint.setColor(Color.BLACK);
        // Opaque black with DST_IN keeps existing pixels where the shape is drawn and clears
        // everything outside it, which cuts the corners.
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    //=============================shape

    private void updateShape()
    {
        // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left. Modes 2 and 3 round only the top or the bottom pair, and any other unlisted
        // mode leaves all zeros, a plain rectangle.
        float[] radiusArray = new float[8];

        switch (shapeMode)
        {
            case 1:
            case 10:
                Arrays.fill(radiusArray, radius);
                break;
            case 2:
                Arrays.fill(radiusArray, 0, 4, radius);
                break;
            case 3:
                Arrays.fill(radiusArray, 4, 8, radius);
                break;
        }

        shape = new RoundRectShape(radiusArray, null, null);
        // Sized to the content box; onDraw translates by the left and top padding so the shape
        // lines up with it.
        shape.resize(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
    }

    private void initBorderPaint()
    {
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setFilterBitmap(true);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);
    }

    //=============================draw

    @Override
    protected void onDraw(Canvas canvas)
    {
        int save = canvas.getSaveCount();
        canvas.save();

        super.onDraw(canvas);

        canvas.translate(getPaddingLeft(), getPaddingTop());

        if (borderWidth > 0 && shape != null)
        {
            // Created on the first border draw, so it captures borderWidth and borderColor as they
            // are at that moment.
            if (borderPaint == null)
            {
                initBorderPaint();
            }

            shape.draw(canvas, borderPaint);
        }

        switch (shapeMode)
        {
            case 1:
            case 2:
            case 3:
            case 10:
                if (shape != null)
                {
                    shape.draw(canvas, fillPaint);
                }
                break;
        }

        canvas.restoreToCount(save);
    }

    //==================================super

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w != 0 && h != 0)
        {
            switch (shapeMode)
            {
                case 10:
                    // Half the smaller content side: 200 by 120 gives 60, which makes a full
                    // circle only when the content is square.
                    radius = Math.min(w - getPaddingLeft() - getPaddingRight(),
                            h - getPaddingTop() - getPaddingBottom()) * 1.0f / 2;
                    break;
            }

            updateShape();
        }
    }

    //=============================get/set method

    public void setRadius(float radius)
    {
        // Only stored here; the shape is rebuilt in onSizeChanged, so a new radius appears after
        // the next size change.
        this.radius = radius;
    }

}
