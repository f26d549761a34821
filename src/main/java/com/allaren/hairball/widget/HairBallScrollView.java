/*
 * A ScrollView whose measured height is capped by the hsv_maxHeight attribute: the constructor
 * reads the cap once, and onMeasure rewrites the height spec whenever the offered size is larger
 * than it.
 */
package com.allaren.hairball.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.allaren.hairball.R;

public class HairBallScrollView extends ScrollView
{
    int maxHeight;

    public HairBallScrollView(Context context)
    {
        this(context, null);
    }

    public HairBallScrollView(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public HairBallScrollView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // 获取属性值
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.HairBallScrollView);
        // A missing attribute gives -1, and any value not above zero turns the cap off in
        // onMeasure.
        maxHeight = array.getDimensionPixelOffset(R.styleable.HairBallScrollView_hsv_maxHeight, -1);

        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int height = MeasureSpec.getSize(heightMeasureSpec);

        try
        {
            int mode = MeasureSpec.getMode(heightMeasureSpec);

            // Example: with a 300px cap, AT_MOST 800 becomes AT_MOST 300, while an offer of 200 is
            // left alone; the original mode is kept, so EXACTLY stays exact at the capped size.
            if (maxHeight > 0 && height > maxHeight)
            {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, mode);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
