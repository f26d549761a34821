/*
 * Splits a fixed spacing between the columns of a RecyclerView grid so every cell gets the same
 * total horizontal inset, with an optional leading header that gets no offsets.
 */
package com.allaren.hairball.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean reverseSpacing;
    private boolean hasHeader = false;
    private boolean includeEdge = false;

    public GridSpacingDecoration(int spanCount, int spacing, boolean reverseSpacing, boolean hasHeader) {
        this(spanCount, spacing, reverseSpacing, hasHeader, false);
    }

    public GridSpacingDecoration(int spanCount, int spacing, boolean reverseSpacing, boolean hasHeader, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.reverseSpacing = reverseSpacing;
        this.hasHeader = hasHeader;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // With a header the first adapter item (and NO_POSITION) drops below zero and is skipped.
        position -= (hasHeader ? 1 : 0);
        if (position >= 0) {
            final int column = position % spanCount;

            if (reverseSpacing) {
                // Reversed, outer edges get the full spacing: spanCount 3, spacing 30 gives
                // left/right 30/10, 20/20, 10/30.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                // Only the first row gets a top inset, and only when includeEdge is false.
                if (position < spanCount && !includeEdge) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            } else {
                // Otherwise outer edges get none: the same values give 0/20, 10/10, 20/0, and
                // neighbouring gaps still sum to 30.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                if (position < spanCount && !includeEdge) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            }
        }
    }
}
