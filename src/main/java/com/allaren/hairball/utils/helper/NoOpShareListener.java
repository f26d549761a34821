/*
 * A ShareCallback whose success, failure and cancellation callbacks all do nothing.
 */
package com.allaren.hairball.utils.helper;

public class NoOpShareListener implements com.allaren.hairball.share.callback.ShareCallback
{

    @Override
    public void onShareSuccess() {

    }

    @Override
    public void onShareFailed() {

    }

    @Override
    public void onShareCancelled() {

    }

}
