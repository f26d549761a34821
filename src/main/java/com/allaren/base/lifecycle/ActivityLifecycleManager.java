/*
 * Keeps, for each Activity, a list of LifecycleListener objects and forwards the application's
 * activity lifecycle callbacks to them. The single shared instance comes from getInstance and must
 * be registered once with the Application before any callbacks arrive. Listeners added with
 * addListener are stored in a map keyed by the activity. Start, resume, pause and stop only notify
 * the listeners. On destroy each listener gets onDestroy and then onRelease, and the activity's
 * entry is cleared and removed, so the map keeps no destroyed activity.
 */
package com.allaren.base.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.support.v4.util.ArrayMap;

import com.allaren.base.util.common.ActivityLifecycleAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ActivityLifecycleManager的唯一作用是：在activity的生命周期函数被调用时通知对应的监听器（在onActivityDestory的时候移除监听器列表）
 */

public class ActivityLifecycleManager extends ActivityLifecycleAdapter {

    private static ActivityLifecycleManager instance;

    private boolean registered;
    /**
     * Maps each activity to its listeners. An entry exists only from the first addListener for
     * that activity until its onActivityDestroyed.
     */
    private ArrayMap<Activity, List<LifecycleListener>> activityListeners;

    private ActivityLifecycleManager() {
        activityListeners = new ArrayMap<>();
    }

    /**
     * Creates the single instance lazily. The second null check inside the lock stops two threads
     * that both passed the first check from each creating an instance.
     */
    public static ActivityLifecycleManager getInstance() {
        if (instance == null) {
            synchronized (ActivityLifecycleManager.class) {
                if (instance == null) {
                    instance = new ActivityLifecycleManager();
                }
            }
        }
        return instance;
    }

    private List<LifecycleListener> getListeners(Activity activity) {
        return activityListeners.get(activity);
    }

    /**
     * Adds a listener for one activity's lifecycle. It is told until that activity is destroyed.
     */
    public void addListener(Activity activity, LifecycleListener listener) {
        List<LifecycleListener> listeners = getListeners(activity);
        // The first listener for an activity creates its list and later calls append to that same
        // list. Adding the same listener twice means it is notified twice per callback.
        if (listeners == null) {
            listeners = new ArrayList<>();
            activityListeners.put(activity, listeners);
        }
        listeners.add(listener);
    }

    /**
     * 注册到Application的生命周期回调（只注册一次）
     *
     * @param application Application
     */
    public synchronized void register(Application application) {
        // After the first successful call the flag makes every later call a no-op, even with
        // another Application. A null application leaves the flag unset, so a later call can still
        // register.
        if (application != null && !registered) {
            registered = true;

            application.registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        List<LifecycleListener> listeners = getListeners(activity);
        // Activities that never had a listener added have no entry, so every callback returns
        // early for them.
        if (listeners == null) {
            return;
        }

        for (LifecycleListener listener : listeners) {
            listener.onDestroy();
            listener.onRelease();
        }
        // Clearing and removing the entry drops the references to the activity and its listeners.
        // A listener added for the same activity after this starts a new list.
        listeners.clear();
        activityListeners.remove(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        List<LifecycleListener> listeners = getListeners(activity);
        if (listeners == null) {
            return;
        }

        for (LifecycleListener listener : listeners) {
            listener.onPause();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        List<LifecycleListener> listeners = getListeners(activity);
        if (listeners == null) {
            return;
        }

        for (LifecycleListener listener : listeners) {
            listener.onResume();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        List<LifecycleListener> listeners = getListeners(activity);
        if (listeners == null) {
            return;
        }

        for (LifecycleListener listener : listeners) {
            listener.onStart();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
        List<LifecycleListener> listeners = getListeners(activity);
        if (listeners == null) {
            return;
        }

        for (LifecycleListener listener : listeners) {
            listener.onStop();
        }
    }

}
