/*
 * Runs Runnables on the Android main thread or on RxJava's io scheduler, optionally after a delay
 * in milliseconds. It also keeps a table of subscriptions keyed by each runnable's toString. Every
 * scheduling call funnels into scheduleOn, which builds a one-item Observable that waits, switches
 * to the target scheduler and runs the task through runAndLog. Unsubscribing removes the table
 * entry through CancelTaskAction.
 */
package com.allaren.base.util;

import android.os.Looper;
import android.support.annotation.NonNull;

import com.allaren.base.AppGlobal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;

/**
 * Executes tasks on the io thread or the main (UI) thread, optionally delayed.
 */
public class TaskScheduler {

    /**
     * Keyed by r.toString(), so two runnables with the same string form share one slot and the
     * later subscription replaces the earlier one.
     */
    public static Map<String, Subscription> scheduledTasks = new ConcurrentHashMap<>();

    public static Subscription schedule(@NonNull Runnable r) {
        return scheduleDelayedOnMain(r, 0);
    }

    public static Subscription scheduleDelayedOnMain(@NonNull Runnable r, long delay) {
        return scheduleOn(rx.android.schedulers.AndroidSchedulers.mainThread(), r, delay);
    }

    public static boolean isBackgroundThread() {
        return !isMainThread();
    }

    /**
     * Off the main thread the task runs synchronously and null is returned, so callers must accept
     * a null Subscription. On the main thread the task is posted to io.
     */
    public static Subscription runNowIfBackground(@NonNull Runnable r) {
        if (isBackgroundThread()) {
            r.run();
            return null;
        }

        return scheduleOnIo(r);
    }

    private static Subscription scheduleOn(Scheduler scheduler, Runnable r, long delay) {
        if (AppGlobal.debuggable) {
            Dispatcher.log("schedule :%s,%s", scheduler.getClass(), r.toString());
        }
        Subscription subscription = Observable.just(r).
                delay(delay, TimeUnit.MILLISECONDS).
                doOnUnsubscribe(CancelTaskAction.create(r)).
                observeOn(scheduler).
                subscribe(RunAndLogAction.create(r, scheduler));
        scheduledTasks.put(r.toString(), subscription);
        // If the subscription is already unsubscribed when put returns, its removal callback may
        // have run before the put. Removing the entry here keeps it from staying behind.
        if (subscription.isUnsubscribed()) {
            scheduledTasks.remove(r.toString());
        }
        return subscription;
    }

    public static Subscription scheduleDelayedOnIo(@NonNull Runnable r, long delay) {
        return scheduleOn(rx.schedulers.Schedulers.io(), r, delay);
    }

    public static Subscription scheduleOnIo(@NonNull Runnable r) {
        return scheduleDelayedOnIo(r, 0);
    }

    static void runAndLog(Runnable r, Scheduler scheduler, Runnable runnable) {
        if (AppGlobal.debuggable) {
            // In debuggable builds the run is timed in wall-clock milliseconds and logged together
            // with the scheduler's class.
            long start = System.currentTimeMillis();
            r.run();
            long end = System.currentTimeMillis();
            Dispatcher.log("subscribe(%sms) :%s,%s", end - start, scheduler.getClass(), r.toString());
        } else {
            r.run();
        }
    }

    static void removeTask(Runnable r) {
        scheduledTasks.remove(r.toString());
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
