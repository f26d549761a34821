/*
 * Measures a RecyclerView to wrap its whole content by measuring every adapter item, not only the
 * visible ones. For each position, measureItem takes a view from the recycler, measures it, and
 * hands it back. The item is measured with the parent's spec on the cross axis and an unspecified
 * spec on the scroll axis. onMeasure sums the sizes along the orientation, takes the largest size
 * across it, and then lets an EXACTLY spec override either total.
 */
package com.allaren.hairball.widget.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.util.ErrorReporter;

public class FullyLinearLayoutManager extends LinearLayoutManager
{

    private static final String TAG = FullyLinearLayoutManager.class.getSimpleName();
    /**
     * Scratch output reused for every item: [0] is the width and [1] the height, both including
     * margins.
     */
    private int[] childSize = new int[2];

    public FullyLinearLayoutManager(Context context)
    {
        super(context);
    }

    public FullyLinearLayoutManager(Context context, int orientation, boolean reverseLayout)
    {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec)
    {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);

        int width = 0;
        int height = 0;
        for (int i = 0; i < getItemCount(); i++)
        {
            // The scroll axis is left unspecified so each item reports its natural length, while
            // the cross axis passes the parent's spec through.
            measureItem(recycler, i, getOrientation() == HORIZONTAL
                            ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED) : widthSpec,
                    getOrientation() == HORIZONTAL
                            ? heightSpec : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    childSize);
            if (getOrientation() == HORIZONTAL)
            {
                width += childSize[0];
                height = childSize[1] > height ? childSize[1] : height;
            }
            else
            {
                height += childSize[1];
                width = childSize[0] > width ? childSize[0] : width;
            }
        }

        // For example, a vertical list with item heights 40, 60 and 50 totals 150. Only EXACTLY
        // replaces that total; AT_MOST and UNSPECIFIED keep it unclamped, and falling through into
        // the empty cases has no effect.
        switch (widthMode)
        {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        switch (heightMode)
        {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        setMeasuredDimension(width, height);
    }

    private void measureItem(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] result)
    {
        // Zeroed first so that a null view adds nothing to the totals.
        result[0] = 0;
        result[1] = 0;
        try
        {
            View child = recycler.getViewForPosition(position);
            if (child != null)
            {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The layout manager's padding is removed from the available size before the
                // item's own width and height params are resolved.
                int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                        getPaddingLeft() + getPaddingRight(), lp.width);
                int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                        getPaddingTop() + getPaddingBottom(), lp.height);
                child.measure(childWidthSpec, childHeightSpec);
                result[0] = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                result[1] = child.getMeasuredHeight() + lp.bottomMargin + lp.topMargin;
                // Returns the measured view to the recycler so a later layout can reuse it.
                recycler.recycleView(child);
            }
        }
        catch (Exception e)
        {
            // The exception is reported and swallowed. The item then counts as zero size.
            ErrorReporter.report(e);
        }
    }
}
