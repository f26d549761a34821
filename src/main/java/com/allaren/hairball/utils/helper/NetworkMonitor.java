/*
 * Tracks, through a lazily built process-wide singleton, whether the device has a usable network
 * and whether that network is a mobile one. A ConnectivityReceiver registered on the application
 * context passes connectivity broadcasts to updateState, which refreshes both flags and posts a
 * ToggleEvent on RxBus only when connectivity flips. Listening starts with setListening(true) or
 * the first isConnected call, and stops with setListening(false).
 */
package com.allaren.hairball.utils.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.allaren.base.util.RxBus;
import com.allaren.hairball.App;
import com.allaren.hairball.model.event.cache.ToggleEvent;
import com.allaren.hairball.utils.AppUtils;

import java.lang.ref.WeakReference;

public class NetworkMonitor
{

    /**
     * Declared volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed monitor.
     */
    private static volatile NetworkMonitor instance;

    private ConnectivityReceiver receiver;

    private boolean listening;

    /**
     * Starts as true, so the first update that finds no network posts ToggleEvent(false).
     */
    private boolean connected = true;

    private boolean mobile;

    private NetworkMonitor(Context context)
    {
        context = AppUtils.toApplicationContext(context);
        receiver = new ConnectivityReceiver(context, this);
    }

    public static NetworkMonitor getInstance()
    {
        if (instance == null)
        {
            synchronized (NetworkMonitor.class)
            {
                if (instance == null)
                {
                    instance = new NetworkMonitor(App.appContext);
                }
            }
        }

        return instance;
    }

    private void updateState(Context context)
    {
        boolean connected = true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager, both flags are set to true and no event is posted.
        if (cm == null)
        {
            mobile = true;
            this.connected = true;
        }
        else
        {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            mobile = activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
            connected = activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnectedOrConnecting();
            // The local holds the new value and the field still holds the old one; for example,
            // going from true to false posts ToggleEvent(false), and only then is the field
            // updated.
            if (this.connected != connected)
            {
                RxBus.getInstance().post(new ToggleEvent(connected));
            }
            this.connected = connected;
        }
    }

    public void setListening(boolean listening)
    {
        if (this.listening != listening)
        {
            this.listening = listening;
            // State is read before the receiver is registered, so the flags are current as soon as
            // listening starts.
            if (this.listening)
            {
                updateState(receiver.appContext);
                receiver.register();
            }
            else
            {
                // Only mobile is cleared when listening stops; connected keeps its last value.
                this.mobile = false;
                receiver.unregister();
            }
        }
    }

    public boolean isMobile()
    {
        return mobile;
    }

    public boolean isConnected()
    {
        if (!isListening())
        {
            // Reading connectivity starts listening as a side effect, whereas isMobile returns
            // false until something has started listening.
            setListening(true);
        }
        return connected;
    }

    public boolean isListening()
    {
        return listening;
    }

    private static class ConnectivityReceiver extends BroadcastReceiver
    {

        private Context appContext;
        /**
         * Held weakly, so the receiver alone does not keep its owner alive; broadcasts that arrive
         * after the owner is collected are ignored.
         */
        private WeakReference<NetworkMonitor> ownerRef;

        public ConnectivityReceiver(Context context, NetworkMonitor owner)
        {
            appContext = context.getApplicationContext();
            ownerRef = new WeakReference<>(owner);
        }

        private void register()
        {
            try
            {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                appContext.registerReceiver(this, filter);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * unregisterReceiver throws IllegalArgumentException for a receiver that is not
         * registered; that exception, like any other here, is printed rather than thrown.
         */
        private void unregister()
        {
            try
            {
                appContext.unregisterReceiver(this);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
            {
                NetworkMonitor owner = ownerRef.get();
                if (owner != null)
                {
                    owner.updateState(context);
                }
            }
        }
    }

}
