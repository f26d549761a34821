/*
 * Turns touches into single clicks, multi-clicks and long presses for a ClickListener, using
 * timestamps kept across gestures. Each release is compared with the previous release to decide
 * whether it continues a burst. A long press is reported when a MOVE arrives more than a second
 * after the press. With no listener the base view alone handles events; otherwise it still handles
 * each event afterwards.
 */
package com.allaren.hairball.widget.video;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.allaren.hairball.widget.image.AdoreImageView;

public class ClickView extends AdoreImageView
{

    private ClickListener wrapListener;

    /**
     * Milliseconds between consecutive releases within which a tap joins a multi-click burst.
     */
    private final int clickInterval = 500;
    private final int longPressTime = 1000;

    private long pressTime;
    private long releaseTime;
    /**
     * Time of the previous release, including the end of a long press; 0 until the first release,
     * which makes the first tap a single click.
     */
    private long lastClickTime;

    private boolean longPressed = false;
    private int clickCount = 0;

    public ClickView(Context context)
    {
        this(context, null);
    }

    public ClickView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ClickView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Clickable makes the base onTouchEvent accept DOWN, so the MOVE and UP events of the
        // gesture reach this view.
        setClickable(true);
    }

    public ClickListener getWrapListener()
    {
        return wrapListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (wrapListener == null)
        {
            return super.onTouchEvent(event);
        }

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // 按下时间
                pressTime = System.currentTimeMillis();

                // Example: release at T, next press at T+600 exceeds 500, so the burst count
                // restarts at 0.
                if (pressTime - lastClickTime > clickInterval)
                {
                    clickCount = 0;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // 移动时间
                if (!longPressed && System.currentTimeMillis() - pressTime > longPressTime)
                {
                    // 长按
                    longPressed = true;
                    wrapListener.onLongPress(clickCount);
                }
                break;
            case MotionEvent.ACTION_UP:
                // 松开时间
                releaseTime = System.currentTimeMillis();

                if (longPressed)
                {
                    // 如果是松开一个长按
                    longPressed = false;
                    wrapListener.onLongPressEnd();
                }
                else
                {
                    // Example: a single click released at T, a tap released at T+300 gives
                    // onMultiClick(1), another at T+700 gives onMultiClick(2).
                    if (lastClickTime != 0 && releaseTime - lastClickTime < clickInterval)
                    {
                        // 点击的速度低于500ms为多次点击
                        wrapListener.onMultiClick(++clickCount);
                    }
                    else
                    {
                        wrapListener.onSingleClick();
                    }
                }

                lastClickTime = releaseTime;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (longPressed)
                {
                    longPressed = false;
                    wrapListener.onLongPressEnd();
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    public void setWrapListener(ClickListener wrapListener)
    {
        this.wrapListener = wrapListener;
    }

    public interface ClickListener
    {
        void onSingleClick();

        void onMultiClick(int count);

        void onLongPress(int count);

        void onLongPressEnd();
    }

}
