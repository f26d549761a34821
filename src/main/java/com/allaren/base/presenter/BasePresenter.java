package com.allaren.base.presenter;

import android.support.annotation.CallSuper;

import com.allaren.base.Identifiable;
import com.allaren.base.Refreshable;

import rx.i.b_2;
import rx.k;

/**
 * @description 最基层Presenter
 */

public abstract class BasePresenter<ViewType extends Refreshable> implements Identifiable<ViewType> {

    private boolean destroyed = false;

    protected ViewType view;

    protected b_2 subscriptions = new b_2();

    @Override
    public final void attachView(ViewType v) {
        view = v;
    }

    public void addSubscription(k subscription) {
        // After onDestroy the set is null, so subscriptions added later are dropped without error.
        if (subscription != null && subscriptions != null) {
            subscriptions.a(subscription);
        }
    }

    @Override
    @CallSuper
    public void onDestroy() {
        if (subscriptions != null) {
            subscriptions.a();
        }
        subscriptions = null;
        // Clears the reference to the Activity or Fragment; code running after destroy must check
        // view for null.
        view = null;

        destroyed = true;
    }

}
