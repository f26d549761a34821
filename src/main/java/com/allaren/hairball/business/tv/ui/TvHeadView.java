/*
 * Pull-to-refresh header with an icon and a hidden text line. While the header is dragged, the
 * icon rotates with the pull position. State 3 starts an endless rotation, and states 0 and 1 stop
 * it. The text appears only after showLoadingText and is hidden again on states 0 to 3. Both
 * offsets equal the 60dp header height.
 */
package com.allaren.hairball.business.tv.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allaren.base.widget.refresh.RefreshHeader;
import com.allaren.hairball.R;
import com.allaren.base.util.AppUtils;

public class TvHeadView implements RefreshHeader {

    private int headHeight;

    private ImageView loadingIcon;
    private TextView loadingText;

    private ObjectAnimator rotateAnimator;

    /**
     * The value 1 marks that no background color is set; createView applies only a value other
     * than 1, and nothing here changes it.
     */
    private int backgroundColor = 1;

    private final boolean headerFixed;

    public TvHeadView(Context context, boolean headerFixed) {
        headHeight = (int) AppUtils.dpToPx(context, 60);
        this.headerFixed = headerFixed;
    }

    private void startRotate() {
        // A new animator is made on each start: it turns from 0 to 359 degrees over 2000 ms and
        // repeats until stopRotate ends it.
        rotateAnimator = ObjectAnimator.ofFloat(loadingIcon, "rotation", 0, 359);
        rotateAnimator.setDuration(2000).setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.start();
    }

    private void stopRotate() {
        // Ends and drops only a running animator, so calls made while none is running do nothing.
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.end();
            rotateAnimator = null;
        }
    }

    @Override
    public View createView(ViewGroup parent, Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_tv_head_view, parent, false);
        loadingIcon = view.findViewById(R.id.iv_head_load);
        loadingText = view.findViewById(R.id.tv_head_load);
        if (backgroundColor != 1) {
            view.setBackgroundColor(backgroundColor);
        }
        return view;
    }

    @Override
    public void reset() {

    }

    @Override
    public void onPositionChanged(float posPercent, int deltaPos, boolean isPinned) {
        if (isPinned) {
            // The cast binds before the remainder, so a posPercent of 400.7 gives 400 % 359 = 41
            // degrees.
            loadingIcon.setRotation((int) posPercent % 359);
            return;
        }
        // While the refresh spin runs, drag updates are ignored so they don't fight the animator.
        // Otherwise the icon turns the opposite way, to -41 degrees for 400.7.
        if (rotateAnimator == null || !rotateAnimator.isRunning()) {
            loadingIcon.setRotation(-(int) posPercent % 359);
        }
    }

    @Override
    public void onStateChanged(int state) {
        switch (state) {
            case 0:
            case 1:
                stopRotate();
                loadingText.setVisibility(View.INVISIBLE);
                loadingIcon.setVisibility(View.VISIBLE);
                break;

            case 2:
                loadingText.setVisibility(View.INVISIBLE);
                loadingIcon.setVisibility(View.VISIBLE);
                break;

            case 3:
                loadingText.setVisibility(View.INVISIBLE);
                loadingIcon.setVisibility(View.VISIBLE);
                startRotate();
                break;

            default:
                break;
        }
    }

    @Override
    public int getTriggerOffset() {
        return headHeight;
    }

    @Override
    public int getRefreshOffset() {
        return headHeight;
    }

    @Override
    public int getStyle() {
        return 0;
    }

    @Override
    public boolean isPinned() {
        return headerFixed;
    }

    /**
     * TimeLineDialog calls this when a refresh returns nothing, and the next state change hides
     * the text again.
     */
    public void showLoadingText() {
        loadingText.setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        stopRotate();
    }
}
