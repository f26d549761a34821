/*
 * Base list fragment that wires a RecyclerView and a CommonStatusView from its layout to the
 * adapter returned by createAdapter, and switches the status view between loading, empty and
 * content from the item count. onViewCreated builds the list in order (layout manager, decoration,
 * status view, adapter, data observer, scroll listener), and onDestroyView removes those
 * registrations. requestLoad blocks overlapping loads with the loading flag and calls the
 * subclass's loadData; the subclass must then call finishLoading to clear the flag and refresh the
 * status view.
 */
package com.allaren.hairball.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.allaren.base.Identifiable;
import com.allaren.base.adapter.GetMoreAdapter;
import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.util.ErrorReporter;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.RecyclerScrollListener;
import com.allaren.hairball.widget.helper.FixLinearLayoutManager;

/**
 * 列表基类，根据数据条数自动切换加载中、内容为空等状态视图
 */

public abstract class BaseNoRefreshStateListFragment<PresenterType extends Identifiable, AdapterType extends HeaderAndFooterAdapter>
        extends BaseFragment<PresenterType> implements GetMoreAdapter.OnGetMoreListener {

    protected RecyclerView recyclerView;
    protected AdapterType adapter;

    private RecyclerScrollListener scrollCallback;

    private CommonStatusView statusView;

    /**
     * Set by requestLoad and cleared only by finishLoading; while it is true, further requestLoad
     * calls return false.
     */
    private boolean loading;

    /**
     * Passes each scroll to scrollCallback together with the position from
     * UiUtils.getScrollPosition, and does nothing while no callback is set.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (scrollCallback != null) {
                scrollCallback.onScrolled(recyclerView, dy, UiUtils.getScrollPosition(recyclerView));
            }
        }
    };

    /**
     * Only full onChanged notifications are overridden, so range notifications such as inserts or
     * removals do not run this check.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();

            // With no content the view switches to empty only while its status is 0; with content
            // it switches to content only while its status is anything but 0.
            if (getContentItemCount() == 0) {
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

    protected RecyclerView.LayoutManager createLayoutManager() {
        return new FixLinearLayoutManager(App.appContext, FixLinearLayoutManager.VERTICAL, false);
    }

    /**
     * No decoration by default; a non-null result is added in onViewCreated.
     */
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return null;
    }

    protected abstract void bindStatusView(CommonStatusView statusView);

    protected abstract AdapterType createAdapter();

    public void setScrollCallback(RecyclerScrollListener scrollCallback) {
        this.scrollCallback = scrollCallback;
    }

    @Override
    public void onDestroyView() {
        // Detaches the data observer and the get-more listener, so the adapter stops calling back
        // into this fragment once its view is gone.
        if (adapter != null) {
            adapter.onDataReady();
            if (adapter.hasObservers()) {
                adapter.unregisterAdapterDataObserver(dataObserver);
            }
            if (adapter instanceof GetMoreAdapter) {
                ((GetMoreAdapter) adapter).setOnGetMoreListener(null);
            }
        }
        // Any exception from clearing scroll listeners or removing the decoration at index 0 is
        // swallowed, so super.onDestroyView still runs; index 0 is the earliest added decoration,
        // which is the one from createItemDecoration when nothing was added before it.
        try {
            if (recyclerView != null) {
                recyclerView.clearOnScrollListeners();
                RecyclerView.ItemDecoration headerDecoration = recyclerView.getItemDecorationAt(0);
                if (headerDecoration != null) {
                    recyclerView.removeItemDecoration(headerDecoration);
                }
            }
        } catch (Exception e) {

        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each required piece is checked in turn and a missing one is reported through
        // ErrorReporter; a missing recycler view or status view also stops setup, so nothing after
        // it is wired.
        recyclerView = (RecyclerView) findView(R.id.recycler_view);
        if (recyclerView == null) {
            ErrorReporter.reportIllegalState(
                    "要使用BaseStateListFragment，必须在布局里面增加id为‘recycler_view’的RecyclerView");
            return;
        }
        recyclerView.setLayoutManager(createLayoutManager());
        RecyclerView.ItemDecoration itemDecoration = createItemDecoration();
        if (itemDecoration != null) {
            recyclerView.addItemDecoration(itemDecoration);
        }

        statusView = (CommonStatusView) findView(R.id.state_view);
        if (statusView == null) {
            ErrorReporter.reportIllegalState(
                    "要使用BaseStateListFragment，必须在布局里面增加id为‘state_view’的CommonStatusView");
            return;
        }
        // Retry goes through requestLoad, so it obeys the loading and destroyed guards.
        statusView.setOnRetryClickListener(v -> requestLoad());
        bindStatusView(statusView);

        adapter = createAdapter();
        if (adapter == null) {
            ErrorReporter.reportIllegalState("要使用BaseStateListFragment，请在getAdapter返回你的Adapter");
        } else {
            recyclerView.setAdapter(adapter);
            if (adapter instanceof GetMoreAdapter) {
                ((GetMoreAdapter) adapter).setOnGetMoreListener(this);
            }
            // The observer is registered after setAdapter, and onDestroyView unregisters it.
            adapter.registerAdapterDataObserver(dataObserver);

            getRecyclerView().addOnScrollListener(scrollListener);

            // A subclass that itself implements RecyclerScrollListener receives scroll events
            // without calling setScrollCallback.
            if (this instanceof RecyclerScrollListener) {
                setScrollCallback(((RecyclerScrollListener) this));
            }
        }
    }

    protected boolean isLocalMode() {
        return false;
    }

    /**
     * 列表中已有的数据条数
     */
    private int getContentItemCount() {
        // Local mode counts every item the adapter reports; otherwise only the adapter's
        // getContentCount is used.
        return isLocalMode() ? adapter.getItemCount() : adapter.getContentCount();
    }

    private void updateStatusView(boolean isGettingMore) {
        statusView.showStateForCount(getContentItemCount(), isGettingMore);
    }

    public void finishLoading(boolean success) {
        // The success flag is passed on as the isGettingMore argument of showStateForCount,
        // together with the current content count.
        updateStatusView(success);
        loading = false;
    }

    @Override
    public void onLoadMore() {

    }

    public void scrollToPosition(int position) {
        UiUtils.scrollToTopFrom(recyclerView, position);
    }

    protected abstract void loadData();

    @Override
    protected Class<PresenterType> getPresenterClass() {
        return null;
    }

    protected final CommonStatusView getStatusView() {
        // Looks the view up lazily when it is not stored yet but the root view exists, and returns
        // null when there is no root view.
        if (statusView == null && rootView != null) {
            statusView = (CommonStatusView) findView(R.id.state_view);
        }
        return statusView;
    }

    protected final RecyclerView getRecyclerView() {
        if (recyclerView == null && rootView != null) {
            recyclerView = (RecyclerView) findView(R.id.recycler_view);
        }
        return recyclerView;
    }

    /**
     * 在你的代码中，请优先使用这个方法来查询数据
     *
     * @return 返回false说明正在加载或页面已销毁，不重复加载
     */
    public boolean requestLoad() {
        // Example: a second call before finishLoading returns false and does not call loadData
        // again.
        if (loading) return false;
        if (isDestroyedFlag()) return false;
        loading = true;

        // The loading state is shown only for an empty list, so a reload over existing items keeps
        // the content visible.
        if (getContentItemCount() <= 0) {
            statusView.showLoading();
        }
        loadData();
        return true;
    }
}
