package com.allaren.hairball.widget;

import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

/**
 * 按下时显示目标View，抬起或取消时隐藏
 */

public class TouchVisibilityListener implements View.OnTouchListener
{

    private View v;

    /**
     * The target starts hidden and shows only while pressed.
     */
    public TouchVisibilityListener(@NonNull View target)
    {
        v = target;
        v.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        if (v != null)
        {
            // The action is compared unmasked; any other action leaves visibility as it is.
            switch (motionEvent.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    {
                        v.setVisibility(View.VISIBLE);
                        break;
                    }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    {
                        v.setVisibility(View.INVISIBLE);
                        break;
                    }
            }
        }
        // Returns false so the touched view still handles the event itself.
        return false;
    }
}
