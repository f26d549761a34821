/*
 * Posted by DownloadHelper.postSuccess when success is reported from a worker thread. run delivers
 * the absolute path of the finished file to the callback's onSuccess on the main looper.
 */
package com.allaren.download.task;

final class DownloadSuccessRunnable implements Runnable {

    private final DownloadHelper.DownloadCallback callback;
    private final String path;

    private DownloadSuccessRunnable(DownloadHelper.DownloadCallback callback, String path) {
        this.callback = callback;
        this.path = path;
    }

    public static Runnable create(DownloadHelper.DownloadCallback callback, String path) {
        return new DownloadSuccessRunnable(callback, path);
    }

    @Override
    public void run() {
        DownloadHelper.deliverSuccess(callback, path);
    }
}
