/*
 * Starts file downloads and routes their outcomes to a DownloadCallback on the main thread.
 * download checks for a finished file, prepares a temp file for a fresh or resumed transfer, and
 * issues a GET through HttpRequester with a FileWriteCallback that writes the stream. Each post
 * method calls the callback directly when already on the main looper. Otherwise it posts a small
 * Runnable to the shared mainHandler, whose run comes back through the matching deliver method.
 */
package com.allaren.download.task;

import android.os.Handler;
import android.os.Looper;

import com.allaren.base.util.ErrorReporter;
import com.allaren.download.DownloadException;
import com.allaren.download.HttpMethod;
import com.allaren.download.HttpRequest;
import com.allaren.download.HttpRequester;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DownloadHelper {

    private static final String LOG_TAG = DownloadHelper.class.getName();

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns false when the task is null, its scheme does not start with http, or the temp file
     * cannot be created. True means the result will arrive through callback, immediately if the
     * file already exists.
     */
    public static boolean download(DownloadTask task, DownloadHelper.DownloadCallback callback) {
        if (task == null || !task.isHttpUrl()) {
            return false;
        }

        //检查目标文件是否存在
        if (task.getTargetFile().exists() && task.getTargetFile().isFile() && callback != null) {
            postSuccess(task.getTargetFile().getAbsolutePath(), callback);
            return true;
        }

        //检查文件是否存在，是否是断点下载
        boolean resume = false;
        File downloadFile = task.getTempFile();
        long pos = 0;
        // An existing temp file holds a previous partial download, and its length is the byte
        // offset to resume from, e.g. 1000 bytes on disk sends Range: bytes=1000-.
        if (downloadFile.exists() && downloadFile.isFile()) {//存在
            pos = downloadFile.length();
            resume = true;
        } else {
            try {
                // Creating the empty file up front means FileWriteCallback measures its length as
                // 0 on a fresh start.
                downloadFile.createNewFile();
            } catch (IOException e) {
                ErrorReporter.report(e);
                return false;
            }
        }

        HttpRequest request = HttpRequest.of(task.getUrl()).setMethod(HttpMethod.GET);
        // Only resumed downloads send Range; the server may still answer 200, and
        // FileWriteCallback then truncates the temp file.
        if (resume) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Range", "bytes=" + pos + "-");
            request.setHeaders(headers);
        }

        HttpRequester.execute(request, new FileWriteCallback(downloadFile, callback, task));
        return true;
    }

    static void deliverError(DownloadCallback callback, DownloadException e) {
        callback.onError(e);
    }

    static void deliverSuccess(DownloadCallback callback, String path) {
        callback.onSuccess(path);
    }

    /**
     * Null callbacks are ignored. On the main thread the call is synchronous, so the callback runs
     * before this method returns.
     */
    static void postError(final DownloadException error, final DownloadCallback callback) {
        if (callback == null) {
            return;
        }

        if (Looper.getMainLooper() == Looper.myLooper()) {
            callback.onError(error);
        } else {
            mainHandler.post(DownloadErrorRunnable.create(callback, error));
        }
    }

    static void postSuccess(final String path, final DownloadCallback callback) {
        if (callback == null) {
            return;
        }

        if (Looper.getMainLooper() == Looper.myLooper()) {
            callback.onSuccess(path);
        } else {
            mainHandler.post(DownloadSuccessRunnable.create(callback, path));
        }
    }

    /**
     * The argument order here is total then loaded, while the callback receives loaded then total.
     */
    static void postLoaded(final long total, final long loaded, final DownloadCallback callback) {
        if (callback == null) {
            return;
        }

        if (Looper.getMainLooper() == Looper.myLooper()) {
            callback.onLoaded(loaded, total);
        } else {
            mainHandler.post(LoadedRunnable.create(callback, loaded, total));
        }
    }

    static void deliverProgress(DownloadCallback callback, long loaded, long total) {
        callback.onProgress(loaded, total);
    }

    /**
     * Used once when a download stops short of its total, such as after cancel; per-percent
     * updates go through postLoaded instead.
     */
    static void postProgress(final long loaded, final long total, final DownloadCallback callback) {
        if (callback == null) {
            return;
        }

        if (Looper.getMainLooper() == Looper.myLooper()) {
            callback.onProgress(loaded, total);
        } else {
            mainHandler.post(ProgressRunnable.create(callback, loaded, total));
        }
    }

    static void deliverLoaded(DownloadCallback callback, long loaded, long total) {
        callback.onLoaded(loaded, total);
    }

    /**
     * All methods are called on the main thread. In the shown code, onLoaded fires on each new
     * whole percent, onProgress when writing ends before the total, and onSuccess with the target
     * file's absolute path.
     */
    public interface DownloadCallback {

        void onProgress(long loaded, long total);

        void onError(DownloadException e);

        void onSuccess(String filePath);

        void onLoaded(long loaded, long total);

    }
}
