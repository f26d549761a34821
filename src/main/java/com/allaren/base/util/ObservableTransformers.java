/*
 * Supplies one shared transformer, created on first request and cast to the caller's element type,
 * that subscribes on the io scheduler and observes on the Android main thread.
 */
package com.allaren.base.util;

import rx.Observable;

public class ObservableTransformers {

    public static <T> Observable.Transformer<T, T> getTransformer() {
        return getOrCreateTransformer();
    }

    /**
     * Public and mutable; any non-null value set here is what getTransformer returns.
     */
    public static Observable.Transformer transformer;

    @SuppressWarnings("unchecked")
    private static <T> Observable.Transformer<T, T> getOrCreateTransformer() {
        if (transformer == null) {
            transformer = SchedulerTransformer.getInstance();
        }
        return (Observable.Transformer<T, T>) transformer;
    }

    static Observable applySchedulers(Observable rxObservable) {
        return rxObservable.subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }
}
