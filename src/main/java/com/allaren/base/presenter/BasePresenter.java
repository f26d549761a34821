/*
 * Holds the view given to attachView and gathers Rx subscriptions in a CompositeSubscription.
 * onDestroy unsubscribes them all, then nulls both fields, so any addSubscription call after
 * destruction is silently ignored.
 */
package com.allaren.base.presenter;

import android.support.annotation.CallSuper;

import com.allaren.base.Identifiable;
import com.allaren.base.Refreshable;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * @description 最基层Presenter
 */

public abstract class BasePresenter<ViewType extends Refreshable> implements Identifiable<ViewType> {

    private boolean destroyed = false;

    protected ViewType view;

    protected CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public final void attachView(ViewType v) {
        view = v;
    }

    public void addSubscription(Subscription subscription) {
        if (subscription != null && subscriptions != null) {
            subscriptions.add(subscription);
        }
    }

    @Override
    @CallSuper
    public void onDestroy() {
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
        subscriptions = null;
        view = null;

        destroyed = true;
    }

}
