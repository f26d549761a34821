/*
 * Keeps one process-wide background HandlerThread, started eagerly when the class loads, and hands
 * out a Handler on its looper so callers can post work off the main thread.
 */
package com.allaren.hairball.component.media;

import android.os.Handler;
import android.os.HandlerThread;

public class MediaHandler
{
    private static MediaHandler instance;

    static
    {
        instance = new MediaHandler();
    }

    public static MediaHandler getInstance()
    {
        return instance;
    }

    private HandlerThread thread;
    private Handler handler;

    private MediaHandler()
    {
        thread = new HandlerThread("mediaThread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public Handler getHandler()
    {
        return handler;
    }
}
