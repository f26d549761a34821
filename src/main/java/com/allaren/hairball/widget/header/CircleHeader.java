/*
 * Supplies a pull-to-refresh header whose image turns with the pull distance and spins
 * continuously while refreshing. The refresh framework calls createView first, then
 * onPositionChanged as the header moves and onStateChanged when the state changes. headImage's tag
 * holds the last position, so each move rotates the image by the difference. The loading flag, set
 * in state 3, stops framework-driven moves from changing the angle during the spin until a touch
 * clears it.
 */
package com.allaren.hairball.widget.header;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allaren.base.widget.refresh.RefreshHeader;
import com.allaren.hairball.R;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;

/**
 * 下拉刷新头部
 */
public class CircleHeader implements RefreshHeader {

    private ImageView headImage;

    /**
     * Pull distance in pixels that turns the image by 359 degrees; it equals headSize, which is 60
     * dp.
     */
    private int maxDistance;
    private int headSize;
    private float lastProgress;
    private final boolean pinned;
    private ObjectAnimator rotateAnimator;
    boolean gradient;
    boolean loading;

    private int backgroundColor = 0X01;

    public CircleHeader(Context context, boolean pinned) {
        this(context, pinned, false);
    }

    public CircleHeader(Context context, boolean pinned, boolean gradient) {
        headSize = (int) AppUtils.dpToPx(context, 60);
        maxDistance = headSize;
        this.pinned = pinned;
        this.gradient = gradient;
    }

    /**
     * Spins counter-clockwise from the current angle, one 359-degree turn per second, repeating
     * until stopRotation.
     */
    private void startRotation() {
        float currentRotation = headImage.getRotation();
        rotateAnimator = ObjectAnimator.ofFloat(headImage, "rotation", currentRotation, currentRotation - 359F);
        rotateAnimator.setInterpolator(UiUtils.linearInterpolator);
        rotateAnimator.setDuration(1000L).setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.start();
    }

    /**
     * Ends and drops the animator only while it is running; a later startRotation creates a new
     * one.
     */
    private void stopRotation() {
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.end();
            rotateAnimator = null;
        }
    }

    @Override
    public View createView(ViewGroup parent, Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_circle_head_view, parent, false);
        headImage = view.findViewById(R.id.iv_head_load);
        // The last position starts at 0 and is stored as a Float, which onPositionChanged unboxes.
        headImage.setTag(0F);
        if (backgroundColor != 0x01) {
            view.setBackgroundColor(backgroundColor);
        }
        if (gradient) {
            view.setBackgroundResource(R.drawable.shape_circle_horizontal_gradient);
        }
        return view;
    }

    @Override
    public void reset() {

    }

    @Override
    public void onPositionChanged(float position, int fixPosition, boolean fromTouch) {
        // createView must have run first. Each move rotates by delta/maxDistance * 359 degrees:
        // with 60 dp at density 3, maxDistance is 180 px, so pulling 90 px turns the image 179.5
        // degrees, and moving back turns it back.
        lastProgress = (float) headImage.getTag();
        if (fromTouch) {
            loading = false;
            headImage.setRotation(((position - lastProgress) / maxDistance) * 359F + headImage.getRotation());
        } else {
            // While loading, framework-driven moves change neither the angle nor the stored
            // position.
            if (loading) {
                return;
            }
            if (rotateAnimator == null || !rotateAnimator.isRunning()) {
                headImage.setRotation(headImage.getRotation() -
                        ((lastProgress - position) / maxDistance) * 359F);
            }
        }
        headImage.setTag(position);
    }

    @Override
    public void onStateChanged(int state) {
        switch (state) {
            case 0:
                stopRotation();
            case 1:
                stopRotation();
                break;
            case 2:
                stopRotation();
                break;
            // State 3 sets loading and starts the endless spin; states 0, 1 and 2 stop it.
            case 3:
                loading = true;
                startRotation();
                break;
        }
    }

    @Override
    public int getTriggerOffset() {
        // The trigger and refresh offsets both equal the header height, 60 dp.
        return headSize;
    }

    @Override
    public int getRefreshOffset() {
        return headSize;
    }

    @Override
    public int getStyle() {
        return 0;
    }

    @Override
    public boolean isPinned() {
        return pinned;
    }
}
