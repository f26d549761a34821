package com.allaren.base.util;

import rx.d_2;

public class RxBus {

    /**
     * volatile is needed for the double-checked lock, so no thread sees a partly built instance.
     */
    private static volatile RxBus instance;
    private final rx.h.b_2<Object, Object> subject;

    private RxBus() {
        this.subject = new rx.h.b_2<>(rx.h.a_2.d());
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

    /**
     * Every post goes to the one subject created in the constructor.
     */
    public void post(Object object) {
        this.subject.onNext(object);
    }

    public <T> d_2<T> toObservable(Class<T> eventType) {
        return subject.b(eventType)
                .b()
                .a(rx.a.b.a_2.a());
    }
}
