package com.allaren.hairball.widget.recyclerview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.allaren.widget.layout.BaseRecyclerView;

/**
 * All constructors funnel into the three-argument one, with null attributes and style 0 as
 * defaults.
 */
public class HairBallRecyclerView extends BaseRecyclerView
{

    public HairBallRecyclerView(Context context)
    {
        this(context, null);
    }

    public HairBallRecyclerView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public HairBallRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only delegates to the superclass layout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
    }

}
