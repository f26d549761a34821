package com.allaren.base.util;

import rx.d_2;

/**
 * Stateless singleton. call applies the shared schedulers to any observable, so one instance
 * serves every element type.
 */
final class SchedulerTransformer implements d_2.c {

    private static final SchedulerTransformer INSTANCE = new SchedulerTransformer();

    private SchedulerTransformer() {

    }

    public static d_2.c getInstance() {
        return INSTANCE;
    }


    @Override
    public Object call(Object observable) {
        return ObservableTransformers.applySchedulers((d_2) observable);
    }
}
