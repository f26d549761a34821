package com.allaren.base.util2;

import rx.g_2;

/**
 * Runs the captured runnable through TaskScheduler.runAndLog, passing the emitted item along as
 * the third argument.
 */
final class RunAndLogAction implements rx.c.b_2 {

    private final Runnable r;

    private final g_2 scheduler;

    private RunAndLogAction(Runnable r, g_2 scheduler) {
        this.r = r;
        this.scheduler = scheduler;
    }

    public static rx.c.b_2 create(Runnable r, g_2 scheduler) {
        return new RunAndLogAction(r, scheduler);
    }

    @Override
    public void call(Object runnable) {
        TaskScheduler.runAndLog(r, scheduler, (Runnable) runnable);
    }

}
