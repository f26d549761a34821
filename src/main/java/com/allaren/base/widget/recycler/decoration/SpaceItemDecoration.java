/*
 * The Builder holds the space and orientation until build. The decoration then only reserves item
 * offsets and draws nothing. RecyclerView calls getItemOffsets for each child, and it puts the gap
 * on the item's leading side: left for horizontal, top otherwise.
 */
package com.allaren.base.widget.recycler.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Empty space of {@code space} pixels between neighbouring items, along the given orientation
 * (RecyclerView.VERTICAL by default). The first item gets none.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;
    private final int orientation;

    private SpaceItemDecoration(int space, int orientation) {
        this.space = space;
        this.orientation = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Position 0 and RecyclerView.NO_POSITION (-1) both get 0, so only items after the first
        // are pushed away from their predecessor.
        int gap = position > 0 ? space : 0;
        // Any orientation value other than RecyclerView.HORIZONTAL is laid out as vertical.
        if (orientation == RecyclerView.HORIZONTAL) {
            outRect.set(gap, 0, 0, 0);
        } else {
            outRect.set(0, gap, 0, 0);
        }
    }

    public static class Builder {

        private int space;
        /**
         * space stays 0 unless set, which gives items no gap.
         */
        private int orientation = RecyclerView.VERTICAL;

        public Builder(Context context) {
        }

        public Builder space(int space) {
            this.space = space;
            return this;
        }

        public Builder orientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public SpaceItemDecoration build() {
            return new SpaceItemDecoration(space, orientation);
        }
    }
}
