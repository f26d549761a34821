/*
 * Adds two independent behaviours to GridLayoutManager: a flag checked ahead of the base class's
 * scroll answers, and a guard around each layout pass. The flag takes effect the next time
 * RecyclerView asks whether it may scroll, and setScrollEnabled(true) restores the base behaviour.
 */
package com.allaren.hairball.widget.helper;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.allaren.base.util.Dispatcher;

/**
 * GridLayoutManager whose scrolling can be switched off (LoadMoreAdapter does so while it
 * changes the footer), and which logs instead of crashing on RecyclerView's "Inconsistency
 * detected" IndexOutOfBoundsException during layout.
 */
public class FixGridLayoutManager extends GridLayoutManager {

    /**
     * Starts true, so the manager scrolls like a plain GridLayoutManager until it is told
     * otherwise.
     */
    private boolean scrollEnabled = true;

    public FixGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public FixGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public FixGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean canScrollVertically() {
        // Both must hold: false blocks this axis whatever the orientation, while true defers to
        // the base class's orientation check.
        return scrollEnabled && super.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return scrollEnabled && super.canScrollHorizontally();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Only IndexOutOfBoundsException is caught; the pass ends at the throw without
            // rethrowing, and other exception types still propagate.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Dispatcher.error(e);
        }
    }
}
