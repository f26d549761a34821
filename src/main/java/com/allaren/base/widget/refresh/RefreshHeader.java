/*
 * Defines the header that SwipeRefreshLayout drives: it supplies the header view and its trigger
 * and refresh offsets, and receives position and state callbacks.
 */
package com.allaren.base.widget.refresh;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

public interface RefreshHeader extends SwipeRefreshLayout.ScrollListener {

    View createView(ViewGroup parent, Context context);

    void reset();

    int getTriggerOffset();

    int getRefreshOffset();

    int getStyle();

    boolean isPinned();

    class HeaderFactory {

        @NonNull
        static RefreshHeader create(Context context, int style) {
            return new RefreshHeaderView(context);
        }
    }
}
