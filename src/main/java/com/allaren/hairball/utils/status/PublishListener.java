/*
 * Callbacks a post publish reports to: start, upload progress, success and failure.
 */
package com.allaren.hairball.utils.status;

public interface PublishListener
{
    void onStart();

    void setProgress(int progress);

    void onSucceeded();

    void onFailed();
}
