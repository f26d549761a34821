/*
 * Relative layout that makes its height the exact width scaled by a proportion attribute,
 * defaulting to 1.0 for a square. An exact width of 200 with proportion 0.5 gives an exact height
 * of 100 before RelativeLayout measures its children. A non-exact or zero width leaves the height
 * spec untouched.
 */
package com.allaren.base.widget.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.allaren.base.ResourceIds;

public class RectangleRelativeLayout extends RelativeLayout
{

    /**
     * Set only in the constructor from the rr_proportion attribute.
     */
    private float proportion = 1.0f;

    public RectangleRelativeLayout(Context context)
    {
        this(context, null);
    }

    public RectangleRelativeLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RectangleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        TypedArray array = getContext().obtainStyledAttributes(attrs, ResourceIds.Styleables.RectangleRelativeLayout);

        proportion = array.getFloat(ResourceIds.Styleables.RectangleRelativeLayout_rr_proportion, 1.0f);

        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Height follows the measured width scaled by proportion
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)
        {
            // This is the exact width given for this measure pass. If it is 0, the
            // incoming height spec is used unchanged.
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

            if (measuredWidth > 0)
            {
                // The cast drops the fraction: 250 wide at 0.3 gives 75.0, while 251 gives 75.3
                // and so also 75.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (measuredWidth * proportion), MeasureSpec.EXACTLY);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
