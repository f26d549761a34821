/*
 * A request captures the view size and its cache key when built. submit reports the start, then
 * runs the request inline (sync) or queues it on the executor, where compareTo sets the order. run
 * tries the memory cache and the disk cache, downloading if needed, then a processed copy, and
 * finally decodes. Every path ends in complete, completeDownload, fail or cancel, each reporting
 * through post. markFinished and cancel share one lock and the finished and canceled flags, so at
 * most one outcome is delivered.
 */
package com.allaren.image.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.allaren.image.ImageConfiguration;
import com.allaren.image.ImageLoader;
import com.allaren.image.cache.DiskCache;
import com.allaren.image.decode.DecodeException;
import com.allaren.image.decode.ImageDecoder;
import com.allaren.image.display.DefaultImageDisplayer;
import com.allaren.image.display.ImageDisplayer;
import com.allaren.image.download.ImageDownloader;
import com.allaren.image.drawable.ImageAttrs;
import com.allaren.image.drawable.ImageBitmapDrawable;
import com.allaren.image.state.StateImage;
import com.allaren.image.uri.UriModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One load, download or display. It runs on the executor (or on the calling thread when sync),
 * and reports on the main thread. It can be cancelled until it finishes.
 */
public class ImageRequest implements Runnable, Comparable<ImageRequest> {

    private static final String TAG = "ImageRequest";
    /**
     * Shared across all requests; each request takes the next number, so equal priorities run in
     * creation order.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    public enum Kind {
        LOAD, DOWNLOAD, DISPLAY
    }

    private final ImageLoader loader;
    private final ImageConfiguration configuration;
    private final Kind kind;
    private final String uri;
    private final String key;
    private final DisplayOptions options;
    private final long sequence = SEQUENCE.incrementAndGet();
    /**
     * A weak reference, so a queued request does not keep the view reachable; getImageView may
     * return null later.
     */
    private final WeakReference<ImageView> viewRef;
    /**
     * The size is read once at construction, so later layout changes do not affect this request.
     */
    private final int viewWidth;
    private final int viewHeight;

    private ImageListener imageListener;
    private DownloadListener downloadListener;
    private DisplayListener displayListener;
    private DownloadProgressListener progressListener;
    private boolean sync;
    /**
     * Volatile because executor threads read it while other threads may set it.
     */
    private volatile Priority priority = Priority.NORMAL;
    /**
     * Read without the lock in run and the download cancel signal, so a cancel becomes visible to
     * the worker mid-run.
     */
    private volatile boolean canceled;
    private volatile boolean finished;
    private volatile CancelCause cancelCause;

    public ImageRequest(ImageLoader loader, Kind kind, String uri, DisplayOptions options, ImageView view) {
        this.loader = loader;
        this.configuration = loader.getConfiguration();
        this.kind = kind;
        this.uri = uri;
        // The key is computed from the options now, but options are held by reference, so later
        // edits change behaviour without changing the key.
        this.options = options != null ? options : new DisplayOptions();
        this.key = makeKey(uri, this.options);
        this.viewRef = view != null ? new WeakReference<>(view) : null;
        int width = 0;
        int height = 0;
        if (view != null) {
            width = view.getWidth();
            height = view.getHeight();
            // A view not yet laid out reports 0, so the layout params are used. These can be
            // MATCH_PARENT (-1) or WRAP_CONTENT (-2), which the next step clamps to 0.
            if ((width <= 0 || height <= 0) && view.getLayoutParams() != null) {
                width = view.getLayoutParams().width;
                height = view.getLayoutParams().height;
            }
        }
        this.viewWidth = Math.max(0, width);
        this.viewHeight = Math.max(0, height);
    }

    public static String makeKey(String uri, DisplayOptions options) {
        // The uri plus the options suffix; with setMaxSize(300, 0) the uri gets "_max(300x0)"
        // appended.
        return uri + (options != null ? options.makeKey() : "");
    }

    public ImageRequest setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
        return this;
    }

    public ImageRequest setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
        return this;
    }

    public ImageRequest setDisplayListener(DisplayListener displayListener) {
        this.displayListener = displayListener;
        return this;
    }

    public ImageRequest setDownloadProgressListener(DownloadProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public ImageRequest setSync(boolean sync) {
        this.sync = sync;
        return this;
    }

    public boolean isSync() {
        return sync;
    }

    public String getUri() {
        return uri;
    }

    public String getKey() {
        return key;
    }

    public DisplayOptions getOptions() {
        return options;
    }

    public Kind getKind() {
        return kind;
    }

    public ImageView getImageView() {
        return viewRef != null ? viewRef.get() : null;
    }

    public Priority getPriority() {
        return priority;
    }

    /**
     * Takes effect at once when the request still waits in the queue.
     */
    public void setPriority(Priority priority) {
        // null or an unchanged priority is ignored, so the executor is not asked to reorder for
        // nothing.
        if (priority == null || priority == this.priority) {
            return;
        }
        this.priority = priority;
        // Only a queued async request can move; a finished, cancelled or inline one has nothing to
        // reorder.
        if (!finished && !canceled && !sync) {
            configuration.getExecutor().reorder(this);
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public CancelCause getCancelCause() {
        return cancelCause;
    }

    public boolean cancel() {
        return cancel(CancelCause.NORMAL);
    }

    /**
     * Stops the request and reports onCanceled; false when it had already ended.
     */
    public boolean cancel(final CancelCause cause) {
        // Holds the same lock as markFinished, so a cancel racing a completion lets exactly one of
        // them win.
        synchronized (this) {
            if (finished || canceled) {
                return false;
            }
            canceled = true;
            cancelCause = cause;
        }
        // A display request gives up its view so it no longer holds the binding.
        if (kind == Kind.DISPLAY) {
            ImageView view = getImageView();
            if (view != null) {
                loader.unbind(view, this);
            }
        }
        // Listeners are called through post, so on the main thread unless the request is sync.
        post(new Runnable() {
            @Override
            public void run() {
                if (displayListener != null) {
                    displayListener.onCanceled(cause);
                }
                if (imageListener != null) {
                    imageListener.onCanceled(cause);
                    // Only the image listener gets onFinish, right after onCanceled.
                    imageListener.onFinish();
                }
                if (downloadListener != null) {
                    downloadListener.onCanceled(cause);
                }
            }
        });
        return true;
    }

    /**
     * Called by the loader when the request is handed over: reports the start and queues it, or
     * runs it here when sync.
     */
    public void submit() {
        // onStarted fires on the submitting thread before any work; the image listener has no
        // start callback.
        if (downloadListener != null) {
            downloadListener.onStarted();
        }
        if (displayListener != null) {
            displayListener.onStarted();
        }
        if (sync) {
            run();
        } else {
            configuration.getExecutor().submit(this);
        }
    }

    @Override
    public int compareTo(ImageRequest other) {
        // A higher ordinal sorts first: if this has ordinal 2 and other 1, the result is -1.
        // Ordinals are small, so the subtraction cannot overflow.
        int byPriority = other.priority.ordinal() - priority.ordinal();
        return byPriority != 0 ? byPriority : Long.compare(sequence, other.sequence);
    }

    @Override
    public void run() {
        // Cancelled while waiting in the queue; onCanceled was already posted by cancel.
        if (canceled) {
            return;
        }
        Context context = configuration.getContext();
        UriModel model = configuration.findUriModel(uri);
        if (model == null) {
            fail(ErrorCause.URI_NO_SUPPORT);
            return;
        }

        ImageFrom from = ImageFrom.LOCAL;
        DiskCache.Entry entry = null;

        // A load may be served from memory.
        if (kind == Kind.LOAD && options.isMemoryCache()) {
            // Only LOAD looks in memory here.
            Bitmap cached = configuration.getMemoryCache().get(key);
            if (cached != null) {
                complete(cached, new ImageBitmapDrawable(context.getResources(), cached, key, null), null,
                        ImageFrom.MEMORY_CACHE, null);
                return;
            }
        }
        // MEMORY level stops once the memory lookup misses, reported as a cancel, not an error.
        if (options.getRequestLevel() == RequestLevel.MEMORY) {
            cancel(CancelCause.REQUEST_LEVEL_IS_LOCAL);
            return;
        }

        // Downloads are cached under the plain uri, not the options key, so one download serves
        // every option set.
        if (model.isFromNet()) {
            DiskCache diskCache = configuration.getDiskCache();
            entry = diskCache.get(uri);
            if (entry != null) {
                from = ImageFrom.DISK_CACHE;
            } else {
                // Any level other than NET may not touch the network, so a cache miss ends as a
                // cancel.
                if (options.getRequestLevel() != RequestLevel.NET) {
                    cancel(CancelCause.REQUEST_LEVEL_IS_LOCAL);
                    return;
                }
                // Pausing affects display requests only; loads and downloads still go to the
                // network.
                if (kind == Kind.DISPLAY && configuration.isPauseDownload()) {
                    showPauseImage();
                    return;
                }
                try {
                    entry = configuration.getDownloader().download(uri, diskCache, configuration.getRetryPolicy(),
                            configuration.getDownloadFileHandler(), progressListener == null ? null :
                                    new ImageDownloader.ProgressCallback() {
                                        @Override
                                        public void onProgress(final int total, final int completed) {
                                            // Progress reaches the main thread through post and is
                                            // dropped once the request is cancelled.
                                            post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!canceled && progressListener != null) {
                                                        progressListener.onUpdateDownloadProgress(total, completed);
                                                    }
                                                }
                                            });
                                        }
                                    },
                            new ImageDownloader.CancelSignal() {
                                // Lets the downloader poll the volatile flag and stop early.
                                @Override
                                public boolean isCanceled() {
                                    return canceled;
                                }
                            });
                    from = ImageFrom.NETWORK;
                } catch (Exception e) {
                    // A failure after a cancel is expected; the cancel is already reported, so no
                    // error is added.
                    if (!canceled) {
                        Log.w(TAG, "download failed " + uri + ": " + e);
                        fail(ErrorCause.DOWNLOAD_FAIL);
                    }
                    return;
                }
            }
        }
        if (canceled) {
            return;
        }

        if (kind == Kind.DOWNLOAD) {
            // A download of a non-network uri has no cache entry, so it is reported as
            // unsupported.
            if (entry == null) {
                fail(ErrorCause.URI_NO_SUPPORT);
                return;
            }
            completeDownload(new DownloadResult(entry, from));
            return;
        }

        // A processed copy in the disk cache skips decoding work.
        boolean keepProcessed = options.isCacheProcessedImageInDisk() && options.isDiskCache()
                && (options.getResize() != null || options.getProcessor() != null || options.getShaper() != null);
        // Built from the full key so each option set gets its own entry, kept apart from raw data
        // stored under the plain uri.
        String processedKey = key + "_processed";
        if (keepProcessed) {
            DiskCache.Entry processed = configuration.getDiskCache().get(processedKey);
            if (processed != null) {
                // Decoded directly, bypassing ImageDecoder, so no ImageAttrs come with it. An
                // unreadable file is deleted and the normal decode follows.
                Bitmap bitmap = BitmapFactory.decodeFile(processed.getFile().getPath());
                if (bitmap != null) {
                    complete(bitmap, null, null, ImageFrom.DISK_CACHE, entry);
                    return;
                }
                processed.delete();
            }
        }

        final DiskCache.Entry dataEntry = entry;
        ImageDecoder.DataSource source = new ImageDecoder.DataSource() {
            @Override
            public InputStream open() throws IOException {
                // Called through the DataSource each time a stream is wanted; cached data is used
                // when present, otherwise the uri model opens the source.
                return dataEntry != null ? dataEntry.newInputStream() : model.openStream(context, uri);
            }
        };
        ImageDecoder.Result result;
        try {
            result = new ImageDecoder(configuration).decode(context, uri, source, options, viewWidth, viewHeight, key);
        } catch (DecodeException e) {
            Log.w(TAG, e.getMessage());
            fail(e.getErrorCause());
            return;
        }
        // Nobody will receive a bitmap decoded after a cancel, so it is recycled here.
        if (canceled) {
            if (result.bitmap != null) {
                result.bitmap.recycle();
            }
            return;
        }
        // Animated results skip the processed disk copy, and complete gets no bitmap, so they stay
        // out of the memory cache.
        if (result.animated != null) {
            complete(null, result.animated, result.attrs, from, entry);
            return;
        }
        if (keepProcessed) {
            // Saved on the worker thread before the result is posted.
            saveProcessed(processedKey, result.bitmap);
        }
        complete(result.bitmap, null, result.attrs, from, entry);
    }

    private void saveProcessed(String processedKey, Bitmap bitmap) {
        DiskCache diskCache = configuration.getDiskCache();
        DiskCache.Editor editor = diskCache.edit(processedKey);
        if (editor == null) {
            return;
        }
        try {
            OutputStream out = editor.newOutputStream();
            // Shaped output is saved as PNG even without an alpha channel; otherwise JPEG at
            // quality 90. PNG ignores the quality value.
            boolean alpha = bitmap.hasAlpha() || options.getShaper() != null;
            bitmap.compress(alpha ? CompressFormat.PNG : CompressFormat.JPEG, 90, out);
            editor.commit();
        } catch (IOException e) {
            // An IOException aborts the edit, so no partial entry is committed.
            editor.abort();
        }
    }

    private void complete(final Bitmap bitmap, Drawable drawable, final ImageAttrs attrs, final ImageFrom from,
                          final DiskCache.Entry entry) {
        // Put on the worker thread before posting, so the memory cache holds the bitmap even if
        // the request is cancelled before delivery.
        if (bitmap != null && options.isMemoryCache() && from != ImageFrom.MEMORY_CACHE) {
            configuration.getMemoryCache().put(key, bitmap);
        }
        final Drawable result = drawable != null ? drawable
                : new ImageBitmapDrawable(configuration.getContext().getResources(), bitmap, key, attrs);
        post(new Runnable() {
            @Override
            public void run() {
                // A cancel that arrived after posting wins; its onCanceled was already sent.
                if (!markFinished()) {
                    return;
                }
                if (kind == Kind.DISPLAY) {
                    ImageView view = getImageView();
                    // The view is gone, or unbind says it no longer belongs to this request, so
                    // nothing is shown.
                    if (view == null || loader.unbind(view, ImageRequest.this) == false) {
                        return;
                    }
                    ImageDisplayer displayer = options.getDisplayer() != null ? options.getDisplayer() : new DefaultImageDisplayer();
                    displayer.display(view, result);
                    if (result instanceof Animatable) {
                        ((Animatable) result).start();
                    }
                    if (displayListener != null) {
                        displayListener.onCompleted(result, from, attrs);
                    }
                } else if (imageListener != null) {
                    // Reached only by LOAD; DOWNLOAD finishes through completeDownload.
                    imageListener.onCompleted(new ImageResult(bitmap, result, from, attrs, entry));
                    imageListener.onFinish();
                }
            }
        });
    }

    private void completeDownload(final DownloadResult result) {
        post(new Runnable() {
            @Override
            public void run() {
                // Only the download listener hears about a finished download.
                if (markFinished() && downloadListener != null) {
                    downloadListener.onCompleted(result);
                }
            }
        });
    }

    private void fail(final ErrorCause cause) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!markFinished()) {
                    return;
                }
                if (kind == Kind.DISPLAY) {
                    ImageView view = getImageView();
                    // A view now bound to another request keeps its state and gets no error image.
                    if (view == null || !loader.unbind(view, ImageRequest.this)) {
                        return;
                    }
                    StateImage errorImage = options.getErrorImage();
                    if (errorImage != null) {
                        view.setImageDrawable(errorImage.getDrawable(view.getContext(), view, options));
                    }
                    if (displayListener != null) {
                        displayListener.onError(cause);
                    }
                } else {
                    // The image listener belongs to LOAD and the download listener to DOWNLOAD;
                    // either may be unset.
                    if (imageListener != null) {
                        imageListener.onError(cause);
                        imageListener.onFinish();
                    }
                    if (downloadListener != null) {
                        downloadListener.onError(cause);
                    }
                }
            }
        });
    }

    private void showPauseImage() {
        post(new Runnable() {
            @Override
            public void run() {
                ImageView view = getImageView();
                StateImage pause = options.getPauseDownloadImage();
                // The pause image is set only while the view is still bound to this request, and
                // before cancel unbinds it.
                if (view != null && pause != null && loader.isBound(view, ImageRequest.this)) {
                    view.setImageDrawable(pause.getDrawable(view.getContext(), view, options));
                }
                // On the main thread, so the onCanceled call with PAUSE_DOWNLOAD runs inline.
                cancel(CancelCause.PAUSE_DOWNLOAD);
            }
        });
    }

    /**
     * Locked on this like cancel; returns true for the single caller that ends the request.
     */
    private synchronized boolean markFinished() {
        if (finished || canceled) {
            return false;
        }
        finished = true;
        return true;
    }

    /**
     * Runs on the main thread; a sync request off the main thread reports on its own thread.
     */
    private void post(Runnable runnable) {
        // A sync request runs the callback on its calling thread; code already on the main thread
        // runs it inline instead of a later turn.
        if (sync || Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            configuration.getMainHandler().post(runnable);
        }
    }
}
