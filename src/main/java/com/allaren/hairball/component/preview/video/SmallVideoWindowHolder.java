/*
 * Single process-wide slot for the shown SmallVideoWindow. The window registers itself in onShow,
 * other code reads it through getWindow to close it, and release hides it at once and empties the
 * slot.
 */
package com.allaren.hairball.component.preview.video;

import android.support.annotation.Nullable;

public class SmallVideoWindowHolder
{

    private static SmallVideoWindowHolder instance = new SmallVideoWindowHolder();

    private SmallVideoWindow window;

    public static SmallVideoWindowHolder getInstance()
    {
        return instance;
    }

    public void setWindow(SmallVideoWindow window)
    {
        this.window = window;
    }

    @Nullable
    public SmallVideoWindow getWindow()
    {
        return window;
    }

    public void release()
    {
        if (window != null)
        {
            window.hideNow();
        }
        window = null;
    }

}
