/*
 * Horizontal scroll view that can scroll past its right edge by up to maxOverScroll pixels. Each
 * layout caches the normal scroll range and the child width. overScrollBy grants the extra
 * allowance only when a scroll would go past that range. onOverScrolled turns the distance past
 * the end into a progress value for the listener. On release after the full distance, onTouchEvent
 * notifies the listener and scrolls back to the end.
 */
package com.allaren.hairball.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.UiUtils;

public class OverScrollView extends HorizontalScrollView
{
    private static final String TAG = OverScrollView.class.getName();

    public interface OverScrollListener
    {
        void onOverScrollProgress(float progress);

        void onOverScrollRelease();
    }

    /**
     * Set in onLayout. For example, with a 1500px child in a 1000px view, the range is 500, and
     * with a maxOverScroll of 390 the limit is 890.
     */
    private int scrollRange;
    private int overScrollLimit;
    private int maxOverScroll;

    private OverScrollListener listener;

    private boolean openOverScroll = true;
    /**
     * Holds the isTouchEvent value from the last overScrollBy call, so a fling that reaches full
     * progress does not set overScrolling.
     */
    private boolean touchEvent;
    private int screenWidth;

    /**
     * Requested position from the last overScrollBy on matching-brand devices, which
     * onOverScrolled uses instead of the platform's value.
     */
    private float overScrollOffset;
    protected int viewWidth;
    protected int contentWidth;

    /** 是否是坚果设备 */
    private boolean smartisanDevice = false;
    private final String brand = "SMARTISAN";
    private boolean overScrolling = false;

    public OverScrollView(Context context)
    {
        // This constructor calls initView too, so maxOverScroll and screenWidth are set and
        // fillViewport is forced.
        super(context);

        initView();
    }

    public OverScrollView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public OverScrollView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        initView();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        scrollRange = getScrollRange();
        overScrollLimit = scrollRange + maxOverScroll;

        // Assumes exactly one child is present, as a HorizontalScrollView requires.
        contentWidth = getChildAt(0).getWidth();
        viewWidth = getWidth();
    }

    void initView()
    {
        screenWidth = UiUtils.getScreenWidth(getContext());
        // Default allowance of 130dp converted to pixels. It is not capped until setMaxOverScroll
        // is called.
        maxOverScroll = (int) AppUtils.dpToPx(130F);

        // Calls super directly, because this class's own setFillViewport ignores every call.
        super.setFillViewport(true);

        if (Build.BRAND.equals(brand))
        {
            smartisanDevice = true;
        }
    }

    /**
     * Ignores all callers, so fill-viewport stays true as set in initView.
     */
    @Override
    public void setFillViewport(boolean fillViewport)
    {
    }

    @Override
    protected int computeHorizontalScrollRange()
    {
        // Report one extra pixel of scroll range
        return super.computeHorizontalScrollRange() + 1;
    }

    private int getScrollRange()
    {
        int scrollRange = 0;

        if (getChildCount() > 0)
        {
            View child = getChildAt(0);
            scrollRange = Math.max(0, child.getWidth() - (getWidth()));
        }

        return scrollRange;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollByX, int scrollByY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
    {
        // When over-scroll is turned off, a zero horizontal allowance keeps scrolling within the
        // normal range.
        if (!openOverScroll)
        {
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollByX, scrollByY, 0, maxOverScrollY, isTouchEvent);
        }

        touchEvent = isTouchEvent;

        int newScrollX = scrollX + deltaX;
        int overScrollEnd = newScrollX - scrollRange;
        int overScrollStart = scrollX + deltaX;

        //坚果设备
        if (smartisanDevice)
        {
            overScrollOffset = scrollX + deltaX;
        }

        // Only a scroll past the right end gets the allowance. For example, with a range of 500,
        // scrollX 490 and deltaX 20 give overScrollEnd 10, so up to maxOverScroll extra pixels are
        // allowed. A scroll at or before the start falls through to the zero-allowance call.
        if (overScrollEnd > 0 && openOverScroll)
        {
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRange, scrollByY, maxOverScroll, maxOverScrollY, isTouchEvent);
        }
        else if (overScrollStart <= 0 && openOverScroll)
        {
        }

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollByX, scrollByY, 0, maxOverScrollY, isTouchEvent);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_UP:
                if (overScrolling)
                {
                    // The listener must be set here, because it is called without a null check.
                    listener.onOverScrollRelease();
                    // Scrolls back toward the end. The platform clamps the target to the normal
                    // range, and overScrolling is reset so the release fires only once per
                    // gesture.
                    smoothScrollTo(contentWidth, 0);
                    overScrolling = false;
                }
                break;
        }
        // A disabled view neither intercepts nor consumes touches.
        return isEnabled() && super.onTouchEvent(event);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
    {
        //坚果设备过滤
        if (smartisanDevice)
        {
            // On these devices the platform's position is replaced. Past the end, the position
            // becomes the requested offset capped at overScrollLimit; at or before the start, it
            // becomes 0.
            if (scrollX >= getScrollRange())
            {
                scrollX = overScrollOffset > overScrollLimit ? overScrollLimit : (int) overScrollOffset;
            }
            else if (getScrollX() + scrollX <= 0)
            {
                scrollX = 0;
            }
        }

        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        if (viewWidth < contentWidth)
        {
            // Turns the position into pixels past the end. For example, content 1500, view 1000
            // and scrollX 695 give 195, which with maxOverScroll 390 is progress 0.5. If the
            // content fits the view, scrollX is already the distance past the end.
            scrollX -= contentWidth - viewWidth;
        }

        if (scrollX >= 0)
        {
            float overScrollProgressX = (float) (scrollX) * 1.0f / maxOverScroll;

            if (listener != null)
            {
                if (overScrollProgressX <= 1)
                {
                    // Values below 0.01 are reported as 0. overScrolling is set only at exactly
                    // full progress during a touch, or whenever progress goes above 1.
                    listener.onOverScrollProgress(overScrollProgressX < 0.01F ? 0 : overScrollProgressX);

                    overScrolling = overScrollProgressX == 1 && touchEvent;
                }
                else
                {
                    overScrolling = true;
                }

            }
        }
    }

    public void setListener(OverScrollListener listener)
    {
        this.listener = listener;
    }

    protected void clearListener()
    {
        this.listener = null;
    }

    public void setMaxOverScroll(int maxOverScroll)
    {
        // Caps the value at a quarter of the screen width. For example, with a 1080px screen, 400
        // becomes 270. overScrollLimit picks up the new value only at the next layout.
        this.maxOverScroll = maxOverScroll > screenWidth >> 2 ? screenWidth >> 2 : maxOverScroll;
    }

    public int getMaxOverScroll()
    {
        return maxOverScroll;
    }

    public boolean isOpenOverScroll()
    {
        return openOverScroll;
    }

    public void setOpenOverScroll(boolean isOpen)
    {
        this.openOverScroll = isOpen;
    }
}
