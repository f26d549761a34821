package com.allaren.image.request;

/**
 * Download progress in bytes, called on the main thread.
 */
public interface DownloadProgressListener {

    void onUpdateDownloadProgress(int totalLength, int completedLength);
}
