/*
 * Shows the hosting BaseActivity's loading dialog when the request starts and hides it on the
 * first onNext, onError or onCompleted; other contexts get only error handling.
 */
package com.allaren.hairball.network.listener;

import android.content.Context;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.TaskScheduler;

public class LoadingSubscriber<T> extends ErrorHandlingSubscriber<T>
{

    private Context context;
    /**
     * Set by dismissLoading so that a delayed dialog is not shown once a response has arrived.
     */
    private boolean completed;
    private int delayMillis;

    public LoadingSubscriber(Context context)
    {
        super(context, true);
        this.context = context;
    }

    public LoadingSubscriber(Context context, boolean showErrorHint)
    {
        super(context, showErrorHint);
        this.context = context;
    }

    private void dismissLoading()
    {
        completed = true;
        if (context instanceof BaseActivity)
            ((BaseActivity) context).hideLoading();
    }

    @Override
    public void onCompleted()
    {
        super.onCompleted();
        dismissLoading();
    }

    @Override
    public void onError(Throwable e)
    {
        // The dialog is hidden before the base class shows toasts or logs out.
        dismissLoading();
        super.onError(e);
    }

    @Override
    public void onNext(T t)
    {
        dismissLoading();
        super.onNext(t);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        completed = false;
        if (context instanceof BaseActivity)
        {
            // A positive delay schedules the show through the activity and skips it if the request
            // finished or was unsubscribed meanwhile; at zero, the default, the dialog shows at
            // once.
            if (delayMillis > 0)
            {
                ((BaseActivity) context).addSubscription(TaskScheduler.scheduleDelayedOnMain(() ->
                {
                    if (!isUnsubscribed() && !completed && context instanceof BaseActivity)
                        ((BaseActivity) context).showDialog(false);
                }, delayMillis));
            }
            else
                ((BaseActivity) context).showDialog(false);
        }
    }
}
