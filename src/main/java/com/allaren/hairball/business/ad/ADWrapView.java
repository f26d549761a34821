/*
 * Hosts one pooled native express ad view and hands it back to AdViewPool when the host leaves the
 * window. On attach it asks the pool for an ad view and adds it full size. On detach each ad child
 * is either returned to the pool or destroyed once it has been attached MAX_REUSE_COUNT times. A
 * host detached with no children registers itself with the pool, which can later push an ad in
 * through addAdView. The attach count lives in the ad view's own tag under R.id.ad_view, so it
 * follows the view from one host to the next.
 */
package com.allaren.hairball.business.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.allaren.hairball.R;
import com.qq.e.ads.nativ.NativeExpressADView;

public class ADWrapView extends FrameLayout implements AdViewPool.AdViewRecycleListener {

    /**
     * The count is set to 1 on the first attach and 2 on the second, and a detach with a count of
     * 2 or more destroys the view, so each ad view is shown in at most two hosts.
     */
    private final static int MAX_REUSE_COUNT = 2;//广点通广告View复用最大次数，超出该次数销毁广告View

    /**
     * Key under which the attach count is stored on the ad view, not on this wrapper.
     */
    private final int adTagKey;//view tag的key

    public ADWrapView(@NonNull Context context) {
        super(context);
        adTagKey = R.id.ad_view;
    }

    public ADWrapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        adTagKey = R.id.ad_view;
    }

    public ADWrapView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        adTagKey = R.id.ad_view;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        int childCount = getChildCount();

        if (childCount == 0) {//如果子view数量为零，监听AdView回收的事件，等待AdView回收
            AdViewPool.getInstance(getContext()).registerListener(this);
            return;
        }

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (!(child instanceof NativeExpressADView)) {
                continue;
            }

            NativeExpressADView adView = (NativeExpressADView) child;
            Object reuseCount = adView.getTag(adTagKey);

            // A missing or non-Integer tag counts as below the limit, so the view goes back to the
            // pool.
            if (reuseCount instanceof Integer && (int) reuseCount >= MAX_REUSE_COUNT) {
                adView.destroy();
                removeViewInLayout(adView);
            } else {
                // Detaching from this parent first lets the next host add the view without hitting
                // the parent check in attachAdView.
                removeViewInLayout(adView);
                AdViewPool.getInstance(getContext()).recycleAdView(adView);
            }
        }

        // Clears any remaining non-ad children as well.
        removeAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Passes this host to the pool; a null result leaves the wrapper empty.
        View adView = AdViewPool.getInstance(getContext()).obtainAdView(this);
        if (adView != null) {
            attachAdView(adView);
        }
    }

    @Override
    public void addAdView(View adView) {
        attachAdView(adView);
        // addViewInLayout does not request a layout by itself, so a view delivered outside attach
        // needs an explicit pass.
        requestLayout();
    }

    private void attachAdView(View adView) {
        // Increments the per-view attach count that onDetachedFromWindow compares with
        // MAX_REUSE_COUNT.
        Object reuseCount = adView.getTag(adTagKey);
        if (reuseCount instanceof Integer) {
            adView.setTag(adTagKey, (int) reuseCount + 1);
        } else {
            adView.setTag(adTagKey, 1);
        }

        ViewGroup parent;
        if ((parent = (ViewGroup) adView.getParent()) != null) {//避免此View有parent仍被add，非正常情况暂时设定为移除所有子view
            parent.removeAllViews();
        }

        // Index 0 places the ad beneath any other children, filling the whole frame.
        addViewInLayout(adView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
