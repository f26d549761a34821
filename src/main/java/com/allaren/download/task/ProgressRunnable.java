/*
 * Posted by DownloadHelper.postProgress when a download stops before its full size off the main
 * thread. run passes the bytes written so far and the expected total to the callback's onProgress
 * through deliverProgress.
 */
package com.allaren.download.task;

final class ProgressRunnable implements Runnable {

    private final DownloadHelper.DownloadCallback callback;
    private final long loaded;
    private final long total;

    private ProgressRunnable(DownloadHelper.DownloadCallback callback, long loaded, long total) {
        this.callback = callback;
        this.loaded = loaded;
        this.total = total;
    }

    public static Runnable create(DownloadHelper.DownloadCallback callback, long loaded, long total) {
        return new ProgressRunnable(callback, loaded, total);
    }

    @Override
    public void run() {
        DownloadHelper.deliverProgress(callback, loaded, total);
    }
}
