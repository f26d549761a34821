/*
 * Picks one of two back-swipe mechanisms at construction: a SwipeBackLayout that wraps the
 * activity's content, or a BackFlingDetector fed from touch events. Only one of the two fields is
 * ever set, so attachSwipeLayout acts only in the layout case and dispatchTouch only in the
 * gesture case. The host activity must call both methods; the one that doesn't apply does nothing.
 */
package com.allaren.swipeback;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * Description: 要使用滑动返回功能, 需要使用该类和当前Activity相关联</p>
 * 滑动返回主要方案分为:</p>
 * <li>通过布局实现(上层拦截)</li>
 * <li>通过手势识别实现</li>
 * <p/>
 * 此处采用两者兼容的方案
 */
public class SwipeBackHelper {

    private FragmentActivity activity;

    private SwipeBackLayout swipeLayout;
    private BackFlingDetector gestureHelper;

    /**
     * The choice of mechanism happens here once and cannot change later.
     */
    public SwipeBackHelper(@NonNull FragmentActivity delegate) {
        this.activity = delegate;
        setup();
    }

    /**
     * 初始化
     */
    private void setup() {
        // The layout route is taken only on API 21 or higher and only when
        // SwipeUtils.isLayoutSwipeSupported() returns false; every other case uses the fling
        // detector.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !SwipeUtils.isLayoutSwipeSupported()) {// 系统版本为5.0及以上, 且机型不为过滤机型
            // 使用布局实现
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // The layout only fills the screen; it is not placed into the window until
            // attachSwipeLayout runs.
            swipeLayout = new SwipeBackLayout(activity);
            swipeLayout.setLayoutParams(params);
        } else {
            // 使用事件拦截实现
            gestureHelper = new BackFlingDetector(activity);
        }
    }

    /**
     * 只有当布局支持滑动返回功能时, 该方法才有返回值<p/>
     *
     * @return SwipeBackLayout 滑动返回布局
     */
    @Nullable
    public SwipeBackLayout getSwipeLayout() {
        return swipeLayout;
    }

    /**
     * 挂到当前Activity
     *
     * @param savedInstanceState 状态
     */
    public void attachSwipeLayout(@Nullable Bundle savedInstanceState) {
        // Without this call the layout never takes over the activity's content.
        if (swipeLayout != null) {
            swipeLayout.attach(activity);
        }
    }

    /**
     * 将触摸事件交给手势识别处理
     *
     * @param ev 事件
     */
    public void dispatchTouch(MotionEvent ev) {
        // Touches matter only when the fling detector was chosen.
        if (gestureHelper != null) {
            gestureHelper.handleTouch(ev);
        }
    }

}
