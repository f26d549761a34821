/*
 * A single stateless transformer whose call casts its argument to Observable and hands it to
 * ObservableTransformers.applySchedulers.
 */
package com.allaren.base.util;

import rx.Observable;

final class SchedulerTransformer implements Observable.Transformer {

    private static final SchedulerTransformer INSTANCE = new SchedulerTransformer();

    private SchedulerTransformer() {

    }

    public static Observable.Transformer getInstance() {
        return INSTANCE;
    }


    @Override
    public Object call(Object observable) {
        return ObservableTransformers.applySchedulers((Observable) observable);
    }
}
