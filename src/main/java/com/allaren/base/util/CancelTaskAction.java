/*
 * Wraps a Runnable as an RxJava Action0 that, when called, drops that runnable's entry from
 * TaskScheduler's table of scheduled tasks.
 */
package com.allaren.base.util;

final class CancelTaskAction implements rx.functions.Action0 {

    private final Runnable r;

    private CancelTaskAction(Runnable r) {
        this.r = r;
    }

    public static rx.functions.Action0 create(Runnable r) {
        return new CancelTaskAction(r);
    }

    @Override
    public void call() {
        TaskScheduler.removeTask(r);
    }

}
