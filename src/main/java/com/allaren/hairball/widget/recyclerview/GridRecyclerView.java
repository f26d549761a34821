package com.allaren.hairball.widget.recyclerview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.GridLayoutAnimationController;

/**
 * 应用于 GridLayoutManager 垂直动画
 */
public class GridRecyclerView extends HairBallRecyclerView
{

    public GridRecyclerView(Context context)
    {
        super(context);
    }

    public GridRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GridRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * 对于宫格动画，反向布局（避免从最后一行最后一列出现）
     */
    @Override
    protected void attachLayoutAnimationParameters(View child,
        ViewGroup.LayoutParams params, int index, int count) {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();

        // Only grid layouts with an adapter get grid parameters; anything else keeps the default
        // per-child parameters.
        if (getAdapter() != null && layoutManager instanceof GridLayoutManager) {
            // The cast requires any existing parameters to be grid ones; other types throw
            // ClassCastException.
            GridLayoutAnimationController.AnimationParameters animationParams = (GridLayoutAnimationController.AnimationParameters) params.layoutAnimationParameters;
            if (animationParams == null) {
                // If there are no animation parameters, create new once and attach them to
                // the LayoutParams.
                animationParams = new GridLayoutAnimationController.AnimationParameters();
                params.layoutAnimationParameters = animationParams;
            }

            // Next we are storing some generic information, how many elements we
            // have and how is the index of the current child.
            animationParams.count = count;
            animationParams.index = index;

            // We have two more parameters we want to fill in, the number of columns
            // as well as the current column this item is in. Therefore we have to
            // cast the LayoutManager into an GridLayoutManager.
            final int columns = ((GridLayoutManager) layoutManager)
                .getSpanCount();
            animationParams.columnsCount = columns;
            // Rounded up: 7 children in 3 columns give 3 rows.
            animationParams.rowsCount = (count + columns - 1) / columns;

            // Column and row are counted from the last item, so the animation runs reversed.
            animationParams.column = columns - 1 - (count - 1 - index) % columns;

            // With 6 children in 3 columns, index 5 gets column 2, row 1 and index 0 gets column
            // 0, row 0.
            animationParams.row = animationParams.rowsCount - 1 - (count - 1 - index) / columns;

        } else {
            super.attachLayoutAnimationParameters(child, params, index, count);
        }
    }

}
