/*
 * Fetches a URL over HTTP with OkHttp and stores the bytes in a disk cache under the URL. The
 * bytes are written either straight into a cache editor, or into a file given by a
 * DownloadFileHandler that then copies it into the cache. A per-URL lock from the cache is held
 * for the whole attempt sequence, and the cache is checked under that lock. As a result, a second
 * caller for the same URL waits and then returns the first caller's entry. Failures are retried up
 * to retryCount extra times while the RetryPolicy agrees and the cancel signal is not set.
 */
package com.allaren.image.download;

import com.allaren.image.cache.DiskCache;
import com.allaren.image.util.ImageLoadException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads http(s) URLs into the disk cache with OkHttp, retrying as the retry policy allows.
 */
public class ImageDownloader {

    /**
     * Builds the URL for a retry, e.g. to mark it as one.
     */
    public interface RetryUrlBuilder {
        String build(String url, int retryCount);
    }

    /**
     * Progress in bytes; total is -1 when the server sends no length.
     */
    public interface ProgressCallback {
        void onProgress(int total, int completed);
    }

    /**
     * Polled while reading, so a cancelled request stops its download.
     */
    public interface CancelSignal {
        boolean isCanceled();
    }

    private OkHttpClient client;
    /**
     * The number of retries after the first attempt. For example, 2 allows up to three fetches.
     * The setter clamps negative values to 0.
     */
    private int retryCount = 0;
    private RetryUrlBuilder retryUrlBuilder;

    public ImageDownloader() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    public void setClient(OkHttpClient client) {
        this.client = client;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = Math.max(0, retryCount);
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryUrlBuilder(RetryUrlBuilder retryUrlBuilder) {
        this.retryUrlBuilder = retryUrlBuilder;
    }

    /**
     * Returns the cache entry for url, downloading it first when it is not cached yet. Only one
     * thread downloads a given URL at a time; the others wait and then find it cached.
     */
    public DiskCache.Entry download(String url, DiskCache diskCache, RetryPolicy retryPolicy,
                                    DownloadFileHandler fileHandler, ProgressCallback progress,
                                    CancelSignal cancel) throws Exception {
        ReentrantLock lock = diskCache.getLock(url);
        lock.lock();
        try {
            // The cache is checked only after taking the lock, so a thread that waited while
            // another thread downloaded this URL returns the stored entry instead of fetching it
            // again.
            DiskCache.Entry entry = diskCache.get(url);
            if (entry != null) {
                return entry;
            }
            int attempt = 0;
            while (true) {
                // Attempt 0 always uses the URL as given. Later attempts may use a rewritten URL,
                // but the cache key, the handler's file and the lookup all stay on the original
                // url.
                String attemptUrl = attempt > 0 && retryUrlBuilder != null ? retryUrlBuilder.build(url, attempt) : url;
                try {
                    File file = fileHandler != null ? fileHandler.getDownloadFile(url, attempt) : null;
                    if (file != null) {
                        // onDownloadComplete reads the handler's disk cache field, so the field
                        // must be set before that call.
                        fileHandler.setDiskCache(diskCache);
                        File parent = file.getParentFile();
                        if (parent != null && !parent.exists()) {
                            parent.mkdirs();
                        }
                        boolean done = false;
                        // done is only set once fetch returns. On any exception, the finally block
                        // deletes the partial file so that no truncated file is handed on.
                        try (OutputStream out = new FileOutputStream(file)) {
                            fetch(attemptUrl, out, progress, cancel);
                            done = true;
                        } finally {
                            if (!done) {
                                file.delete();
                            }
                        }
                        fileHandler.onDownloadComplete(file, url);
                    } else {
                        DiskCache.Editor editor = diskCache.edit(url);
                        if (editor == null) {
                            throw new IOException("disk cache not writable");
                        }
                        try {
                            // Any failure aborts the editor before the exception is rethrown, so a
                            // partly written cache entry is not committed.
                            fetch(attemptUrl, editor.newOutputStream(), progress, cancel);
                            editor.commit();
                        } catch (Exception e) {
                            editor.abort();
                            throw e;
                        }
                    }
                    // The entry is read back from the cache rather than trusted from the write. If
                    // the handler's copy step wrote nothing, this raises an exception, which goes
                    // through the retry check below.
                    entry = diskCache.get(url);
                    if (entry == null) {
                        throw new ImageLoadException("not in the disk cache after download: " + url);
                    }
                    return entry;
                } catch (Exception e) {
                    boolean canceled = cancel != null && cancel.isCanceled();
                    // Retries stop when the request was cancelled, when attempt has reached
                    // retryCount, when there is no policy, or when the policy refuses this
                    // exception. For example, with retryCount 1 a timeout on attempt 0 moves to
                    // attempt 1, and a second timeout is thrown to the caller.
                    if (canceled || attempt >= retryCount || retryPolicy == null || !retryPolicy.shouldRetry(e)) {
                        throw e;
                    }
                    attempt++;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs one GET and copies the body into out. It throws on a bad status, a missing body,
     * cancellation, a short body or an empty body, and the response is closed in every case.
     * Closing or committing out is left to the caller.
     */
    private void fetch(String url, OutputStream out, ProgressCallback progress, CancelSignal cancel) throws Exception {
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = client.newCall(request).execute()) {
            // A 404 becomes a FileNotFoundException, which RetryPolicy refuses to retry. Other
            // non-2xx codes become plain IOExceptions, which it does retry.
            if (response.code() == 404) {
                throw new FileNotFoundException("404 " + url);
            }
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new ImageLoadException("empty body " + url);
            }
            long length = body.contentLength();
            // The length is clamped to fit the int progress callback. An unknown length of -1
            // passes through unchanged as -1.
            int total = length > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) length;
            InputStream in = body.byteStream();
            byte[] buffer = new byte[8 * 1024];
            int completed = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Cancellation is checked after each read and before the chunk is written, so a
                // cancelled request stops within one buffer of 8 KB.
                if (cancel != null && cancel.isCanceled()) {
                    throw new InterruptedIOException("canceled " + url);
                }
                out.write(buffer, 0, read);
                completed += read;
                if (progress != null) {
                    progress.onProgress(total, completed);
                }
            }
            out.flush();
            // The truncation check runs only when the server sent a length. For example, a
            // declared 50000 with only 30000 bytes received is thrown as "truncated 30000/50000".
            if (length > 0 && completed != length) {
                throw new ImageLoadException("truncated " + completed + "/" + length + " " + url);
            }
            if (completed == 0) {
                throw new ImageLoadException("no data " + url);
            }
        }
    }
}
