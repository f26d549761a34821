/*
 * A touch listener that shows a target view only while a press is held: the constructor hides the
 * target, ACTION_DOWN makes it visible, and ACTION_UP or ACTION_CANCEL hides it again.
 */
package com.allaren.hairball.widget;

import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

/**
 * 按下时显示目标View，抬起或取消时隐藏
 */

public class TouchVisibilityListener implements View.OnTouchListener
{

    private View targetView;

    public TouchVisibilityListener(@NonNull View target)
    {
        targetView = target;
        targetView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        if (targetView != null)
        {
            switch (motionEvent.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    {
                        targetView.setVisibility(View.VISIBLE);
                        break;
                    }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    {
                        targetView.setVisibility(View.INVISIBLE);
                        break;
                    }
            }
        }
        // Returning false leaves the event to the touched view's own handling; that view has to
        // consume ACTION_DOWN itself for the later UP or CANCEL to reach this listener.
        return false;
    }
}
