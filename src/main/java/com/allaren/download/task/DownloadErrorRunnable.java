/*
 * Lets DownloadHelper.postError move an error onto the main looper when it is called from a worker
 * thread. run hands the stored DownloadException to the download callback's onError through
 * DownloadHelper.deliverError.
 */
package com.allaren.download.task;

import com.allaren.download.DownloadException;

final class DownloadErrorRunnable implements Runnable {

    private final DownloadHelper.DownloadCallback callback;
    private final DownloadException error;

    private DownloadErrorRunnable(DownloadHelper.DownloadCallback callback, DownloadException error) {
        this.callback = callback;
        this.error = error;
    }

    public static Runnable create(DownloadHelper.DownloadCallback callback, DownloadException error) {
        return new DownloadErrorRunnable(callback, error);
    }

    @Override
    public void run() {
        DownloadHelper.deliverError(callback, error);
    }
}
