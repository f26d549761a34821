/*
 * Wraps a callback and a download error into a Runnable, so HttpRequester can post the error to
 * its main-thread handler; run then calls deliverError on that thread.
 */
package com.allaren.download;

final class ErrorRunnable implements Runnable {

    private final HttpRequester.Callback callback;
    private final DownloadException error;

    private ErrorRunnable(HttpRequester.Callback callback, DownloadException error) {
        this.callback = callback;
        this.error = error;
    }

    public static Runnable create(HttpRequester.Callback callback, DownloadException error) {
        return new ErrorRunnable(callback, error);
    }

    @Override
    public void run() {
        HttpRequester.deliverError(callback, error);
    }
}
