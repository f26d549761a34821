/*
 * Wires a pull-to-refresh layout with id swipe_refresh into an activity and sends its refresh
 * callback to the subclass's onRefresh. finishDuplicates looks the layout up once and caches it.
 * getSwipeRefreshLayout also finds it lazily if the cache is empty. startRefresh, stopRefresh,
 * onLoadComplete and setRefreshEnabled all reach the view through getSwipeRefreshLayout, so when
 * isRefreshEnabled is false none of them touch it.
 */
package com.allaren.hairball.base;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;

import com.allaren.base.Identifiable;
import com.allaren.base.widget.refresh.SwipeRefreshLayout;
import com.allaren.base.util.ErrorReporter;
import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.R;

/**
 * 约定:<br>
 * 1. swipe_refresh
 */

public abstract class BaseRefreshActivity<PresenterType extends Identifiable> extends HairballBaseActivity<PresenterType> implements SwipeRefreshLayout.RefreshListener {

    /**
     * Cached layout. Read it through getSwipeRefreshLayout, which returns null instead whenever
     * isRefreshEnabled is false.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * 复写改变下拉刷新功能是否生效
     */
    protected boolean isRefreshEnabled() {
        return true;
    }

    @CallSuper
    public void onLoadComplete(long delayMillis, boolean isShowContent) {
        // True stops the indicator at once. False lets the layout finish after delayMillis, but
        // only if a refresh is still running.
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
    protected void finishDuplicates(Bundle savedInstanceState) {
        super.finishDuplicates(savedInstanceState);
        // Read into the field directly, because getSwipeRefreshLayout returns null when refresh is
        // disabled, and the layout must still be switched off below.
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        if (isRefreshEnabled()) {
            if (swipeRefreshLayout == null) {
                ErrorReporter.reportIllegalState("\u8981\u4f7f\u7528BaseRefreshActivity\uff0c\u5fc5\u987b\u5728\u5e03\u5c40\u91cc\u9762\u589e\u52a0id\u4e3a\u2018swipe_refresh\u2019\u7684SwipeRefreshLayout");
            } else {
                swipeRefreshLayout.setOnRefreshListener(this);
            }
        } else {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public abstract void onRefresh();

    @Override
    protected Class<PresenterType> getPresenterClass() {
        return null;
    }

    /**
     * @return 是否成功请求数据
     */
    public boolean startRefresh() {
        SwipeRefreshLayout swipeRefreshLayout = getSwipeRefreshLayout();
        if (swipeRefreshLayout != null) {
            if (!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.startRefresh();
                return true;
            } else {
                // While a refresh is already showing this returns false, so callers do not start a
                // second load.
                return false;
            }
        } else {
            // Without a usable layout the request is still honoured: onRefresh goes to
            // TaskScheduler instead of running inline, and the call reports success.
            TaskScheduler.schedule(this::onRefresh);
            return true;
        }
    }

    @CallSuper
    void stopRefresh() {
        SwipeRefreshLayout swipeRefreshLayout = getSwipeRefreshLayout();
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.stopRefresh();
        }
    }

    @CallSuper
    @Nullable
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        // Because of this check, setRefreshEnabled(true) cannot turn the layout back on while
        // isRefreshEnabled returns false.
        if (!isRefreshEnabled()) {
            return null;
        }
        if (swipeRefreshLayout == null) {
            // No lookup happens once the activity is destroyed, so the result stays null.
            if (!isDestroyed()) {
                swipeRefreshLayout = findViewById(R.id.swipe_refresh);
            }
        }
        return swipeRefreshLayout;
    }
}
