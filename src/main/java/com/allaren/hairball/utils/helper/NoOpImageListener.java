/*
 * A DownloadListener whose four callbacks (error, cancellation, completion and start) all do
 * nothing, for callers that must pass a listener but ignore every download outcome.
 */
package com.allaren.hairball.utils.helper;

import com.allaren.image.request.CancelCause;
import com.allaren.image.request.DownloadListener;
import com.allaren.image.request.DownloadResult;
import com.allaren.image.request.ErrorCause;

public class NoOpImageListener implements DownloadListener
{

    @Override
    public void onError(ErrorCause errorInfo) {

    }

    @Override
    public void onCanceled(CancelCause cancelCause) {

    }

    @Override
    public void onCompleted(DownloadResult resultInfo) {

    }

    @Override
    public void onStarted() {

    }

}
