package com.allaren.hairball.network.listener;

import com.allaren.base.util.Dispatcher;

import rx.Subscriber;

/**
 * Base of the app's request subscribers; subclasses override what they need.
 */
public class BaseSubscriber<T> extends Subscriber<T>
{

    @Override
    public void onCompleted()
    {
    }

    @Override
    public void onError(Throwable e)
    {
        Dispatcher.error(e);
    }

    @Override
    public void onNext(T t)
    {
    }
}
