/*
 * Builds a list screen on BaseRefreshActivity: a RecyclerView with id recycler_view, a
 * CommonStatusView with id state_view and the inherited pull-to-refresh layout. finishDuplicates
 * wires these in order: layout manager, adapter, data observer, scroll listener, status view with
 * retry, then the load-more listener. It stops at the first missing piece. loadData starts a load
 * through the refresh indicator or by calling onRefresh directly, and sets loadingMore.
 * onLoadComplete clears that flag, updates the status view and re-enables pull-to-refresh, so
 * every onRefresh must end in onLoadComplete, otherwise all later loadData calls return false.
 */
package com.allaren.hairball.base;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.allaren.base.adapter.GetMoreAdapter;
import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.Identifiable;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.util.ErrorReporter;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.RecyclerScrollListener;
import com.allaren.hairball.widget.helper.FixLinearLayoutManager;

/**
 * 约定:<br>
 * 1. swipe_refresh<br>
 * 2. recycler_view<br>
 * 3. state_view<br>
 */

public abstract class BaseRefreshStateListActivity<PresenterType extends Identifiable, AdapterType extends HeaderAndFooterAdapter> extends BaseRefreshActivity<PresenterType> implements GetMoreAdapter.OnGetMoreListener {

    private RecyclerScrollListener loadMoreListener;

    /**
     * Passes each scroll's vertical delta and the offset from UiUtils.getScrollOffset to
     * loadMoreListener. It does nothing until a listener is set.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (loadMoreListener != null) {
                loadMoreListener.onScrolled(recyclerView, dy, UiUtils.getScrollOffset(recyclerView));
            }
        }
    };

    protected AdapterType adapter;
    protected RecyclerView recyclerView;

    private CommonStatusView statusView;

    /**
     * Handles only whole-data-set changes. An empty list with status code 0 calls showEmpty, and a
     * non-empty list with any other status code calls showContent. Example: notifyDataSetChanged
     * with 3 items and a non-zero status gives showContent.
     */
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            if (getDataCount() == 0) {
                if (getStatusView().getViewStatus() == 0) {
                    getStatusView().showEmpty();
                }
            } else {
                if (getStatusView().getViewStatus() != 0) {
                    getStatusView().showContent();
                }
            }
        }
    };

    private int getDataCount() {
        // Counts getContentCount by default. Overriding useAdapterItemCount switches to
        // getItemCount. The adapter must already exist.
        return useAdapterItemCount() ? adapter.getItemCount() : adapter.getContentCount();
    }

    /**
     * True from the start of a load until onLoadComplete. While it is set, loadData refuses new
     * loads.
     */
    private boolean loadingMore;

    /**
     * 复写动态切换重试功能是否生效
     */
    protected boolean isRetryEnabled() {
        return true;
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        return new FixLinearLayoutManager(App.appContext, FixLinearLayoutManager.VERTICAL, false);
    }

    protected RecyclerView.ItemDecoration createItemDecoration() {
        return null;
    }

    protected abstract AdapterType createAdapter();

    protected boolean useAdapterItemCount() {
        return false;
    }

    protected final CommonStatusView getStatusView() {
        if (statusView == null) {
            if (!isDestroyed()) {
                statusView = findViewById(R.id.state_view);
            }
        }
        return statusView;
    }

    protected final RecyclerView getRecyclerView() {
        if (recyclerView == null) {
            if (!isDestroyed()) {
                recyclerView = findViewById(R.id.recycler_view);
            }
        }
        return recyclerView;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    public BaseRefreshStateListActivity setLoadMoreListener(RecyclerScrollListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
        return this;
    }

    @Override
    public void onLoadComplete(long delayMillis, boolean isSuccess) {
        // isSuccess is passed on as the parent's isShowContent. Success stops the indicator at
        // once, and failure lets it close after delayMillis.
        super.onLoadComplete(delayMillis, isSuccess);
        updateStatus(isSuccess);
        // Pull-to-refresh is off during a direct load and comes back here, whatever the result.
        setRefreshEnabled(true);
        loadingMore = false;
    }

    protected abstract void bindStatusView(CommonStatusView statusView);

    protected void scrollToPosition(int position) {
        UiUtils.scrollToTopFrom(recyclerView, position);
    }

    protected void updateStatus(boolean isSuccess) {
        // Reads the statusView field directly, so it relies on finishDuplicates having found
        // state_view.
        statusView.showStateForCount(getDataCount(), isSuccess);
    }

    /**
     * @return 是否成功获取更多
     */
    public final boolean loadData(boolean isLoadMore) {
        if (isLoadingMore() || isDestroyed()) {
            return false;
        }
        // With items already shown and isLoadMore true, the load goes through the indicator.
        // super.startRefresh is needed because this class's startRefresh calls loadData(true) and
        // would recurse. Example: 5 items and an idle layout start the indicator and set
        // loadingMore. If the layout is already refreshing, this returns false and the flag stays
        // clear.
        if (getDataCount() > 0 && isLoadMore) {
            boolean success = super.startRefresh(); // 当前页面已有数据
            if (success) {
                loadingMore = true;
            }
            return success;
        }
        // Every other case (an empty list, or isLoadMore false) disables pulling, shows the
        // loading view only when nothing is listed, and calls onRefresh directly.
        setRefreshEnabled(false);
        if (getDataCount() == 0) {
            statusView.showLoading();
        }
        loadingMore = true;
        onRefresh();
        return true;
    }

    @Override
    protected void finishDuplicates(Bundle savedInstanceState) {
        super.finishDuplicates(savedInstanceState);
        // Starts with pull-to-refresh off. The first onLoadComplete turns it on.
        setRefreshEnabled(false);
        recyclerView = findViewById(R.id.recycler_view);
        if (recyclerView == null) {
            ErrorReporter.reportIllegalState("\u8981\u4f7f\u7528BaseStateListActivity\uff0c\u5fc5\u987b\u5728\u5e03\u5c40\u91cc\u9762\u589e\u52a0id\u4e3a\u2018recycler_view\u2019\u7684RecyclerView");
            return;
        }
        recyclerView.setLayoutManager(createLayoutManager());
        RecyclerView.ItemDecoration itemDecoration = createItemDecoration();
        if (itemDecoration != null) {
            recyclerView.addItemDecoration(itemDecoration);
        }
        adapter = createAdapter();
        if (adapter == null) {
            ErrorReporter.reportIllegalState("\u8981\u4f7f\u7528BaseStateListActivity\uff0c\u8bf7\u5728getAdapter\u8fd4\u56de\u4f60\u7684Adapter");
            return;
        }
        recyclerView.setAdapter(adapter);
        if (adapter instanceof GetMoreAdapter) {
            ((GetMoreAdapter) adapter).setOnGetMoreListener(this);
        }
        adapter.registerAdapterDataObserver(adapterObserver);
        getRecyclerView().addOnScrollListener(scrollListener);

        statusView = findViewById(R.id.state_view);
        if (statusView == null) {
            ErrorReporter.reportIllegalState("\u8981\u4f7f\u7528BaseStateListActivity\uff0c\u5fc5\u987b\u5728\u5e03\u5c40\u91cc\u9762\u589e\u52a0id\u4e3a\u2018state_view\u2019\u7684CommonStatusView");
            return;
        }
        if (isRetryEnabled()) {
            // Retry goes through startRefresh, which is loadData(true).
            statusView.setOnRetryClickListener(v -> {
                setRefreshEnabled(false);
                startRefresh();
            });
        }
        bindStatusView(statusView);
        // A subclass that implements RecyclerScrollListener gets scroll callbacks without calling
        // setLoadMoreListener itself.
        if (this instanceof RecyclerScrollListener) {
            setLoadMoreListener((RecyclerScrollListener) this);
        }
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.onDataReady();
            if (adapter.hasObservers()) {
                adapter.unregisterAdapterDataObserver(adapterObserver);
            }
        }
        super.onDestroy();
    }

    @Override
    public final boolean startRefresh() {
        return loadData(true);
    }

    @Override
    public void onLoadMore() {
    }
}
