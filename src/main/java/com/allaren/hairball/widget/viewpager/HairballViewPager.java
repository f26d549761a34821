/*
 * Puts the pager's touch handling behind a flag. While it is false, both methods return false
 * before ViewPager sees the event, so a drag neither starts a page swipe nor is taken from child
 * views.
 */
package com.allaren.hairball.widget.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping between pages can be switched off with setScanScroll(false); pages
 * still change through setCurrentItem.
 */
public class HairballViewPager extends ViewPager {

    private boolean scanScroll = true;

    public HairballViewPager(Context context) {
        super(context);
    }

    public HairballViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes effect from the next touch event that arrives.
     */
    public void setScanScroll(boolean scanScroll) {
        this.scanScroll = scanScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && stops the superclass from receiving the event when swiping is off.
        return scanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scanScroll && super.onTouchEvent(ev);
    }
}
