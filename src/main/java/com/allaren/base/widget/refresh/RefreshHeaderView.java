/*
 * The default refresh header: a 60dp row with an icon and a text label, inflated once and reused.
 * SwipeRefreshLayout calls onStateChanged as the pull moves through idle, pulling, past-trigger
 * and refreshing. States 1 and 2 change the prompt text. State 3 starts an endless spin, whose
 * frames reach updateRotation through RotationUpdateListener. reset stops the spin and restores
 * the icon and pull text; it must run after createView, because it uses the views without a null
 * check.
 */
package com.allaren.base.widget.refresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.allaren.base.ResourceIds;
import com.allaren.base.util.AppUtils;
import com.allaren.base.util.Dispatcher;
import com.allaren.base.widget.font.TextView;

public class RefreshHeaderView implements RefreshHeader {

    /**
     * Height in pixels of 60dp. It is returned as both the trigger and the refresh offset, so a
     * refresh starts and parks at the same distance.
     */
    private int headerHeight;
    private ImageView iconView;
    private TextView textView;
    private int state = 0;
    private ViewGroup container;
    private ValueAnimator rotateAnimator;

    public RefreshHeaderView(Context context) {
        headerHeight = (int) AppUtils.dpToPx(context, 60);
    }

    /**
     * Called on every animator frame; the animated value is the icon's rotation in degrees.
     */
    void updateRotation(ValueAnimator animation) {
        float rotation = (float) animation.getAnimatedValue();
        iconView.setRotation(rotation);
    }

    private void startRotation() {
        iconView.setImageResource(ResourceIds.Drawables.ic_loading_gray_small);
        // Any earlier spin is stopped first so two animators don't drive the icon at once.
        if (rotateAnimator != null) {
            rotateAnimator.end();
            rotateAnimator.cancel();
        }

        // The spin starts from the icon's current angle and adds one full turn every 800 ms,
        // repeating until reset cancels it.
        rotateAnimator = ValueAnimator.ofFloat(iconView.getRotation(), iconView.getRotation() + 360);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setDuration(800);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.addUpdateListener(RotationUpdateListener.create(this));

        rotateAnimator.start();
    }

    @Override
    public View createView(ViewGroup parent, Context context) {
        // Inflates only on the first call and returns the same container afterwards. This lets
        // SwipeRefreshLayout.setHeaderView call createView again to find the view it must remove.
        if (container == null) {
            container = (ViewGroup) LayoutInflater.from(context).inflate(ResourceIds.Layouts.view_refresh_wrap, parent, false);
            iconView = container.findViewById(ResourceIds.Ids.ic_refresh);
            textView = container.findViewById(ResourceIds.Ids.tv_refresh);
        }
        return container;
    }

    @Override
    public void reset() {
        if (rotateAnimator != null && (rotateAnimator.isRunning() || rotateAnimator.isStarted())) {
            rotateAnimator.cancel();
            rotateAnimator.end();
            rotateAnimator = null;
        }
        iconView.setImageResource(ResourceIds.Drawables.ic_loading_gray_small);
        textView.setText("下拉刷新");
    }

    @Override
    public void onPositionChanged(float top, int refreshTop, boolean pull) {
    }

    @Override
    public void onStateChanged(int state) {
        Dispatcher.debug("onState state:%d", state);

        // A state can arrive before createView has run, so the update is skipped until the views
        // exist.
        if (iconView == null || textView == null) {
            return;
        }
        switch (state) {
            case 0: {
                // idle
                iconView.setRotation(0);
                break;
            }
            case 1: {
                // pulling, below the trigger offset
                iconView.setRotation(0);
                textView.setText("下拉刷新");
                break;
            }
            case 2: {
                // past the trigger offset
                iconView.setRotation(0);
                textView.setText("松开刷新");
                break;
            }
            case 3: {
                // refreshing
                textView.setText("正在刷新");
                startRotation();
                break;
            }
        }
        this.state = state;
    }

    @Override
    public int getTriggerOffset() {
        return headerHeight;
    }

    @Override
    public int getRefreshOffset() {
        return headerHeight;
    }

    @Override
    public int getStyle() {
        return 0;
    }

    @Override
    public boolean isPinned() {
        return false;
    }
}
