package com.allaren.hairball.utils.status;

/**
 * PublishListener for callers that only need to know when the task ends: success or failure.
 * Start and progress are ignored.
 */
public abstract class LoadingCallback implements PublishListener
{
    public abstract void onSuccess();

    public abstract void onFailure();

    @Override
    public void onStart()
    {
    }

    @Override
    public void setProgress(int progress)
    {
    }

    @Override
    public void onSucceeded()
    {
        onSuccess();
    }

    @Override
    public void onFailed()
    {
        onFailure();
    }
}
