/*
 * Extends the paging list adapter base with a footer that shows either a loading spinner or an end
 * or failure mark. It also adds a capped load-more threshold and gates loading on network
 * connectivity. The footer views are looked up once in initLoadMoreView. Every state method calls
 * its base version and then hides the mark, so only showLoadFailed and showEndMessage leave the
 * mark visible. Subclasses supply the content rows and may override onItemVisible, which
 * notifyVisibleHolders drives. Calling setHasStableIds also installs a single observer that pauses
 * scrolling on full data-set changes.
 */
package com.allaren.hairball.base.loadmore;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.allaren.base.adapter.GetMoreAdapter;
import com.allaren.hairball.R;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.widget.helper.FixGridLayoutManager;
import com.allaren.hairball.widget.helper.FixLinearLayoutManager;

public abstract class LoadMoreAdapter extends GetMoreAdapter {

    /**
     * Handed to the base class through getTriggerCount; setTriggerCount keeps it within 1 to 9.
     */
    private int triggerCount = 9;
    private ImageView emptyMarkView;
    private ProgressBar loadingBar;
    @ColorInt
    private int footerBackgroundColor = Color.WHITE;
    /**
     * Created and registered on the first setHasStableIds call, and null until then.
     */
    private RecyclerView.AdapterDataObserver dataObserver;

    public LoadMoreAdapter(Context context, RecyclerView recyclerView) {
        this(context, recyclerView, R.layout.item_footer_refresh);
    }

    public LoadMoreAdapter(Context context, RecyclerView recyclerView, @LayoutRes int resource) {
        super(context, recyclerView, resource);
    }

    @Override
    protected void initLoadMoreView(Context context, RecyclerView recyclerView, @LayoutRes int resource) {
        super.initLoadMoreView(context, recyclerView, resource);
        // Both lookups must run before hideLoadMore below, because the overridden hideLoadMore
        // writes to emptyMarkView.
        emptyMarkView = footerView.findViewById(R.id.iv_mark);
        loadingBar = footerView.findViewById(R.id.pb_loading);
        emptyMarkView.setVisibility(View.GONE);
        hideLoadMore();

        if (footerBackgroundColor != -1) {
            footerView.setBackgroundColor(footerBackgroundColor);
        }
    }

    /**
     * item 变得可见时 在 notifyVisibleHolders 中触发
     */
    protected void onItemVisible(RecyclerView.ViewHolder viewHolder) {

    }

    @Override
    public void showEndMessage(@Nullable String endMessage) {
        // Routes every end message through showLoadFailed with the mark shown.
        showLoadFailed(endMessage, true);
    }

    public void showLoadFailed(@Nullable String failedMessage, boolean showMark) {
        // Calls the base showEndMessage directly, because calling this class's override would loop
        // back into showLoadFailed without end.
        super.showEndMessage(failedMessage);
        emptyMarkView.setVisibility(showMark ? View.VISIBLE : View.GONE);
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    protected boolean isLoadMoreEnabled() {
        // Load-more is allowed only while the shared NetworkMonitor reports a connection.
        return NetworkMonitor.getInstance().isConnected();
    }

    @Override
    public void showLoading() {
        super.showLoading();
        emptyMarkView.setVisibility(View.GONE);
    }

    @Override
    public void resetLoadMore() {
        super.resetLoadMore();
        emptyMarkView.setVisibility(View.GONE);
    }

    @Override
    public void hideLoadMore() {
        super.hideLoadMore();
        emptyMarkView.setVisibility(View.GONE);
    }

    /**
     * 0<triggerCount<=9
     * 加载更多阈值
     */
    public LoadMoreAdapter setTriggerCount(int triggerCount) {
        // Zero and negative values are ignored and the previous threshold is kept. Larger values
        // are capped, so 15 becomes 9 and 4 stays 4; the adapter is returned for chaining.
        if (triggerCount > 0) {
            this.triggerCount = Math.min(triggerCount, 9);
        }
        return this;
    }

    @Override
    protected int getTriggerCount() {
        return triggerCount;
    }

    public boolean tryTriggerLoadMore() {
        return loadState == 3;
    }

    /**
     * 对当前可见的每个 item 调用 onItemVisible
     */
    public final void notifyVisibleHolders() {
        if (recyclerView != null) {
            RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
            // Only LinearLayoutManager and its subclasses are handled; with any other manager
            // nothing is notified.
            if (manager != null && manager instanceof LinearLayoutManager) {
                int firstPosition = ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
                int lastPosition = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
                for (int i = firstPosition; i <= lastPosition; i++) {
                    // Positions without an attached holder give null and are skipped. Holders of
                    // any view type in the range reach onItemVisible, so overrides should check
                    // the type.
                    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
                    if (viewHolder != null) {
                        onItemVisible(viewHolder);
                    }
                }
            }
        }
    }

    /**
     * 数据变化时暂时禁止 {@link FixGridLayoutManager} 与 {@link FixLinearLayoutManager} 滚动，下一帧再恢复
     */
    @Override
    public void setHasStableIds(boolean stableIds) {
        super.setHasStableIds(stableIds);

        // The guard makes repeated setHasStableIds calls register only one observer.
        if (dataObserver == null) {
            dataObserver = new RecyclerView.AdapterDataObserver() {

                @Override
                public void onChanged() {
                    // Only the full-change callback is handled, so range notifications such as
                    // item inserts do not pause scrolling.
                    super.onChanged();
                    if (recyclerView != null) {
                        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                        if (layoutManager instanceof FixGridLayoutManager) {
                            ((FixGridLayoutManager) layoutManager).setScrollEnabled(false);
                            // Scrolling is disabled and any running fling is stopped, then
                            // scrolling is re-enabled from a runnable posted to the view's queue.
                            // The posted lambda targets the manager captured here, even if the
                            // RecyclerView's manager is replaced in the meantime.
                            recyclerView.stopScroll();
                            recyclerView.post(() -> ((FixGridLayoutManager) layoutManager).setScrollEnabled(true));
                        } else if (layoutManager instanceof FixLinearLayoutManager) {
                            ((FixLinearLayoutManager) layoutManager).setScrollEnabled(false);
                            recyclerView.stopScroll();
                            recyclerView.post(() -> ((FixLinearLayoutManager) layoutManager).setScrollEnabled(true));
                        }
                    }
                }
            };

            registerAdapterDataObserver(dataObserver);
        }
    }
}
