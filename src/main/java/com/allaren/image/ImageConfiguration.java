/*
 * Holds one shared instance of each loader part. The memory cache, bitmap pool, downloader and
 * built-in URI models are created in the constructor. The disk cache and executor are created on
 * first get under the object's lock unless one was set earlier. findUriModel picks the handler for
 * a URI by asking the extra models in list order and then the built-in ones. Plain setters swap a
 * reference without locking, and the pause flag is volatile so each thread sees the latest value.
 */
package com.allaren.image;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.allaren.image.cache.BitmapPool;
import com.allaren.image.cache.DiskCache;
import com.allaren.image.cache.ImageCacheStore;
import com.allaren.image.cache.MemoryCache;
import com.allaren.image.decode.SizeCalculator;
import com.allaren.image.download.DownloadFileHandler;
import com.allaren.image.download.ImageDownloader;
import com.allaren.image.download.RetryPolicy;
import com.allaren.image.request.RequestExecutor;
import com.allaren.image.uri.ContentUriModel;
import com.allaren.image.uri.DrawableUriModel;
import com.allaren.image.uri.FileUriModel;
import com.allaren.image.uri.HttpUriModel;
import com.allaren.image.uri.UriModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The loader's parts: caches, downloader, executor, size rules and URI kinds. Each can be replaced
 * before the first request.
 */
public class ImageConfiguration {

    /**
     * This is 100 MiB, or 104,857,600 bytes, for the default disk store.
     */
    private static final int DEFAULT_DISK_CACHE_BYTES = 100 * 1024 * 1024;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MemoryCache memoryCache;
    private final BitmapPool bitmapPool;
    private final ImageDownloader downloader = new ImageDownloader();
    /**
     * Copy-on-write lets callers add models through getUriModels while findUriModel iterates on
     * another thread, without a ConcurrentModificationException.
     */
    private final List<UriModel> uriModels = new CopyOnWriteArrayList<>();
    /**
     * The built-in models are tried in this order (http, file, content, drawable), and the first
     * match wins.
     */
    private final List<UriModel> builtInUriModels = new ArrayList<>(Arrays.asList(
            new HttpUriModel(), new FileUriModel(), new ContentUriModel(), new DrawableUriModel()));
    private DiskCache diskCache;
    private RetryPolicy retryPolicy = new RetryPolicy();
    private RequestExecutor executor;
    private DownloadFileHandler downloadFileHandler = new DownloadFileHandler();
    private SizeCalculator sizeCalculator = new SizeCalculator();
    private volatile boolean pauseDownload;

    public ImageConfiguration(Context context) {
        // The application context is preferred so the stored context is not tied to the component
        // passed in; the given context is used if that is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        long maxMemory = Runtime.getRuntime().maxMemory();
        // The cache gets an eighth of the heap ceiling and the pool a sixteenth, so a 256 MB
        // ceiling gives 32 MB and 16 MB. Math.min keeps the int cast from overflowing when
        // maxMemory is very large, as it is when there is no limit.
        memoryCache = new MemoryCache((int) Math.min(Integer.MAX_VALUE, maxMemory / 8));
        bitmapPool = new BitmapPool((int) Math.min(Integer.MAX_VALUE, maxMemory / 16));
    }

    public Context getContext() {
        return context;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public MemoryCache getMemoryCache() {
        return memoryCache;
    }

    public BitmapPool getBitmapPool() {
        return bitmapPool;
    }

    /**
     * The method is synchronized so concurrent first calls share one store. A store set through
     * setDiskCache beforehand means the default is never built.
     */
    public synchronized DiskCache getDiskCache() {
        if (diskCache == null) {
            diskCache = new ImageCacheStore(context, this, 1, DEFAULT_DISK_CACHE_BYTES);
        }
        return diskCache;
    }

    public synchronized void setDiskCache(DiskCache diskCache) {
        this.diskCache = diskCache;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    /**
     * This creates the default executor lazily under the same lock as getDiskCache, so a
     * setExecutor call made before the first get replaces it.
     */
    public synchronized RequestExecutor getExecutor() {
        if (executor == null) {
            executor = new RequestExecutor();
        }
        return executor;
    }

    public synchronized void setExecutor(RequestExecutor executor) {
        this.executor = executor;
    }

    public DownloadFileHandler getDownloadFileHandler() {
        return downloadFileHandler;
    }

    public void setDownloadFileHandler(DownloadFileHandler downloadFileHandler) {
        this.downloadFileHandler = downloadFileHandler;
    }

    public SizeCalculator getSizeCalculator() {
        return sizeCalculator;
    }

    public void setSizeCalculator(SizeCalculator sizeCalculator) {
        this.sizeCalculator = sizeCalculator;
    }

    public ImageDownloader getDownloader() {
        return downloader;
    }

    /**
     * Extra URI kinds; they are asked before the built-in ones.
     */
    public List<UriModel> getUriModels() {
        return uriModels;
    }

    public UriModel findUriModel(String uri) {
        // A null or empty URI has no handler and is rejected before any model is asked.
        if (uri == null || uri.isEmpty()) {
            return null;
        }
        // Extra models are asked first, so one can take over a URI that a built-in model would
        // also match.
        for (UriModel model : uriModels) {
            if (model.match(uri)) {
                return model;
            }
        }
        for (UriModel model : builtInUriModels) {
            if (model.match(uri)) {
                return model;
            }
        }
        return null;
    }

    /**
     * While paused, display requests that would download stop and show the pause image.
     */
    public void setPauseDownload(boolean pauseDownload) {
        this.pauseDownload = pauseDownload;
    }

    public boolean isPauseDownload() {
        return pauseDownload;
    }
}
