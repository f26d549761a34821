package com.allaren.hairball.utils.animation;

import android.animation.TypeEvaluator;
import android.graphics.RectF;

public class RectFEvaluator implements TypeEvaluator
{

    private RectF rect;

    public RectFEvaluator()
    {
    }

    public RectFEvaluator(RectF rect)
    {
        this.rect = rect;
    }

    /**
     * Linear interpolation of each edge. For example, left 0 to 100 at fraction 0.25 gives 25.
     */
    public RectF interpolate(float fraction, RectF startValue, RectF endValue)
    {
        float left = startValue.left + (endValue.left - startValue.left) * fraction;
        float top = startValue.top + (endValue.top - startValue.top) * fraction;
        float right = startValue.right + (endValue.right - startValue.right) * fraction;
        float bottom = startValue.bottom + (endValue.bottom - startValue.bottom) * fraction;
        RectF result;
        // With no rect given, a new RectF is returned on every call. With one given, that same
        // object is overwritten and returned each time, so whoever keeps a reference sees it
        // change as the animation runs.
        if (rect == null)
        {
            result = new RectF(left, top, right, bottom);
        }
        else
        {
            rect.set(left, top, right, bottom);
            result = rect;
        }
        return result;
    }

    /**
     * This function returns the result of linearly interpolating the start and end values, with
     * <code>fraction</code> representing the proportion between the start and end values. The
     * calculation is a simple parametric calculation on any <code>RectF</code> object
     * <code>(x1 + (x2 - x1) * fraction)</code>.
     *
     * @param fraction   The fraction from the starting to the ending values
     * @param startValue The start value.
     * @param endValue   The end value.
     * @return A linear interpolation between the start and end values, given the
     * <code>fraction</code> parameter.
     */
    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue)
    {
        return interpolate(fraction, (RectF) startValue, (RectF) endValue);
    }

}
