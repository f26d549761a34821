/*
 * Subclass of BaseRecyclerView that adds no behavior: its constructors chain down to the
 * three-argument one, with null attributes and a default style of 0.
 */
package com.allaren.hairball.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.allaren.widget.layout.BaseRecyclerView;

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

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Layout is left entirely to the superclass.
        super.onLayout(changed, l, t, r, b);
    }
}
