/*
 * Clips a FrameLayout's drawn children to a rounded rectangle, a top-rounded or bottom-rounded
 * rectangle, or a circle, with an optional stroke. initAttrs reads the settings from the
 * ShapedImageView attributes and prepares a DST_IN paint on a hardware layer. onSizeChanged builds
 * the RoundRectShape for the content area. dispatchDraw draws the children, then the stroke, then
 * the shape with that paint, so that only pixels inside the shape remain.
 */
package com.allaren.hairball.widget.layout;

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

import com.allaren.hairball.R;
import com.allaren.hairball.utils.AppUtils;

import java.util.Arrays;

/**
 * 自定义形状的FrameLayout，按形状裁剪子视图
 */
public class ShapedLayout extends FrameLayout
{

    private Shape shape;

    /**
     * 1, 2, 3 and 10 select a shape; with any other value no mask is drawn and the children stay
     * unclipped.
     */
    private int shapeType = 1;
    private float radius;

    private float strokeWidth;
    private int strokeColor;

    private Paint strokePaint, shapePaint;

    public ShapedLayout(Context context)
    {
        super(context);
        initAttrs(null);
    }

    public ShapedLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttrs(attrs);
    }

    public ShapedLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs);
    }

    private void updateShape()
    {
        // Eight radii, one x/y pair per corner clockwise from top-left, as RoundRectShape expects:
        // indices 0–3 are the top corners and 4–7 the bottom corners.
        float[] roundArray = new float[8];

        switch (shapeType)
        {
            // 圆角矩形、正圆
            case 1:
            case 10:
            {
                // For type 10 the radius has already been set in onSizeChanged to half the shorter
                // side, which turns the rounded rectangle into a circle.
                Arrays.fill(roundArray, (float) radius);
                break;
            }

            // 上圆角矩形
            case 2:
            {
                Arrays.fill(roundArray, 0, 4, (float) radius);
                break;
            }

            // 下圆角矩形
            case 3:
            {
                Arrays.fill(roundArray, 4, 8, (float) radius);
                break;
            }

            default:
                break;
        }

        shape = new RoundRectShape(roundArray, null, null);
        // The shape is sized to the content area. updateShape first runs from onSizeChanged with a
        // nonzero size (setRadius rebuilds only a shape that exists), so shape stays null until then.
        shape.resize(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
    }

    private void initAttrs(AttributeSet attrs)
    {
        // DST_IN needs the children and the mask drawn into one offscreen layer, which the
        // hardware layer provides, so the mask clears only this view's own pixels.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        if (attrs != null)
        {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                    R.styleable.ShapedImageView);
            shapeType = typedArray.getInt(R.styleable.ShapedImageView_siv_shapeType, shapeType);

            radius = typedArray.getDimension(R.styleable.ShapedImageView_siv_radius, AppUtils.dpToPx(getContext(), 6));

            // The width is doubled because the stroke is centred on the outline and the mask drawn
            // after it removes the outer half, so the visible width matches the attribute.
            strokeWidth = typedArray.getDimension(R.styleable.ShapedImageView_siv_strokeWidth, 0) * 2;
            strokeColor = typedArray.getColor(R.styleable.ShapedImageView_siv_strokeColor, Color.WHITE);
            typedArray.recycle();
        } else
        {
            radius = AppUtils.dpToPx(getContext(), 6);

            strokeWidth = 0;
            strokeColor = Color.WHITE;
        }

        shapePaint = new Paint();
        shapePaint.setAntiAlias(true);
        shapePaint.setFilterBitmap(true);
        shapePaint.setColor(Color.BLACK);
        // DST_IN keeps what is already drawn only where this opaque paint covers, so the color
        // only supplies alpha.
        shapePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /**
     * Created lazily on the first draw that needs a stroke, using the width and color read in
     * initAttrs.
     */
    private void initStrokePaint()
    {
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setFilterBitmap(true);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // super.dispatchDraw runs before the translate so the children keep normal coordinates.
        // The shape is then drawn offset by the padding to match the content area it was sized to,
        // and restoreToCount undoes the translate.
        int count = canvas.save();
        super.dispatchDraw(canvas);
        canvas.translate(getPaddingLeft(), getPaddingTop());

        // The stroke is drawn first so the mask drawn after it trims the stroke along with the
        // children.
        if (strokeWidth > 0 && shape != null)
        {
            if (strokePaint == null) initStrokePaint();

            shape.draw(canvas, strokePaint);
        }

        switch (shapeType)
        {
            case 1:
            case 2:
            case 3:
            case 10:
            {
                if (shape != null) shape.draw(canvas, shapePaint);
                break;
            }

            default:
                break;
        }

        canvas.restoreToCount(count);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left ,top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // Zero sizes are skipped so that updateShape never builds a shape with an empty area.
        if (w != 0 && h != 0)
        {
            switch (shapeType)
            {
                // 正圆，半径取内容区短边的一半
                case 10:
                {
                    // Example: 100 × 80 with 10 px padding on every side gives a content area of
                    // 80 × 60 and a radius of 30.
                    radius = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom()) / 2.0F;
                    break;
                }

                default:
                    break;
            }

            updateShape();
        }
    }

    /**
     * A shape already built is rebuilt with the new radius and redrawn.
     */
    public void setRadius(float radius)
    {
        // Before the first onSizeChanged only the field changes; the shape built later uses it,
        // except for type 10, where onSizeChanged overwrites it.
        this.radius = radius;
        if (shape != null)
        {
            updateShape();
        }
        invalidate();
    }
}
