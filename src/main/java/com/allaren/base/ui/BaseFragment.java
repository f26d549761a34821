/*
 * Base fragment that tracks when its page is really visible and loads data once per visible
 * period. setUserVisibleHint(true) calls onBecomeVisible. That loads at once if the fragment is
 * visible, or else schedules a VisibilityTask that rechecks every 100 ms. loadVisibleData marks
 * the data loaded and, on the first load after onCreate, fires the first-visible hook through
 * BaseFragmentHooks. A later false hint calls onInvisible so the next visible period loads again,
 * and subscriptions and the view cache are cleared with the view.
 */
package com.allaren.base.ui;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.base.PageItem;
import com.allaren.base.util.SubscriptionList;
import com.allaren.base.util.TaskScheduler;

import rx.Subscription;

/**
 * Fragment基类
 */
public abstract class BaseFragment extends Fragment implements PageItem {

    /**
     * Fragment是否已经被销毁
     */
    private boolean destroyed;

    /**
     * 延时检查可见性的任务
     */
    private Subscription delayedTask;

    /**
     * 是否已经按可见状态处理过
     */
    protected boolean dataLoaded;

    protected View rootView;

    public SubscriptionList subscriptions;

    public SparseArray tags = new SparseArray<>();

    protected final SparseArray<View> viewCache = new SparseArray<>();

    /**
     * Run by VisibilityTask; clearing delayedTask first lets onBecomeVisible schedule another
     * check, so checks repeat every 100 ms until visible or destroyed.
     */
    void loadIfVisible() {
        delayedTask = null;
        if (destroyed) {
            return;
        }
        if (getView() != null && isVisible()) {
            if (!dataLoaded) {
                loadVisibleData();
            }
        } else {
            onBecomeVisible();
        }
    }

    /**
     * Valid only between onViewCreated and onDestroy, while rootView is set.
     */
    protected <T extends View> T findView(@IdRes int id) {

        return rootView.findViewById(id);
    }

    public void setClickListeners(View.OnClickListener listener, int... rids) {
        if (rids != null) {
            for (int rid : rids) {
                findViewCached(rid).setOnClickListener(listener);
            }
        }
    }

    /**
     * 在Fragment內部处理Subscribe的自动回收
     *
     * @param subscription
     */
    public void addSubscription(Subscription subscription) {
        if (subscriptions != null) {
            subscriptions.add(subscription);
        }
    }

    /**
     * Null results are looked up again; the cache is emptied in onDestroyView.
     */
    public <T extends View> T findViewCached(int id) {
        View view = viewCache.get(id);
        if (view == null) {
            view = findView(id);
            viewCache.put(id, view);
        }
        return (T) view;
    }

    protected void removeSubscription(Subscription subscription) {
        if (subscriptions != null) {
            subscriptions.remove(subscription);
        }
    }

    void dispatchFirstVisible() {
    }

    protected void triggerFirstVisible() {
        BaseFragmentHooks.firstVisible(this);
    }

    /**
     * Reset in each onCreate and cleared by the first loadVisibleData.
     */
    protected boolean pendingFirstVisible = true;

    /**
     * Fragment真正可见时调用
     */
    @CallSuper
    protected void loadVisibleData() {
        dataLoaded = true;
        if (pendingFirstVisible) {
            triggerFirstVisible();
            pendingFirstVisible = false;
        }
    }

    /**
     * Fragment真正不可见时调用
     */
    @CallSuper
    public void onInvisible() {
        dataLoaded = false;
    }

    /**
     * View创建之后调用
     */
    protected void onViewReady() {
    }

    protected boolean shouldLazyLoad() {
        return false;
    }

    /**
     * Example: a hint arriving before the view is attached finds isVisible false, so a check runs
     * 100 ms later; a pending check is not duplicated.
     */
    public final void onBecomeVisible() {
        if (dataLoaded) {
            return;
        }
        if (isVisible()) {
            loadVisibleData();
        } else if (delayedTask == null || delayedTask.isUnsubscribed()) {
            // 100ms后再检查一次是否可见
            delayedTask = TaskScheduler.scheduleDelayedOnMain(VisibilityTask.create(this), 100L);
        }
    }

    /**
     * Pages that consume the back press return true.
     */
    @Override
    public boolean handleBackPressed() {
        return false;
    }

    public boolean isDestroyedFlag() {
        return destroyed;
    }

    /**
     * 让所在的BaseActivity执行fade_right_in/fade_left_out过渡动画
     */
    public void animateActivityExit() {
        FragmentActivity activity = getActivity();
        // Has no effect unless the host is a BaseActivity.
        if (activity != null && activity instanceof BaseActivity) {
            ((BaseActivity) activity).animateFadeRightIn();
        }
    }

    /**
     * 让所在的BaseActivity执行fade_down_in过渡动画
     */
    public void animateActivityEnter() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof BaseActivity) {
            ((BaseActivity) activity).animateFadeDownIn();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        destroyed = false;

        pendingFirstVisible = true;

        dataLoaded = false;

        if (subscriptions != null && !subscriptions.isUnsubscribed()) {
            subscriptions.clear();
        } else {
            subscriptions = new SubscriptionList();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @CallSuper
    @Override
    public void onDestroy() {
        super.onDestroy();

        rootView = null;

        destroyed = true;

        // Stops a pending check; loadIfVisible also returns early on the destroyed flag.
        if (delayedTask != null) {
            delayedTask.unsubscribe();
            delayedTask = null;
        }
    }

    @CallSuper
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared with the view, though the list is created in onCreate.
        subscriptions.clear();

        viewCache.clear();
    }

    /**
     * 建议<b>禁止</b>重写
     */
    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set before onViewReady so subclasses can use findView there.
        rootView = view;

        onViewReady();
    }

    @CallSuper
    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            onBecomeVisible();
        } else if (!pendingFirstVisible && dataLoaded) {
            onInvisible();
        }
    }
}
