/*
 * Moves the blocking file write off the main thread. FileWriteCallback.onResponse runs on the main
 * looper and submits this runnable to AsyncTask's thread pool. run then streams the response into
 * the temp file through FileWriteCallback.writeFile, which posts progress, success or an error
 * back.
 */
package com.allaren.download.task;

import com.allaren.download.HttpResponse;

import java.io.File;

final class DownloadResponseRunnable implements Runnable {

    private final File file;
    private final HttpResponse response;
    private final DownloadHelper.DownloadCallback callback;
    private final DownloadTask task;

    private DownloadResponseRunnable(HttpResponse response, File downloadFile, DownloadHelper.DownloadCallback callback, DownloadTask task) {
        this.response = response;
        this.file = downloadFile;
        this.callback = callback;
        this.task = task;
    }

    public static Runnable create(HttpResponse response, File downloadFile, DownloadHelper.DownloadCallback callback, DownloadTask task) {
        return new DownloadResponseRunnable(response, downloadFile, callback, task);
    }

    @Override
    public void run() {
        FileWriteCallback.writeFile(response, file, callback, task);
    }
}
