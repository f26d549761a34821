/*
 * Provides a list activity without pull-to-refresh: a RecyclerView with id recycler_view and a
 * CommonStatusView with id state_view, both set up in finishDuplicates. loadData shows the loading
 * view when the list is empty and calls the subclass's fetchData. The subclass reports back
 * through onLoadFinished, which updates the status view and clears loadingMore. Retry clicks call
 * loadData again, and a data observer keeps the status view in step with later data changes.
 * onDestroy detaches the observer, the get-more listener, all scroll listeners and the first item
 * decoration.
 */
package com.allaren.hairball.base;

import android.os.Bundle;
import android.support.annotation.CallSuper;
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
 * 约定: <br>
 * 1. recycler_view <br>
 * 2. state_view <br>
 */
public abstract class BaseStateListActivity<PresenterType extends Identifiable, AdapterType extends HeaderAndFooterAdapter> extends
        HairballBaseActivity<PresenterType> implements GetMoreAdapter.OnGetMoreListener {

    private RecyclerScrollListener loadMoreListener;
    /**
     * Forwards the vertical delta and the UiUtils.getScrollOffset value to loadMoreListener once
     * one is set.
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
     * Fires only on whole-data-set changes. A count of 0 with status code 0 calls showEmpty, and
     * any items with a non-zero status code call showContent.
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
        // Content count by default, or the full item count if useAdapterItemCount is overridden.
        // Needs a non-null adapter.
        return useAdapterItemCount() ? adapter.getItemCount() : adapter.getContentCount();
    }

    private void updateStatus(boolean isSuccess) {
        // showStateForCount picks the state from the item count and the success flag. statusView
        // must already be found.
        statusView.showStateForCount(getDataCount(), isSuccess);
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

    protected abstract void bindStatusView(CommonStatusView statusView);

    public boolean loadData() {
        // Refuses while a fetch is running or after destroy. Only onLoadFinished clears the flag,
        // so every fetchData must end in onLoadFinished.
        if (loadingMore || isDestroyed()) {
            return false;
        }
        loadingMore = true;
        // Example: with 0 items the loading view appears before fetchData runs. With 4 items the
        // list stays visible while fetching.
        if (getDataCount() <= 0) {
            statusView.showLoading();
        }
        fetchData();
        return true;
    }

    private boolean loadingMore;

    protected abstract void fetchData();

    public void setLoadMoreListener(RecyclerScrollListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void onLoadFinished(boolean isSuccess) {
        updateStatus(isSuccess);
        loadingMore = false;
    }

    @Override
    protected void finishDuplicates(Bundle savedInstanceState) {
        super.finishDuplicates(savedInstanceState);
        recyclerView = findViewById(R.id.recycler_view);
        if (recyclerView == null) {
            ErrorReporter.reportIllegalState("\u8981\u4f7f\u7528BaseStateListFragment\uff0c\u5fc5\u987b\u5728\u5e03\u5c40\u91cc\u9762\u589e\u52a0id\u4e3a\u2018recycler_view\u2019\u7684RecyclerView");
            return;
        }
        recyclerView.setLayoutManager(createLayoutManager());
        RecyclerView.ItemDecoration itemDecoration = createItemDecoration();
        if (itemDecoration != null) {
            recyclerView.addItemDecoration(itemDecoration);
        }

        // Here the status view and its retry handler are set up before the adapter is created.
        statusView = findViewById(R.id.state_view);
        if (statusView == null) {
            ErrorReporter.reportIllegalState("\u8981\u4f7f\u7528BaseStateListFragment\uff0c\u5fc5\u987b\u5728\u5e03\u5c40\u91cc\u9762\u589e\u52a0id\u4e3a\u2018state_view\u2019\u7684CommonStatusView");
            return;
        }
        // Retry goes through loadData, so it respects the loadingMore guard.
        statusView.setOnRetryClickListener(v -> loadData());
        bindStatusView(statusView);
        adapter = createAdapter();
        if (adapter == null) {
            ErrorReporter.reportIllegalState("\u8981\u4f7f\u7528BaseStateListFragment\uff0c\u8bf7\u5728getAdapter\u8fd4\u56de\u4f60\u7684Adapter");
            return;
        }
        recyclerView.setAdapter(adapter);
        if (adapter instanceof GetMoreAdapter) {
            ((GetMoreAdapter) adapter).setOnGetMoreListener(this);
        }
        adapter.registerAdapterDataObserver(adapterObserver);
        getRecyclerView().addOnScrollListener(scrollListener);
        // Subclasses implementing RecyclerScrollListener are registered automatically.
        if (this instanceof RecyclerScrollListener) {
            setLoadMoreListener((RecyclerScrollListener) this);
        }
    }

    @Override
    @CallSuper
    protected void onDestroy() {
        // super.onDestroy runs first. The adapter and RecyclerView are detached afterwards.
        super.onDestroy();
        if (adapter != null) {
            adapter.onDataReady();
            if (adapter.hasObservers()) {
                adapter.unregisterAdapterDataObserver(adapterObserver);
            }
            if (adapter instanceof GetMoreAdapter) {
                ((GetMoreAdapter) adapter).setOnGetMoreListener(null);
            }
        }
        try {
            recyclerView.clearOnScrollListeners();
            if (recyclerView != null) {
                // Only the decoration at index 0 is removed. Any exception from this block is
                // swallowed so that destruction completes.
                RecyclerView.ItemDecoration itemDecoration = recyclerView.getItemDecorationAt(0);
                if (itemDecoration != null) {
                    recyclerView.removeItemDecoration(itemDecoration);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Empty by default. Override it to respond to the adapter's get-more callback.
     */
    @Override
    public void onLoadMore() {

    }

    @Override
    protected Class<PresenterType> getPresenterClass() {
        return null;
    }
}
