/*
 * Decides in onInterceptTouchEvent whether a single-pointer gesture becomes a vertical drag. The
 * gesture is claimed once it passes touch slop, moves at least twice as far vertically as
 * horizontally, and no child can scroll further that way. onTouchEvent then moves every child by
 * the raw offset from the point where the drag was claimed. On release it chooses between flying
 * off and springing back, using a short ValueAnimator. Both methods share the down point, the
 * offsets, the velocity tracker and the animator, and no new drag starts while an animation runs.
 */
package com.allaren.widget.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A frame whose content follows a vertical drag. On release past a quarter of the height, or
 * with a fast fling, the content flies off in the drag direction and the listener last hears a
 * deltaY of plus or minus the full height; otherwise it springs back and the listener last hears
 * 0. The listener hears every step in between. A disabled layout does not take drags.
 */
public class PullToFlingLayout extends FrameLayout {

    public interface OnPullListener {
        void onPull(int deltaX, int deltaY);
    }

    private static final long ANIM_DURATION = 200;

    private final int touchSlop;
    private final int minFlingVelocity;
    private OnPullListener listener;
    private float downX, downY;
    private boolean dragging;
    private int offsetX, offsetY;
    private VelocityTracker velocityTracker;
    private ValueAnimator animator;

    public PullToFlingLayout(Context context) {
        this(context, null);
    }

    public PullToFlingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToFlingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        // A fling must be eight times the platform's minimum fling speed.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 8;
    }

    public void setOnPullListener(OnPullListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Multi-touch, a disabled view or a running animation drops any drag in progress and
        // leaves the events to the children.
        if (!isEnabled() || ev.getPointerCount() > 1 || (animator != null && animator.isRunning())) {
            dragging = false;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                dragging = false;
                trackVelocity(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getRawX() - downX;
                float dy = ev.getRawY() - downY;
                trackVelocity(ev);
                // E.g. with a slop of 8, a move of dy=30, dx=10 is claimed but dy=30, dx=20 is
                // not; pulling down (dy>0) asks whether a child can still scroll up (-1).
                if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx) * 2
                        && !canChildScrollVertically(dy > 0 ? -1 : 1)) {
                    dragging = true;
                    // Resetting the down point makes the drag start at offset zero instead of
                    // jumping by the slop.
                    downX = ev.getRawX();
                    downY = ev.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                recycleVelocity();
                break;
        }
        return dragging;
    }

    private boolean canChildScrollVertically(int direction) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).canScrollVertically(direction)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a claimed drag the event gets the frame's default handling.
        if (!isEnabled() || !dragging) {
            return super.onTouchEvent(event);
        }
        trackVelocity(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveTo((int) (event.getRawX() - downX), (int) (event.getRawY() - downY));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Pixels per second, measured from the raw screen positions that trackVelocity
                // records.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityY = velocityTracker.getYVelocity();
                recycleVelocity();
                dragging = false;
                // A fling counts only when it moves the same way as the offset; e.g. an offset of
                // 100 with a velocity of -5000 is a flick back and springs back.
                boolean fling = Math.abs(velocityY) > minFlingVelocity && Math.signum(velocityY) == Math.signum(offsetY);
                // CANCEL always springs back; e.g. with a height of 800, an offset of 250 exceeds
                // 200 and flies to 800.
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && (Math.abs(offsetY) > getHeight() / 4 || fling)) {
                    animateTo(0, offsetY > 0 ? getHeight() : -getHeight());
                } else {
                    animateTo(0, 0);
                }
                return true;
        }
        return true;
    }

    private void moveTo(int x, int y) {
        offsetX = x;
        offsetY = y;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(x);
            getChildAt(i).setTranslationY(y);
        }
        if (listener != null) {
            listener.onPull(x, y);
        }
    }

    private void animateTo(final int endX, final int endY) {
        final int startX = offsetX, startY = offsetY;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIM_DURATION);
        animator.addUpdateListener(animation -> {
            float f = (float) animation.getAnimatedValue();
            // The last frame is left to onAnimationEnd so the exact end offset is delivered once.
            if (f < 1f) {
                moveTo((int) (startX + (endX - startX) * f), (int) (startY + (endY - startY) * f));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                moveTo(endX, endY);
            }
        });
        animator.start();
    }

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // A copy is relocated to raw coordinates to match the raw positions the offsets use;
        // recycling the copy leaves the caller's event unchanged.
        MotionEvent raw = MotionEvent.obtain(event);
        raw.setLocation(event.getRawX(), event.getRawY());
        velocityTracker.addMovement(raw);
        raw.recycle();
    }

    private void recycleVelocity() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
