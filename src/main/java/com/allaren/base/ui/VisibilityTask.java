/*
 * Runnable that BaseFragment schedules after 100 ms; when run it calls loadIfVisible on the
 * fragment it holds, keeping that fragment referenced until then.
 */
package com.allaren.base.ui;

/**
 * <p>
 * 延时检查Fragment是否可见的任务
 * <p>
 */

final class VisibilityTask implements Runnable {

    private final BaseFragment fragment;

    private VisibilityTask(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(BaseFragment fragment) {
        return new VisibilityTask(fragment);
    }

    @Override
    public void run() {
        fragment.loadIfVisible();
    }
}
