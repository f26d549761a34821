package com.allaren.image.request;

/**
 * Result of a download into the disk cache.
 */
public interface DownloadListener {

    void onStarted();

    void onCompleted(DownloadResult result);

    void onError(ErrorCause cause);

    void onCanceled(CancelCause cause);
}
