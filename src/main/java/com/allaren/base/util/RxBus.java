/*
 * Process-wide event bus. post pushes any object into a serialized PublishSubject, and
 * toObservable yields only events of the requested type or its subtypes that are posted after
 * subscribing, buffered under backpressure and delivered on the main thread.
 */
package com.allaren.base.util;

import rx.Observable;

public class RxBus {

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile RxBus instance;
    private final rx.subjects.SerializedSubject<Object, Object> subject;

    private RxBus() {
        this.subject = new rx.subjects.SerializedSubject<>(rx.subjects.PublishSubject.create());
    }

    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    public void post(Object object) {
        this.subject.onNext(object);
    }

    public <T> Observable<T> toObservable(Class<T> eventType) {
        return subject.ofType(eventType)
                .onBackpressureBuffer()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }
}
