package com.allaren.base.util;

import rx.d_2;

public class ObservableTransformers {

    public static <T> d_2.c<T, T> getTransformer() {
        return getOrCreateTransformer();
    }

    public static d_2.c transformer;

    @SuppressWarnings("unchecked")
    private static <T> d_2.c<T, T> getOrCreateTransformer() {
        // No lock here. Concurrent first calls all store the same singleton, so they return the
        // same object.
        if (transformer == null) {
            transformer = SchedulerTransformer.getInstance();
        }
        return (d_2.c<T, T>) transformer;
    }

    static d_2 applySchedulers(d_2 rxObservable) {
        return rxObservable.b(rx.g.a_2.b())
                .a(rx.a.b.a_2.a());
    }
}
