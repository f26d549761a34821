/*
 * Detects soft-keyboard changes in an Activity by watching global layouts of the first child of
 * the content frame and comparing the visible window height with the frame height. Each change
 * calls the optional listener and posts a StatusEvent on RxBus. The static keyboardShown flag is
 * shared by every watcher, so an event goes out only on a real show or hide transition, while the
 * listener is called on every qualifying change.
 */
package com.allaren.hairball.utils.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.allaren.base.util.RxBus;
import com.allaren.hairball.model.event.cache.StatusEvent;
import com.allaren.base.util.StatusBarUtils;

public class KeyboardVisibilityWatcher
{

    Context context;
    private View contentView;
    private int lastHeight;
    private int navigationBarHeight = 0;

    private static boolean keyboardShown = false;

    private KeyboardVisibilityWatcher(Activity activity, KeyboardListener listener)
    {
        context = activity;
        FrameLayout frameLayout = activity.findViewById(android.R.id.content);
        contentView = frameLayout.getChildAt(0);
        // When the content frame has no child yet, no layout listener is added, so watch has to
        // run after the Activity's layout is set.
        if (contentView != null)
        {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(() ->
            {
                int visibleHeight = computeVisibleHeight();
                int height = visibleHeight + navigationBarHeight;
                if (height != lastHeight)
                {
                    int contentHeight = frameLayout.getHeight();
                    int offset = (contentHeight - height);
                    // When the frame shrank along with the window, the gap between frame and
                    // window is zero, so the drop since the previous layout is used as the offset
                    // instead.
                    if (offset == 0 && (lastHeight > height))
                    {
                        offset = lastHeight - height;
                    }
                    // A gap of more than a quarter of the frame counts as a keyboard: with a 1920
                    // frame and a height of 1000, the offset of 920 exceeds 480.
                    if (offset > (contentHeight / 4))
                    {
                        if (listener != null)
                        {
                            listener.onKeyboardShown(offset);
                        }
                        notifyKeyboardShown(offset);
                    }
                    else
                    {
                        if (height != contentHeight)
                        {
                            navigationBarHeight = StatusBarUtils.getNavigationBarHeight(context);
                        }
                        // lastHeight is 0 only before the first change is handled, so the first
                        // pass never reports a hide.
                        if (lastHeight > 0)
                        {
                            if (listener != null)
                            {
                                listener.onKeyboardHidden();
                            }
                            notifyKeyboardHidden();
                        }
                    }
                    lastHeight = height;
                }
            });
        }
    }

    private int computeVisibleHeight()
    {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

    private static void notifyKeyboardShown(int keyboardHeight)
    {
        if (!keyboardShown)
        {
            keyboardShown = true;
            RxBus.getInstance().post(new StatusEvent(keyboardHeight, true));
        }
    }

    /**
     * The new instance is not stored anywhere; the layout listener keeps it reachable for as long
     * as the view tree holds that listener.
     */
    public static void watch(Activity activity, KeyboardListener listener)
    {
        new KeyboardVisibilityWatcher(activity, listener);
    }

    private static void notifyKeyboardHidden()
    {
        if (keyboardShown)
        {
            keyboardShown = false;
            RxBus.getInstance().post(new StatusEvent(0, false));
        }
    }

    public interface KeyboardListener
    {
        void onKeyboardShown(int keyboardHeight);

        void onKeyboardHidden();
    }

}
