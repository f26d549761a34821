/*
 * Builds a list fragment on BaseRefreshFragment: a RecyclerView with id recycler_view, a
 * CommonStatusView with id state_view and the inherited swipe_refresh layout. onViewCreated wires
 * them after the parent has attached the refresh listener, stopping at the first missing view or
 * adapter. onDestroyView undoes that wiring before the parent's teardown. loadData and
 * startRefresh start loads and set loadingMore. Only onLoadComplete clears it, and it also updates
 * the status view and re-enables pull-to-refresh. A data observer switches between the empty and
 * content states as the adapter's data changes.
 */
package com.allaren.hairball.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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
public abstract class BaseStateListFragment<PresenterType extends Identifiable, AdapterType extends HeaderAndFooterAdapter> extends
        BaseRefreshFragment<PresenterType> implements GetMoreAdapter.OnGetMoreListener {

    private RecyclerScrollListener loadMoreListener;
    /**
     * onScrollStateChanged only calls super. onScrolled passes dy and the UiUtils.getScrollOffset
     * value to loadMoreListener when one is set.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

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
     * Runs on whole-data-set changes only. Example: 0 items with status code 0 gives showEmpty,
     * and 2 items with status code 3 give showContent.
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

    /**
     * Set when a load starts and cleared only in onLoadComplete. While it is true, loadData
     * returns false.
     */
    private boolean loadingMore;

    public boolean isLoadingMore() {
        return loadingMore;
    }

    // 自定义的设置方法
    public BaseStateListFragment setLoadMoreListener(RecyclerScrollListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
        return this;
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
            // These lazy lookups only run once rootView is set. Before that both getters return
            // null.
            if (rootView != null) {
                statusView = findView(R.id.state_view);
            }
        }
        return statusView;
    }

    protected final RecyclerView getRecyclerView() {
        if (recyclerView == null) {
            if (rootView != null) {
                recyclerView = findView(R.id.recycler_view);
            }
        }
        return recyclerView;
    }

    protected abstract void bindStatusView(CommonStatusView statusView);

    public void onLoadComplete(long delayMillis, boolean isSuccess) {
        // isSuccess becomes the parent's isShowContent. Success stops the indicator now, and
        // failure closes it after delayMillis if it is still refreshing.
        super.onLoadComplete(delayMillis, isSuccess);
        updateStatus(isSuccess);
        // Undoes the setRefreshEnabled(false) made at view creation or at a direct load.
        setRefreshEnabled(true);
        loadingMore = false;
    }

    private void updateStatus(boolean isSuccess) {
        statusView.showStateForCount(getDataCount(), isSuccess);
    }

    private int getDataCount() {
        return useAdapterItemCount() ? adapter.getItemCount() : adapter.getContentCount();
    }

    /**
     * @return 是否成功请求数据
     */
    public final boolean loadData(boolean isAbsoluteRefresh) {
        // Every onRefresh must end in onLoadComplete, or this guard blocks all later loads.
        if (isLoadingMore() || isDestroyedFlag()) {
            return false;
        }
        int visibleCount = getDataCount();
        // With items shown and isAbsoluteRefresh true, the indicator drives the load.
        // super.startRefresh is required because this class's startRefresh calls loadData(true)
        // and would recurse. Example: 6 items and an idle layout start the indicator, set
        // loadingMore and return true. If the layout is already refreshing, this returns false.
        if (visibleCount > 0 && isAbsoluteRefresh) {
            boolean started = super.startRefresh(); // 当前页面已有数据
            if (started) {
                loadingMore = true;
            }
            return started;
        } else {
            // An empty list, or isAbsoluteRefresh false, disables pulling, shows the loading view
            // only if nothing is listed, and calls onRefresh directly.
            setRefreshEnabled(false);
            if (getDataCount() == 0) {
                statusView.showLoading();
            }
            loadingMore = true;
            onRefresh();
            return true;
        }
    }

    @Override
    public final boolean startRefresh() {
        return loadData(true);
    }

    @Override
    public void onDestroyView() {
        // The adapter is detached here, before super.onDestroyView runs.
        if (adapter != null) {
            adapter.onDataReady();
            if (adapter.hasObservers()) {
                adapter.unregisterAdapterDataObserver(adapterObserver);
            }
            if (adapter instanceof GetMoreAdapter) {
                ((GetMoreAdapter) adapter).setOnGetMoreListener(null);
            }
        }
        // Any exception during teardown is printed, and super.onDestroyView still runs.
        try {
            if (recyclerView != null) {
                recyclerView.clearOnScrollListeners();
                // Only the first item decoration is removed.
                RecyclerView.ItemDecoration itemDecoration = recyclerView.getItemDecorationAt(0);
                if (itemDecoration != null) {
                    recyclerView.removeItemDecoration(itemDecoration);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pulling stays off until the first onLoadComplete.
        setRefreshEnabled(false);
        recyclerView = findView(R.id.recycler_view);
        if (recyclerView == null) {
            ErrorReporter.reportIllegalState("\u8981\u4f7f\u7528BaseStateListFragment\uff0c\u5fc5\u987b\u5728\u5e03\u5c40\u91cc\u9762\u589e\u52a0id\u4e3a\u2018recycler_view\u2019\u7684RecyclerView");
            return;
        }
        recyclerView.setLayoutManager(createLayoutManager());
        RecyclerView.ItemDecoration dividerItemDecoration = createItemDecoration();
        if (dividerItemDecoration != null) {
            recyclerView.addItemDecoration(dividerItemDecoration);
        }
        statusView = findView(R.id.state_view);
        if (statusView == null) {
            ErrorReporter.reportIllegalState("\u8981\u4f7f\u7528BaseStateListFragment\uff0c\u5fc5\u987b\u5728\u5e03\u5c40\u91cc\u9762\u589e\u52a0id\u4e3a\u2018state_view\u2019\u7684CommonStatusView");
            return;
        }
        // Retry disables pulling and then goes through startRefresh, so the loadingMore guard
        // still applies.
        statusView.setOnRetryClickListener(v -> {
            setRefreshEnabled(false);
            startRefresh();
        });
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
        // A subclass that implements RecyclerScrollListener receives scroll callbacks
        // automatically.
        if (this instanceof RecyclerScrollListener) {
            setLoadMoreListener((RecyclerScrollListener) this);
        }
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * 定位到指定的position
     *
     * @param position 目标位置
     */
    public void scrollToPosition(int position) {
        // Uses the recyclerView field filled in onViewCreated.
        UiUtils.scrollToTopFrom(recyclerView, position);
    }
}
