/*
 * Pull-to-refresh header: createView inflates a layout once, and setState moves the icon and title
 * through four states. State 3 ("refreshing") spins the icon forever, once every 800ms. reset
 * stops the spin and restores the "pull down to refresh" text. Header and trigger heights are both
 * a fixed 60dp, the maximum pull offset returns 0, and the header is not kept. reset dereferences
 * the views without a check, so createView must run before it.
 */
package com.allaren.base.widget.refresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.Keep;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import util.DensityUtils;

public class CommonHeaderView implements RefreshHeader {

    private ViewGroup rootView;

    private ImageView iconView;

    private TextView titleView;

    private ValueAnimator rotateAnimator;

    /**
     * Computed once in the constructor from 60dp.
     */
    private int headerHeight;

    @Keep
    private int state = 0;

    public CommonHeaderView(Context context) {
        this.headerHeight = DensityUtils.dp2px(context, 60);
    }

    /**
     * Called on every animation frame, copying the animated angle onto the icon.
     */
    private void updateRotation(ValueAnimator animation) {
        float deg = (float) animation.getAnimatedValue();
        iconView.setRotation(deg);
    }

    /**
     * Any previous animator is stopped first. The new one starts from the icon's current angle, so
     * there is no jump; at 45° it animates from 45 to 405.
     */
    private void startLoadingAnimation() {
        iconView.setImageResource(R.drawable.ic_loading_gray_small);

        if (rotateAnimator != null) {
            rotateAnimator.end();
            rotateAnimator.cancel();
        }

        rotateAnimator = ValueAnimator.ofFloat(iconView.getRotation(), iconView.getRotation() + 360);

        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setDuration(800);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.addUpdateListener(animation -> updateRotation(animation));

        rotateAnimator.start();
    }

    @Override
    public View createView(ViewGroup root, Context context) {
        // The view is inflated only once and then reused. The root is passed for layout params but
        // the view is not attached to it.
        if (rootView == null) {
            rootView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_refresh_wrap, root, false);

            iconView = rootView.findViewById(R.id.ic_refresh);
            titleView = rootView.findViewById(R.id.tv_refresh);
        }
        return rootView;
    }

    @Override
    public void reset() {
        // The animator is cleared only while it is running or started; an idle one stays until
        // startLoadingAnimation replaces it.
        if (rotateAnimator != null && (rotateAnimator.isRunning() || rotateAnimator.isStarted())) {
            rotateAnimator.cancel();
            rotateAnimator.end();
            rotateAnimator = null;
        }
        iconView.setImageResource(R.drawable.ic_loading_gray_small);
        titleView.setText("下拉刷新");
    }

    @Override
    public void onPulling(float fraction, int offset, boolean isDragging) {
    }

    @Override
    public void setState(int state) {
        // Calls before createView are ignored and the state is not recorded.
        if (iconView == null || titleView == null) {
            return;
        }

        switch (state) {
            case 0:
                // States 0-2 reset the rotation but do not touch the animator.
                iconView.setRotation(0);
                break;
            case 1:
                iconView.setRotation(0);
                titleView.setText("下拉刷新");
                break;
            case 2:
                iconView.setRotation(0);
                titleView.setText("松开刷新");
                break;
            case 3:
                titleView.setText("正在刷新");
                startLoadingAnimation();
                break;
            default:
                break;
        }

        this.state = state;
    }

    @Override
    public int getTriggerHeight() {
        return headerHeight;
    }

    @Override
    public int getHeaderHeight() {
        return headerHeight;
    }

    @Override
    public int getMaxPullOffset() {
        return 0;
    }

    @Override
    public boolean shouldKeepHeader() {
        return false;
    }

}
