/*
 * Adapts a Runnable into an RxJava Action1 that hands it, together with the scheduler it runs on,
 * to TaskScheduler.runAndLog. The emitted item is cast to Runnable and passed along as well.
 */
package com.allaren.base.util;

import rx.Scheduler;

final class RunAndLogAction implements rx.functions.Action1 {

    private final Runnable r;

    private final Scheduler scheduler;

    private RunAndLogAction(Runnable r, Scheduler scheduler) {
        this.r = r;
        this.scheduler = scheduler;
    }

    public static rx.functions.Action1 create(Runnable r, Scheduler scheduler) {
        return new RunAndLogAction(r, scheduler);
    }

    @Override
    public void call(Object runnable) {
        TaskScheduler.runAndLog(r, scheduler, (Runnable) runnable);
    }

}
