/*
 * A CoordinatorLayout whose hover interception and own touch handling stay off until
 * setIntercept(true) is called. While intercept is false, both overrides return false without
 * calling the parent class, so hover events pass on to children and touches reaching it go
 * unconsumed.
 */
package com.allaren.hairball.widget.layout;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HairBallCoordinatorLayout extends CoordinatorLayout
{

    /**
     * Starts false.
     */
    private boolean intercept;

    public HairBallCoordinatorLayout(Context context)
    {
        super(context);
    }

    public HairBallCoordinatorLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public HairBallCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptHoverEvent(MotionEvent event)
    {
        return intercept && super.onInterceptHoverEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return intercept && super.onTouchEvent(event);
    }

    public void setIntercept(boolean intercept)
    {
        this.intercept = intercept;
    }
}
