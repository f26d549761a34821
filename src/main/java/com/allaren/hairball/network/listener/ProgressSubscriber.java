package com.allaren.hairball.network.listener;

import android.content.Context;

import rx.Subscriber;

/**
 * Subscriber for file transfers: gets the transfer progress in percent and a finish call after
 * completion or error.
 */
public class ProgressSubscriber extends ErrorHandlingSubscriber<Object> implements ProgressListener
{

    public ProgressSubscriber(Context context, boolean showErrorHint)
    {
        super(context, showErrorHint);
    }

    @Override
    public void onProgress(int progress)
    {
    }

    @Override
    protected void onSubscribe(Subscriber subscriber)
    {
        super.onSubscribe(subscriber);
        onFinish(subscriber);
    }

    protected void onFinish(Subscriber subscriber)
    {
    }
}
