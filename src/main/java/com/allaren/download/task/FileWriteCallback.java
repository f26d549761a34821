/*
 * Receives a download's HTTP response stream and writes it into the task's temp file. onResponse
 * runs on the main thread, so it hands the stream to a DownloadResponseRunnable on the thread
 * pool, whose run calls writeFile. Request errors pass straight to the download callback.
 * writeFile appends or restarts depending on the status code, reports each new whole percent,
 * stops early on cancel, and renames the file on completion.
 */
package com.allaren.download.task;

import android.os.AsyncTask;

import com.allaren.base.util.ErrorReporter;
import com.allaren.download.DownloadException;
import com.allaren.download.HttpRequester;
import com.allaren.download.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

final class FileWriteCallback extends HttpRequester.InputStreamCallback {

    final File file;
    final DownloadHelper.DownloadCallback callback;
    final DownloadTask task;

    FileWriteCallback(File downloadFile, DownloadHelper.DownloadCallback callback, DownloadTask task) {
        this.file = downloadFile;
        this.callback = callback;
        this.task = task;
    }


    /**
     * Closes the stream, and the file once opened, on every path, including the early exit for an
     * unknown length.
     */
    static void writeFile(HttpResponse<InputStream> response, File downloadFile, DownloadHelper.DownloadCallback callback, DownloadTask task) {
        final InputStream is = response.getContent();
        // The length of this response body only, or -1 if unknown.
        long total = response.getContentLength();
        long loaded = downloadFile.length();

        boolean hasCallback = callback != null;

        // A 206 reply carries only the remaining bytes, so the bytes already on disk are added to
        // get the full size, e.g. 1000 on disk plus a 4000-byte body gives a total of 5000.
        if (response.getCode() == HttpURLConnection.HTTP_PARTIAL) {//断点续传
            if (loaded > 0) {
                total += loaded;
            }
        }

        // An unknown length (-1) is rejected with error -2 before anything is written, since the
        // progress and completion checks both depend on total.
        if (total < 0) {//目标文件大小获取失败
            if (hasCallback) {
                DownloadHelper.postError(new DownloadException(-2, " 获取流错误", ""), callback);
            }
            closeQuietly(is);
            return;
        }

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(downloadFile, "rw");
            // A 200 means the full body is coming, so existing bytes are discarded and counting
            // restarts at zero. The seek below then lands at offset 0 or at the resume point.
            if (response.getCode() == HttpURLConnection.HTTP_OK) {//服务器返回完整内容，从头写入
                raf.setLength(0);
                loaded = 0;
            }
            raf.seek(raf.length());
            byte[] buffer = new byte[1024 * 50];

            int len;
            int progress = -1;
            int lastProgress = -1;

            while ((len = is.read(buffer)) != -1) {//读取流
                raf.write(buffer, 0, len);

                loaded += len;

                if (hasCallback) {//进度改变，回调
                    // Progress is a whole percent, so onLoaded is posted only when that integer
                    // changes, e.g. 2500 of 5000 bytes gives 50.
                    progress = (int) (loaded * 1.0f / total * 100);
                    if (progress != lastProgress) {
                        DownloadHelper.postLoaded(total, loaded, callback);
                        lastProgress = progress;
                    }
                }

                // Cancellation is checked after each chunk is written, so up to one 50 KB buffer
                // more is saved, and the partial temp file stays on disk for a later resume.
                if (task.cancelled) {//取消
                    break;
                }
            }

            // Fewer bytes than total means a cancel or a stream that ended early; only onProgress
            // is sent and the temp file is kept.
            if (loaded < total) {//中断下载

                if (hasCallback) {//进度改变，回调
                    DownloadHelper.postProgress(loaded, total, callback);
                }

            } else {//完成下载

                // Reached when loaded is equal to or above total.
                task.completeDownload();

                if (hasCallback) {
                    DownloadHelper.postSuccess(task.getTargetFile().getAbsolutePath(), callback);
                }
            }

        } catch (IOException e) {
            // Read or write failures become error -2; postError ignores a null callback.
            ErrorReporter.report(e);
            DownloadHelper.postError(new DownloadException(-2, "读取响应流失败", e.toString()), callback);
        } finally {
            closeQuietly(is);
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    ErrorReporter.report(e);
                }
            }
        }
    }

    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                ErrorReporter.report(e);
            }
        }
    }

    /**
     * Request-level errors from HttpRequester are forwarded unchanged; this already runs on the
     * main thread, so postError calls the callback directly.
     */
    @Override
    public void onError(DownloadException e) {
        super.onError(e);
        DownloadHelper.postError(e, callback);
    }

    @Override
    public void onResponse(HttpResponse<InputStream> response) {
        super.onResponse(response);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(DownloadResponseRunnable.create(response, file, callback, task));
    }



}
