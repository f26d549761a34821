/*
 * Collects the URI, one listener and the display settings for an image request, then turns them
 * into an ImageRequest and submits it in commit(). The first constructor makes a load with an
 * ImageListener, the second a download with a DownloadListener. Each setter changes the builder's
 * own state and returns the builder, so calls chain and must all come before commit().
 */
package com.allaren.image.request;

import android.widget.ImageView;

import com.allaren.image.ImageLoader;
import com.allaren.image.cache.CacheStrategy;

/**
 * Builds a load or download; commit() starts it.
 */
public class RequestBuilder {

    private final ImageLoader loader;
    private final ImageRequest.Kind kind;
    private final String uri;
    private final ImageListener imageListener;
    private final DownloadListener downloadListener;
    /**
     * Owned by the builder from construction; options() passes the caller's object to copy()
     * instead of replacing this field, and the resize, size, cache and level setters write into
     * it.
     */
    private final DisplayOptions options = new DisplayOptions();
    private DownloadProgressListener progressListener;
    private boolean sync;

    public RequestBuilder(ImageLoader loader, String uri, ImageListener listener) {
        this.loader = loader;
        this.kind = ImageRequest.Kind.LOAD;
        this.uri = uri;
        this.imageListener = listener;
        // The listener that does not fit the kind stays null, so commit() reports to at most one
        // of them.
        this.downloadListener = null;
    }

    public RequestBuilder(ImageLoader loader, String uri, DownloadListener listener) {
        this.loader = loader;
        this.kind = ImageRequest.Kind.DOWNLOAD;
        this.uri = uri;
        this.imageListener = null;
        this.downloadListener = listener;
    }

    public RequestBuilder options(DisplayOptions options) {
        this.options.copy(options);
        return this;
    }

    public RequestBuilder resize(int width, int height) {
        options.setResize(width, height);
        return this;
    }

    public RequestBuilder resize(int width, int height, ImageView.ScaleType scaleType) {
        options.setResize(width, height, scaleType);
        return this;
    }

    public RequestBuilder maxSize(int width, int height) {
        options.setMaxSize(width, height);
        return this;
    }

    public RequestBuilder cacheStrategy(CacheStrategy strategy) {
        // A null strategy leaves the cache flags as they were.
        if (strategy != null) {
            options.setMemoryCache(strategy.isMemoryCache()).setDiskCache(strategy.isDiskCache());
        }
        return this;
    }

    public RequestBuilder requestLevel(RequestLevel level) {
        options.setRequestLevel(level);
        return this;
    }

    public RequestBuilder downloadProgressListener(DownloadProgressListener listener) {
        this.progressListener = listener;
        return this;
    }

    /**
     * Runs the request on the calling thread in commit(), with callbacks on that thread. Only
     * for worker threads.
     */
    public RequestBuilder sync() {
        this.sync = true;
        return this;
    }

    /**
     * Starts the request. Returns null, after reporting URI_INVALID, for an empty URI.
     */
    public ImageRequest commit() {
        // trim() makes a blank URI such as "  " count as empty too; no request is built and the
        // caller gets null back.
        if (uri == null || uri.trim().isEmpty()) {
            if (imageListener != null) {
                imageListener.onError(ErrorCause.URI_INVALID);
                // A load listener is also told it has finished, while a download listener only
                // hears the error.
                imageListener.onFinish();
            }
            if (downloadListener != null) {
                downloadListener.onError(ErrorCause.URI_INVALID);
            }
            return null;
        }
        // The fifth argument is null; the listeners and the sync flag chosen on the builder are
        // set before submit() so the request starts with them.
        ImageRequest request = new ImageRequest(loader, kind, uri, options, null)
                .setImageListener(imageListener)
                .setDownloadListener(downloadListener)
                .setDownloadProgressListener(progressListener)
                .setSync(sync);
        request.submit();
        return request;
    }
}
