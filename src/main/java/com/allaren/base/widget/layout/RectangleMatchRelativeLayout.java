/*
 * Relative layout measured with its width spec reused as the height spec, copying both mode and
 * size.
 */
package com.allaren.base.widget.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RectangleMatchRelativeLayout extends RelativeLayout
{

    public RectangleMatchRelativeLayout(Context context)
    {
        this(context, null);
    }

    public RectangleMatchRelativeLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RectangleMatchRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * An exact width of 300 gives an exact height of 300; a width spec that is not exact only
     * bounds the height by the same value, so the result is forced square only when the width is
     * exact.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Square: height uses the width spec
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
