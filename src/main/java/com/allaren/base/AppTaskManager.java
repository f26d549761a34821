package com.allaren.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.common.ActivityLifecycleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the stack of live activities (created .. destroyed, last created on top), the activity at
 * the front (the last one resumed) and whether the app is in the foreground (at least one activity
 * started). Foreground listeners hear each change. Filled by the Application's
 * ActivityLifecycleCallbacks once init is called.
 */
public class AppTaskManager extends ActivityLifecycleAdapter {

    public interface ForegroundListener {
        void onForegroundChanged(boolean foreground);
    }

    private static volatile AppTaskManager instance;

    private final Stack<Activity> activityStack = new Stack<>();
    private Activity frontActivity;
    private final List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    private int startedCount;
    private Application registered;

    private AppTaskManager() {
    }

    public static AppTaskManager getInstance() {
        if (instance == null) {
            synchronized (AppTaskManager.class) {
                if (instance == null) {
                    instance = new AppTaskManager();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the lifecycle callbacks once.
     */
    public synchronized void init(Application application) {
        if (application != null && registered != application) {
            registered = application;
            frontActivity = null;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityStack.remove(activity);
        activityStack.push(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        if (startedCount == 1) {
            notifyForeground(true);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The resumed activity becomes the current one.
        frontActivity = activity;
        if (activityStack.remove(activity)) {
            activityStack.push(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedCount > 0) {
            startedCount--;
            if (startedCount == 0) {
                notifyForeground(false);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityStack.remove(activity);
        if (frontActivity == activity) {
            frontActivity = null;
        }
    }

    private void notifyForeground(boolean foreground) {
        for (ForegroundListener listener : listeners) {
            listener.onForegroundChanged(foreground);
        }
    }

    public Stack<Activity> getActivityStack() {
        return activityStack;
    }

    public List<Activity> getActivities() {
        return activityStack;
    }

    /**
     * The BaseActivity at the front (the last one resumed, while it is not finishing), or null. An
     * activity still being created is not at the front yet.
     */
    public BaseActivity getTopActivity() {
        return frontActivity instanceof BaseActivity && !frontActivity.isFinishing() ? (BaseActivity) frontActivity : null;
    }

    public BaseActivity getTopBaseActivity() {
        return getTopActivity();
    }

    public BaseActivity getCurrentActivity() {
        return getTopActivity();
    }

    /**
     * The activity below the top one, or null.
     */
    public Activity getPreviousActivity() {
        int size = activityStack.size();
        return size >= 2 ? activityStack.get(size - 2) : null;
    }

    /**
     * The top activity, else the application context (null before AppGlobal.init).
     */
    public Context getCurrentContext() {
        Activity activity = activityStack.isEmpty() ? null : activityStack.peek();
        return activity != null ? activity : AppGlobal.appContext;
    }

    public void finishActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public void finishAll() {
        for (Activity activity : new ArrayList<>(activityStack)) {
            finishActivity(activity);
        }
    }

    public boolean isForeground() {
        return startedCount > 0;
    }

    public boolean isAppInForeground() {
        return isForeground();
    }

    public boolean isBackground() {
        return !isForeground();
    }

    public void addForegroundListener(ForegroundListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeForegroundListener(ForegroundListener listener) {
        listeners.remove(listener);
    }

    public void addListener(ForegroundListener listener) {
        addForegroundListener(listener);
    }

    public void removeListener(ForegroundListener listener) {
        removeForegroundListener(listener);
    }

    public void register(ForegroundListener listener) {
        addForegroundListener(listener);
    }

    public void unregister(ForegroundListener listener) {
        removeForegroundListener(listener);
    }
}
