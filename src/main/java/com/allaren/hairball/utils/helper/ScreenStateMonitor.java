/*
 * Forwards screen-on, screen-off and user-present broadcasts to a listener fixed at construction.
 * start registers an inner receiver on the application context and stop unregisters it, so the
 * listener hears events only between those two calls.
 */
package com.allaren.hairball.utils.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.allaren.hairball.App;

public class ScreenStateMonitor
{

    private ScreenStateListener listener;

    /**
     * A non-static inner class, so it reads the monitor's listener field directly; a null intent,
     * a null listener or any other action means the broadcast is ignored.
     */
    private class ScreenReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
            {
                return;
            }

            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action))
            {
                if (listener != null)
                {
                    listener.onScreenOn();
                }
            }
            else if (Intent.ACTION_SCREEN_OFF.equals(action))
            {
                if (listener != null)
                {
                    listener.onScreenOff();
                }
            }
            else if (Intent.ACTION_USER_PRESENT.equals(action))
            {
                if (listener != null)
                {
                    listener.onUserPresent();
                }
            }
        }
    }

    private ScreenReceiver screenReceiver;

    public ScreenStateMonitor(ScreenStateListener listener)
    {
        this.listener = listener;
    }

    /**
     * Registers at most once, so a second start while running does nothing. These screen actions
     * reach only receivers registered at runtime, not receivers declared in a manifest.
     */
    public void start()
    {
        if (screenReceiver == null)
        {
            screenReceiver = new ScreenReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);

            App.appContext.registerReceiver(screenReceiver, filter);
        }
    }

    public void stop()
    {
        // The null check stops a second unregister, which would throw IllegalArgumentException;
        // clearing the field lets a later start register again.
        if (screenReceiver != null)
        {
            App.appContext.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    public interface ScreenStateListener
    {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }

}
