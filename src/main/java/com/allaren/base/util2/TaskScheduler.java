package com.allaren.base.util2;

import android.os.Looper;
import android.support.annotation.NonNull;

import com.allaren.base.AppGlobal;
import com.allaren.base.util.Dispatcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rx.d_2;
import rx.g_2;
import rx.k;

/**
 * Executes tasks on the io thread or the main (UI) thread, optionally delayed.
 */
public class TaskScheduler {

    /**
     * Tasks are keyed by r.toString(). Scheduling the same runnable again, or any runnable with an
     * equal toString, overwrites the earlier entry.
     */
    public static Map<String, k> scheduledTasks = new ConcurrentHashMap<>();

    /**
     * Runs on the main thread with no delay, not on io.
     */
    public static k schedule(@NonNull Runnable r) {
        return scheduleDelayedOnMain(r, 0);
    }

    public static k scheduleDelayedOnMain(@NonNull Runnable r, long delay) {
        return scheduleOn(rx.a.b.a_2.a(), r, delay);
    }

    public static boolean isBackgroundThread() {
        return !isMainThread();
    }

    /**
     * Runs inline and returns null when already off the main thread. From the main thread it is
     * posted to io and the subscription is returned, so callers must allow for null.
     */
    public static k runNowIfBackground(@NonNull Runnable r) {
        if (isBackgroundThread()) {
            r.run();
            return null;
        }

        return scheduleOnIo(r);
    }

    private static k scheduleOn(g_2 scheduler, Runnable r, long delay) {
        if (AppGlobal.debuggable) {
            Dispatcher.log("schedule :%s,%s", scheduler.getClass(), r.toString());
        }
        // The delay is given in milliseconds. CancelTaskAction drops this task's map entry when
        // the chain invokes it, and RunAndLogAction runs the task on the given scheduler.
        k subscription = d_2.a(r).
                a(delay, TimeUnit.MILLISECONDS).
                b(CancelTaskAction.create(r)).
                a(scheduler).
                c(RunAndLogAction.create(r, scheduler));
        scheduledTasks.put(r.toString(), subscription);
        return subscription;
    }

    public static k scheduleDelayedOnIo(@NonNull Runnable r, long delay) {
        return scheduleOn(rx.g.a_2.b(), r, delay);
    }

    public static k scheduleOnIo(@NonNull Runnable r) {
        return scheduleDelayedOnIo(r, 0);
    }

    /**
     * In debug builds the run is timed in milliseconds and logged with the scheduler class;
     * otherwise it just runs.
     */
    static void runAndLog(Runnable r, g_2 scheduler, Runnable runnable) {
        if (AppGlobal.debuggable) {
            long s = System.currentTimeMillis();
            r.run();
            long e = System.currentTimeMillis();
            Dispatcher.log("subscribe(%sms) :%s,%s", e - s, scheduler.getClass(), r.toString());
        } else {
            r.run();
        }
    }

    static void removeTask(Runnable r) {
        scheduledTasks.remove(r.toString());
    }

    /**
     * A thread without a Looper does not match the main looper, so it counts as background.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
