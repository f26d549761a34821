package com.allaren.image.request;

/**
 * Result of a load: exactly one of onCompleted, onError or onCanceled, then onFinish. All calls
 * come on the main thread, except for a sync request, which calls back on the calling thread.
 */
public interface ImageListener {

    void onCompleted(ImageResult result);

    void onError(ErrorCause cause);

    void onCanceled(CancelCause cause);

    void onFinish();
}
