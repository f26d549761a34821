/*
 * Appends a download's bytes to a file, resuming after whatever the file already holds, and
 * reports whole-percent progress to the listener through TaskScheduler. It returns a successful
 * LoadResult with the file path, or a failed one when the body is null, the total is negative, or
 * reading or writing throws. The stream, the file and the response body are closed in the finally
 * block on success and on failure.
 */
package com.allaren.hairball.network.http.transfer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import okhttp3.ResponseBody;

import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.network.listener.ProgressListener;
import com.allaren.hairball.network.model.LoadResult;
import com.allaren.hairball.utils.AppUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FileDownloader {

    public static LoadResult saveToFile(ResponseBody responseBody, @Nullable final ProgressListener listener,
                                        @NonNull File file) {
        if (responseBody == null) {
            return new LoadResult(false);
        }

        // the bytes already on disk count towards the total, the download is appended to them
        long total = responseBody.contentLength();
        long length = file.length();
        if (length > 0) {
            total += length;
        }
        // An unknown length (-1) with an empty file gives a negative total and ends the call
        // before anything is read.
        if (total < 0) {
            return new LoadResult(false);
        }
        // larger downloads use a larger buffer
        byte[] buffer;
        // E.g. a total of 1,000,000 bytes falls between 819,200 and 2,048,000 and gets an
        // 8192-byte buffer.
        if (total > 2048000) {
            buffer = new byte[20480];
        } else if (total > 819200) {
            buffer = new byte[8192];
        } else if (total > 512000) {
            buffer = new byte[5120];
        } else {
            buffer = new byte[3072];
        }
        InputStream is = responseBody.byteStream();
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "rw");
            // Seeking to the end makes the new bytes follow the ones already on disk.
            raf.seek(raf.length());

            int progress = -1;
            int read;
            while ((read = is.read(buffer)) != -1) {
                raf.write(buffer, 0, read);
                length += read;

                // E.g. 100,000 bytes on disk plus a 300,000-byte body give a total of 400,000;
                // after 20,000 more bytes length is 120,000, so 30%.
                int percent = (int) (((float) length / total) * 100);
                // A task is posted only when the whole percentage changes, not for every buffer
                // read.
                if (percent != progress) {
                    progress = percent;
                    // Copied into a local that never changes so the lambda can capture it.
                    int p = progress;
                    TaskScheduler.schedule(() -> {
                        if (listener != null) {
                            listener.onProgress(p);
                        }
                    });
                }
            }

            return new LoadResult(true, file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            return new LoadResult(false);
        } finally {
            AppUtils.closeQuietly(is);
            AppUtils.closeQuietly(raf);
            responseBody.close();
        }
    }

}
