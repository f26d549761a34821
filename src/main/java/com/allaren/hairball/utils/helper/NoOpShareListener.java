package com.allaren.hairball.utils.helper;

/**
 * Share callback whose outcomes are all ignored.
 */
public class NoOpShareListener implements com.allaren.hairball.share.listener.ShareCallback
{

    @Override
    public void onSuccess() {

    }

    @Override
    public void onFailure() {

    }

    @Override
    public void onCancel() {

    }

}
