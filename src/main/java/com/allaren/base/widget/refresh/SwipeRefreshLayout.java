/*
 * A FrameLayout that turns a downward pull on its content child into a refresh. Drags arrive two
 * ways: as touch events, where onInterceptTouchEvent decides when a drag starts and onTouchEvent
 * feeds its distance, or as unconsumed nested scrolls gathered in pendingNestedScroll. Both go
 * through onDragMove, which damps the distance, moves header and content together and steps the
 * state between idle, pulling and past-trigger. On release, finishPull picks refreshing or idle,
 * and setState runs animateToRefresh or animateReset; their end listeners call the RefreshListener
 * or clear the refreshing flag. Callers end a refresh with stopRefresh or setRefreshComplete.
 */
package com.allaren.base.widget.refresh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.NestedScrollingParentHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.allaren.base.ResourceIds;
import com.allaren.base.util.AppUtils;
import com.allaren.base.util.DisplayUtils;

public class SwipeRefreshLayout extends FrameLayout implements NestedScrollingChild, NestedScrollingParent {

    /**
     * Moves header and content to the refresh offset. cancelAnimators cancels it on a new touch or
     * on detach, but only while it is running.
     */
    private ValueAnimator refreshAnimator;
    private ValueAnimator resetAnimator;
    private View headerView;
    private View contentView;
    /**
     * Created lazily by getHeader from headerStyle, or replaced by setHeaderView; headerView holds
     * the View this header created.
     */
    private RefreshHeader header;
    private int headerStyle = 0;
    private boolean refreshing;
    private RefreshListener refreshListener;
    private ScrollListener scrollListener;
    /**
     * A 60dp trigger distance, used instead of the header's offsets wherever header is null.
     */
    private int triggerOffset;
    private int touchSlop;
    /**
     * Damping range for onDragMove. It is set on the first drag to four screen heights.
     */
    private float maxDrag;
    /**
     * Content translation when a touch gesture began. It is added to the damped distance so a drag
     * that starts while the content is offset continues from there; nested scrolls zero it.
     */
    float startOffset;
    /**
     * Pointer being tracked; -1 means none.
     */
    private int activePointerId = -1;
    // 0 idle, 1 pulling below the trigger offset, 2 past the trigger offset, 3 refreshing
    private int state;
    /**
     * Set once a downward move passes touchSlop. dragStartY is then the y that counts as zero
     * drag, which is downY plus touchSlop.
     */
    boolean isDragging;
    float downY;
    float dragStartY;
    float moveY;
    float moveDelta;
    float dragOffset;
    /**
     * Time when state 3 was last entered. setRefreshComplete uses it to keep a refresh visible for
     * a minimum delay.
     */
    private long refreshStartTime;

    private NestedScrollingChildHelper nestedChildHelper;
    private NestedScrollingParentHelper nestedParentHelper;
    private boolean nestedScrollInProgress;
    /**
     * Reused output arrays for the nested dispatch calls, so no array is allocated per scroll.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] nestedOffsets = new int[2];
    /**
     * Downward distance gathered from unconsumed nested scrolls in the current nested gesture. It
     * is the drag distance passed to onDragMove, and it is given back before the child scrolls up
     * again.
     */
    private float pendingNestedScroll;

    /**
     * Every constructor ends in initAttributes, which also adds the header view as the first
     * child.
     */
    public SwipeRefreshLayout(Context context) {
        super(context);
        initAttributes(null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    /**
     * Returns -1 when the pointer id is not in the event; callers treat -1 as having no position.
     */
    private float getPointerY(MotionEvent ev, int pointerId) {
        int pointerIndex = MotionEventCompat.findPointerIndex(ev, pointerId);
        if (pointerIndex < 0) {
            return -1;
        }
        return MotionEventCompat.getY(ev, pointerIndex);
    }

    /**
     * Chooses the state on release by comparing dragOffset with the header's trigger offset. Below
     * it the layout resets; above it a refresh starts only if the header view was actually
     * translated past that offset. Example: a 60dp trigger at density 2 is 120px, so a dragOffset
     * of 150 with the header at 150 refreshes, while 100 resets.
     */
    private void finishPull(float overScrollTop) {
        int refreshTop = triggerOffset;
        if (header != null) {
            refreshTop = header.getTriggerOffset();
        }

        if (dragOffset < refreshTop) {
            setState(0);
        } else if (dragOffset > refreshTop) {
            if (headerView == null || headerView.getTranslationY() > refreshTop) {
                setState(3);
            } else {
                setState(0);
            }
        }
    }

    /**
     * Listeners hear only real changes, but the animation for states 0 and 3 runs even when the
     * state repeats. state is assigned last, so animateReset still sees the old state when it
     * chooses between animating and jumping to zero.
     */
    private void setState(int newState) {
        if (state != newState) {
            if (scrollListener != null) {
                scrollListener.onStateChanged(newState);
            }
            if (header != null) {
                header.onStateChanged(newState);
            }
        }

        switch (newState) {
            case 0: {
                // idle
                animateReset();
                break;
            }
            case 3: {
                // refreshing
                animateToRefresh();
                refreshStartTime = System.currentTimeMillis();
                break;
            }
        }

        state = newState;
    }

    /**
     * Applies a drag distance in pixels and returns whether the layout is pulled down. It is
     * ignored while refreshing or for negative distances. The distance is damped by a root whose
     * exponent falls from 1/1.1 toward 1/1.4 as the distance nears maxDrag. Example: 400px on a
     * 2000px screen gives maxDrag 8000 and percent 0.05, so the offset is 400^(1/1.115), about
     * 216px.
     */
    private boolean onDragMove(float dragDistance) {
        if (state == 3 || refreshing) {
            return false;
        }

        if (dragDistance < 0) {
            return false;
        }

        if (maxDrag == 0) {
            maxDrag = DisplayUtils.getScreenHeight() * 4;
        }

        float percent = dragDistance / maxDrag;
        if (percent > 1) {
            percent = 1;
        }
        float offset = (float) Math.pow(dragDistance, 1 / (1.1 + percent * 0.3));

        // Taking the smaller of the raw and damped distances keeps pulls under 1px, where the
        // power is larger, from moving further than the finger; startOffset then shifts the
        // result.
        dragOffset = Math.min(dragDistance, offset) + startOffset;
        if (dragOffset < 0) {
            dragOffset = 0;
        }

        int refreshTop = triggerOffset;
        if (header != null) {
            refreshTop = header.getTriggerOffset();
        }

        if (scrollListener != null) {
            scrollListener.onPositionChanged(dragOffset, refreshTop, true);
        }
        if (header != null) {
            header.onPositionChanged(dragOffset, refreshTop, true);
        }

        // Header and content move by the same amount, so the header, laid out just above the
        // content, slides into view.
        if (contentView != null) {
            contentView.setTranslationY(dragOffset);
        }
        if (headerView != null) {
            headerView.setTranslationY(dragOffset);
        }

        // Crossing the trigger in either direction switches between states 1 and 2, and state 3 is
        // never overwritten here. A dragOffset of exactly 0 falls through and returns false.
        if (dragOffset > 0 && dragOffset < refreshTop) {
            /* pulling, not yet past the trigger offset */
            if (state != 1 && state != 3) {
                setState(1);
            }
            return true;
        } else if (dragOffset >= refreshTop) {
            /* past the trigger offset, releasing starts a refresh */
            if (state != 2 && state != 3) {
                setState(2);
            }
            return true;
        }

        return false;
    }

    /**
     * Runs from initAttributes, so the header view is added before any children inflated from XML.
     */
    private void addHeaderView() {
        header = getHeader();
        headerView = header.createView(this, getContext());
        addView(headerView);
    }

    /**
     * Brings header and content back to offset 0. When leaving a non-idle state, it animates from
     * the current translation after a 30ms delay and calls onSettled at the end. When already
     * idle, it jumps straight to 0 and does not call onSettled.
     */
    private void animateReset() {
        dragOffset = 0;
        int top = triggerOffset;
        if (header != null) {
            top = header.getTriggerOffset();
        }

        if (state != 0) {
            float curOffset = 0;
            if (headerView != null) {
                curOffset = headerView.getTranslationY();
            } else if (contentView != null) {
                curOffset = contentView.getTranslationY();
            }

            resetAnimator = ValueAnimator.ofFloat(curOffset, dragOffset);
            resetAnimator.setStartDelay(30);
            final int refreshTop = top;
            resetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float offset = (float) animation.getAnimatedValue();
                    if (headerView != null) {
                        headerView.setTranslationY(offset);
                    }
                    if (contentView != null) {
                        contentView.setTranslationY(offset);
                    }

                    if (scrollListener != null) {
                        scrollListener.onPositionChanged(offset, header != null ? refreshTop : 0, false);
                    }
                    if (header != null) {
                        header.onPositionChanged(offset, refreshTop, false);
                    }
                }
            });
            resetAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onSettled();
                    super.onAnimationEnd(animation);
                }
            });

            resetAnimator.start();
        } else {
            if (headerView != null) {
                headerView.setTranslationY(dragOffset);
            }
            if (contentView != null) {
                contentView.setTranslationY(dragOffset);
            }

            if (scrollListener != null) {
                scrollListener.onPositionChanged(dragOffset, header != null ? top : 0, false);
            }
            if (header != null) {
                header.onPositionChanged(dragOffset, top, false);
            }
        }
    }

    /**
     * Sets refreshing before animating, so touch and nested scroll handlers ignore input at once.
     * It moves header and content from their current translation to the header's refresh offset,
     * and calls RefreshListener.onRefresh only when the animation ends.
     */
    private void animateToRefresh() {
        refreshing = true;

        int targetTop = triggerOffset;
        if (header != null) {
            targetTop = header.getRefreshOffset();
        }

        float curOffset = 0;
        if (headerView != null) {
            curOffset = headerView.getTranslationY();
        } else if (contentView != null) {
            curOffset = contentView.getTranslationY();
        }

        refreshAnimator = ValueAnimator.ofFloat(curOffset, targetTop);
        refreshAnimator.setDuration(getRefreshDuration());
        refreshAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float offset = (float) animation.getAnimatedValue();
                if (headerView != null) {
                    headerView.setTranslationY(offset);
                }
                if (contentView != null) {
                    contentView.setTranslationY(offset);
                }

                // Listeners are given the trigger offset, not the refresh offset this animation
                // targets; for RefreshHeaderView the two are equal.
                int refreshTop = triggerOffset;
                if (header != null) {
                    refreshTop = header.getTriggerOffset();
                    header.onPositionChanged(offset, refreshTop, false);
                }
                if (scrollListener != null) {
                    scrollListener.onPositionChanged(offset, refreshTop, false);
                }
            }
        });
        refreshAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
            }
        });

        refreshAnimator.start();
    }

    /**
     * isRunning is false during the reset animator's 30ms start delay, so a reset still waiting to
     * begin is left to play.
     */
    private void cancelAnimators() {
        if (refreshAnimator != null && refreshAnimator.isRunning()) {
            refreshAnimator.cancel();
            refreshAnimator = null;
        }

        if (resetAnimator != null && resetAnimator.isRunning()) {
            resetAnimator.cancel();
            resetAnimator = null;
        }
    }

    /**
     * Clears the drag and the refreshing flag and lets the header restore its idle look. It runs
     * when the reset animation ends and on detach.
     */
    private void onSettled() {
        dragOffset = 0;

        refreshing = false;
        if (header != null) {
            header.reset();
        }
    }

    /**
     * Keeps the first child that is not the header view. Because the header is added first, this
     * is normally the first child from XML. Other children are neither laid out by onLayout nor
     * translated.
     */
    private void ensureContentView() {
        if (contentView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View childView = getChildAt(i);
                if (!childView.equals(headerView)) {
                    contentView = childView;
                    break;
                }
            }
        }
    }

    /**
     * Creates the header lazily through HeaderFactory, passing headerStyle.
     */
    public RefreshHeader getHeader() {
        if (header == null) {
            header = RefreshHeader.HeaderFactory.create(getContext(), headerStyle);
        }
        return header;
    }

    /**
     * head_style is read from XML before addHeaderView runs, so the style is known when the header
     * is created. touchSlop is the platform's scaled slop in pixels.
     */
    protected void initAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, ResourceIds.Styleables.SwipeRefreshLayout);
            headerStyle = typedArray.getInt(ResourceIds.Styleables.SwipeRefreshLayout_head_style, 0);
            typedArray.recycle();
        }

        nestedParentHelper = new NestedScrollingParentHelper(this);
        nestedChildHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);

        triggerOffset = (int) AppUtils.dpToPx(getContext(), 60);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        addHeaderView();
    }

    /**
     * Enters state 3 without a drag: header and content animate to the refresh offset, and then
     * onRefresh is called.
     */
    public void startRefresh() {
        setState(3);
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Returns to idle; it animates back only if the state was not already 0.
     */
    public void stopRefresh() {
        setState(0);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        if (dragOffset > 0) {
            // SwipeRefreshLayout is dragged, we will consume it.
            return true;
        }
        return nestedChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return nestedChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow);
    }

    /**
     * Returns true when the content can still scroll toward its top, in which case pulls go to the
     * content instead of this layout. Before API 14 it checks an AbsListView's first visible item
     * and its top against the padding, or the scrollY of other views.
     */
    public boolean canChildScrollUp() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (contentView instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) contentView;
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                        .getTop() < absListView.getPaddingTop());
            } else {
                return ViewCompat.canScrollVertically(contentView, -1) || contentView.getScrollY() > 0;
            }
        } else {
            return ViewCompat.canScrollVertically(contentView, -1);
        }
    }

    @Override
    public int getNestedScrollAxes() {
        return nestedParentHelper.getNestedScrollAxes();
    }

    /**
     * Scales the animation time with the distance left to the refresh offset, from 100ms to 300ms.
     * Example: with refresh offset 120 and dragOffset 180, |180-120| / (120*2.5) * 2 = 0.4, giving
     * 0.4*200+100 = 180ms. A distance of 150px or more gets 300ms.
     */
    public long getRefreshDuration() {
        if (header == null) {
            return 100;
        }
        float ratio = Math.abs(dragOffset - header.getRefreshOffset()) / (header.getRefreshOffset() * 2.5f) * 2.0f;
        return (long) ((ratio > 1 ? 1 : ratio) * 200) + 100;
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedChildHelper.isNestedScrollingEnabled();
    }

    /**
     * onSettled runs before the animators are cancelled, so detaching mid-refresh leaves no
     * refreshing flag set and resets the header.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        onSettled();
        cancelAnimators();
    }

    /**
     * Takes over the gesture once a downward move from the down point, plus startOffset, passes
     * touchSlop. State 3 without the refreshing flag, as left behind by onSettled, is returned to
     * idle before anything else.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!refreshing && state == 3) {
            setState(0);
        }

        ensureContentView();

        final int action = MotionEventCompat.getActionMasked(ev);

        if (!isEnabled() || canChildScrollUp() || nestedScrollInProgress) {
            isDragging = false;
            activePointerId = -1;
            return false;
        }

        if (refreshing) {
            isDragging = false;
            activePointerId = -1;
            return false;
        }

        float pointerY;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                isDragging = false;
                pointerY = getPointerY(ev, activePointerId);
                if (pointerY == -1) {
                    return false;
                }
                // A new touch stops running animations and, unless refreshing, returns to idle;
                // startOffset records the content's translation at that moment.
                cancelAnimators();
                if (state != 3) {
                    setState(0);
                }
                downY = pointerY;
                startOffset = contentView.getTranslationY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (activePointerId == -1) {
                    return false;
                }

                pointerY = getPointerY(ev, activePointerId);
                if (pointerY == -1) {
                    return false;
                }

                // Example: with touchSlop 16 and startOffset 0, a finger 20px below downY gives
                // deltaY 20 > 16. Dragging starts with dragStartY = downY + 16, so the drag
                // distance in onTouchEvent begins near 4px rather than 20.
                final float deltaY = pointerY - downY + startOffset;
                if (deltaY > touchSlop && !isDragging) {
                    dragStartY = downY + touchSlop;
                    isDragging = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isDragging = false;
                activePointerId = -1;
                break;
        }

        return isDragging;
    }

    /**
     * Fills the padded area with the content child and places the header just above the top edge,
     * hidden until both are translated down. A pinned header instead ends exactly at the top of
     * the content's inner padding.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        if (getChildCount() == 0) {
            return;
        }
        if (contentView == null) {
            ensureContentView();
        }
        if (contentView == null) {
            return;
        }
        final View child = contentView;
        final int childLeft = getPaddingLeft();
        final int childTop = getPaddingTop();
        final int childWidth = width - getPaddingLeft() - getPaddingRight();
        final int childHeight = height - getPaddingTop() - getPaddingBottom();
        child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

        if (headerView != null) {
            if (header != null && header.isPinned()) {
                headerView.layout(0,
                        -headerView.getMeasuredHeight() + getPaddingTop() + child.getPaddingTop(),
                        headerView.getMeasuredWidth(),
                        getPaddingTop() + child.getPaddingTop());
            } else {
                headerView.layout(0, -headerView.getMeasuredHeight(), headerView.getMeasuredWidth(), 0);
            }
        }
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        if (dragOffset > 0) {
            // SwipeRefreshLayout is dragged, we will consume it.
            return true;
        }
        return dispatchNestedFling(velocityX, velocityY, consumed);
    }

    /**
     * Returning true tells the scrolling child not to fling, so it stays still while header and
     * content are pulled down.
     */
    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        if (dragOffset > 0) {
            // SwipeRefreshLayout is dragged, we will consume it.
            return true;
        }
        return dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        if (state == 3 || refreshing) {
            consumed[0] = dx;
            consumed[1] = dy;
            return;
        }

        if (dy > 0 && pendingNestedScroll > 0) {
            if (dy > pendingNestedScroll) {
                consumed[1] = (int) pendingNestedScroll;
                pendingNestedScroll = 0;
            } else {
                pendingNestedScroll -= dy;
                consumed[1] = dy;
            }

            onDragMove(pendingNestedScroll);
        }

        // Now let our nested parent consume the leftovers
        final int[] parentConsumed = scrollConsumed;
        if (dispatchNestedPreScroll(dx - consumed[0], dy - consumed[1], parentConsumed, null)) {
            consumed[0] += parentConsumed[0];
            consumed[1] += parentConsumed[1];
        }
    }

    /**
     * Scroll the child could not use, corrected by how far the outer parent moved this view,
     * becomes pull when it is downward (dy < 0) and the child is at its top. Single steps of 300px
     * or more are ignored.
     */
    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                               int dyUnconsumed) {
        dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, nestedOffsets);

        final int dy = dyUnconsumed + nestedOffsets[1];
        if (dy < 0 && !canChildScrollUp() && dy > -300) {
            pendingNestedScroll += Math.abs(dy);
            onDragMove(pendingNestedScroll);
        }
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        nestedParentHelper.onNestedScrollAccepted(child, target, axes);
        // Dispatch up to the nested parent
        startNestedScroll(axes & ViewCompat.SCROLL_AXIS_VERTICAL);
        // reset pendingNestedScroll
        pendingNestedScroll = 0;
        // startOffset is zeroed too, so onDragMove uses only the nested distance.
        // nestedScrollInProgress makes both touch handlers decline until onStopNestedScroll.
        startOffset = 0;
        nestedScrollInProgress = true;
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // Accepts any vertical nested scroll while enabled, and any nested scroll at all while
        // already pulled down.
        return (dragOffset > 0) || (isEnabled() && (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0);
    }

    /**
     * If distance was gathered, the release is decided as for a touch release, using the
     * dragOffset from the last onDragMove.
     */
    @Override
    public void onStopNestedScroll(View target) {
        nestedParentHelper.onStopNestedScroll(target);
        nestedScrollInProgress = false;
        if (pendingNestedScroll > 0) {
            finishPull(pendingNestedScroll);
            pendingNestedScroll = 0;
        }

        stopNestedScroll();
    }

    /**
     * Tracks the active pointer and turns its movement below dragStartY into a drag distance for
     * onDragMove. It returns true to keep receiving the gesture, except on cancel, on up and when
     * an early check fails.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!refreshing && state == 3) {
            setState(0);
        }

        if (!isEnabled() || canChildScrollUp() || nestedScrollInProgress || refreshing) {
            // Fail fast if we're not in a state where a swipe is possible
            return false;
        }

        final int action = MotionEventCompat.getActionMasked(ev);
        int pointerIndex;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                isDragging = false;
                break;

            case MotionEventCompat.ACTION_POINTER_DOWN:
                pointerIndex = MotionEventCompat.getActionIndex(ev);
                if (pointerIndex < 0) {
                    return false;
                }
                activePointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
                break;

            // When the tracked finger lifts, tracking moves to another finger: index 1 if the
            // lifted one was index 0, otherwise index 0.
            case MotionEventCompat.ACTION_POINTER_UP:
                pointerIndex = MotionEventCompat.getActionIndex(ev);
                if (MotionEventCompat.getPointerId(ev, pointerIndex) == activePointerId) {
                    activePointerId = MotionEventCompat.getPointerId(ev, pointerIndex == 0 ? 1 : 0);
                }
                break;

            case MotionEvent.ACTION_MOVE: {
                pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                if (pointerIndex < 0) {
                    return false;
                }
                moveY = MotionEventCompat.getY(ev, pointerIndex);
                // Moves above dragStartY count as zero, so onDragMove never gets a negative
                // distance from here.
                moveDelta = moveY - dragStartY;

                if (moveDelta < 0) {
                    moveDelta = 0;
                }

                if (isDragging) {
                    onDragMove(Math.abs(moveDelta));
                }
                break;
            }
            // A cancelled gesture returns to idle, animating back if the state had moved.
            case MotionEvent.ACTION_CANCEL:
                setState(0);
                return false;
            case MotionEvent.ACTION_UP: {
                pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                if (pointerIndex < 0) {
                    return false;
                }

                final float y = MotionEventCompat.getY(ev, pointerIndex);
                // On release the raw distance is halved, not damped: 200px of travel past
                // dragStartY gives 100, plus startOffset. finishPull also needs the header
                // translation from the last onDragMove to be past the trigger before it refreshes.
                final float overScrollTop = (y - dragStartY) * 0.5f;

                dragOffset = startOffset + overScrollTop;
                isDragging = false;
                finishPull(overScrollTop);
                activePointerId = -1;

                return false;
            }
        }

        return true;
    }

    /**
     * Removes whatever view the old header's createView returns; with RefreshHeaderView that is
     * the view already added. The new header's view is then added after any content, and its style
     * replaces headerStyle.
     */
    public void setHeaderView(RefreshHeader view) {
        if (header != null) {
            removeView(header.createView(this, getContext()));
        }

        headerStyle = view.getStyle();
        header = view;

        headerView = header.createView(this, getContext());
        addView(headerView);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedChildHelper.setNestedScrollingEnabled(enabled);
    }

    public void setOnRefreshListener(RefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setOnScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Ends a refresh no sooner than delay ms after it began. Example: with delay 1000, 300ms
     * elapsed posts setState(0) 700ms later, while 1200ms elapsed stops at once. In state 0 it
     * just puts the offsets back to zero immediately.
     */
    public void setRefreshComplete(long delay) {
        if (state == 0) {
            setState(0);
        } else {
            long elapsed = System.currentTimeMillis() - refreshStartTime;
            if (elapsed < delay) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setState(0);
                    }
                }, delay - elapsed);
            } else {
                stopRefresh();
            }
        }
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedChildHelper.stopNestedScroll();
    }

    /**
     * Called when the refresh animation reaches the refresh offset, not when the state changes.
     */
    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * Receives each offset change with the trigger offset and whether it came from a drag (true)
     * or an animation (false), plus each state change among 0 to 3.
     */
    public interface ScrollListener {
        void onPositionChanged(float top, int refreshTop, boolean pull);

        void onStateChanged(int state);
    }
}
