/*
 * Funnels the three outcome callbacks (completion, error and cancellation) into one onDone hook
 * for subclasses to override; onDone is empty here, and onFinish does nothing and does not call
 * it.
 */
package com.allaren.hairball.utils.helper;

import com.allaren.image.request.CancelCause;
import com.allaren.image.request.ErrorCause;
import com.allaren.image.request.ImageListener;
import com.allaren.image.request.ImageResult;

public class EmptyImageListener implements ImageListener
{

    public void onDone() {

    }

    @Override
    public void onCompleted(ImageResult result) {
        onDone();
    }

    @Override
    public void onError(ErrorCause errorInfo) {
        onDone();
    }

    @Override
    public void onCanceled(CancelCause cancelCause) {
        onDone();
    }

    @Override
    public void onFinish() {

    }

}
