/*
 * Gives a fragment the same pull-to-refresh handling as the activity base. onViewCreated finds the
 * swipe_refresh layout and makes this fragment its listener, so pulls reach the abstract
 * onRefresh. Later calls reach the layout through getSwipeRefreshLayout, which returns null when
 * isRefreshEnabled is false. In that case startRefresh schedules onRefresh instead of animating
 * the layout.
 */
package com.allaren.hairball.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.allaren.base.Identifiable;
import com.allaren.base.widget.refresh.SwipeRefreshLayout;
import com.allaren.base.util.ErrorReporter;
import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.R;

/**
 * 约定:<br>
 * 1. swipe_refresh
 */

public abstract class BaseRefreshFragment<PresenterType extends Identifiable> extends BaseFragment<PresenterType> implements SwipeRefreshLayout.RefreshListener {

    /**
     * Cached layout, filled in onViewCreated or by the lazy lookup in getSwipeRefreshLayout.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * @param delayMillis 延迟结束刷新的时间
     * @param isShowContent true时直接停止刷新
     */
    protected void onLoadComplete(long delayMillis, boolean isShowContent) {
        // True ends the indicator immediately. False lets it close after delayMillis, and only if
        // a refresh is still running.
        if (isShowContent) {
            stopRefresh();
        } else {
            SwipeRefreshLayout swipeRefreshLayout = getSwipeRefreshLayout();
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshComplete(delayMillis);
            }
        }
    }

    /**
     * 手动禁用这个下拉刷新控件
     *
     * @param enabled true:使能，即可刷新 false:禁用，即不可刷新
     */
    protected void setRefreshEnabled(boolean enabled) {
        SwipeRefreshLayout swipeRefreshLayout = getSwipeRefreshLayout();
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(enabled);
        }
    }

    @Override
    public abstract void onRefresh();

    @Override
    protected Class<PresenterType> getPresenterClass() {
        return null;
    }

    public boolean startRefresh() {
        SwipeRefreshLayout swipeRefreshLayout = getSwipeRefreshLayout();
        if (swipeRefreshLayout != null) {
            if (!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.startRefresh();
                return true;
            } else {
                // The layout is already refreshing, so no new load is requested.
                return false;
            }
        } else {
            // With refresh disabled or no layout, onRefresh is deferred through TaskScheduler and
            // the call still reports success.
            TaskScheduler.schedule(this::onRefresh);
            return true;
        }
    }

    void stopRefresh() {
        SwipeRefreshLayout swipeRefreshLayout = getSwipeRefreshLayout();
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.stopRefresh();
        }
    }

    /**
     * 复写改变下拉刷新功能是否生效
     */
    protected boolean isRefreshEnabled() {
        return true;
    }

    /**
     * 获取下拉刷新控件
     */
    protected SwipeRefreshLayout getSwipeRefreshLayout() {
        // Disabled refresh hides the layout from every caller here, including setRefreshEnabled.
        if (!isRefreshEnabled()) {
            return null;
        }
        if (swipeRefreshLayout == null) {
            // The lazy lookup only runs once rootView is set. Before that the getter returns null.
            if (rootView != null) {
                swipeRefreshLayout = findView(R.id.swipe_refresh);
            }
        }
        return swipeRefreshLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up directly so it can be switched off even when getSwipeRefreshLayout would
        // return null.
        swipeRefreshLayout = findView(R.id.swipe_refresh);
        if (isRefreshEnabled()) {
            if (swipeRefreshLayout == null) {
                ErrorReporter.reportIllegalState("\u8981\u4f7f\u7528BaseRefreshFragment\uff0c\u5fc5\u987b\u5728\u5e03\u5c40\u91cc\u9762\u589e\u52a0id\u4e3a\u2018swipe_refresh\u2019\u7684SwipeRefreshLayout");
            } else {
                swipeRefreshLayout.setOnRefreshListener(this);
            }
        } else {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setEnabled(false);
            }
        }
    }
}
