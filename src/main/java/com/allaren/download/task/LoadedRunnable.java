/*
 * Carries one progress sample from the write thread to the main looper for
 * DownloadHelper.postLoaded. run forwards loaded and total, in that order, to the callback's
 * onLoaded through deliverLoaded.
 */
package com.allaren.download.task;

final class LoadedRunnable implements Runnable {

    private final DownloadHelper.DownloadCallback callback;
    private final long loaded;
    private final long total;

    private LoadedRunnable(DownloadHelper.DownloadCallback callback, long loaded, long total) {
        this.callback = callback;
        this.loaded = loaded;
        this.total = total;
    }

    public static Runnable create(DownloadHelper.DownloadCallback callback, long loaded, long total) {
        return new LoadedRunnable(callback, loaded, total);
    }

    @Override
    public void run() {
        DownloadHelper.deliverLoaded(callback, loaded, total);
    }
}
