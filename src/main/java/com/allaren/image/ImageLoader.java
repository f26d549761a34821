package com.allaren.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.allaren.image.drawable.ImageBitmapDrawable;
import com.allaren.image.drawable.LoadingDrawable;
import com.allaren.image.request.CancelCause;
import com.allaren.image.request.DisplayListener;
import com.allaren.image.request.DisplayOptions;
import com.allaren.image.request.DownloadListener;
import com.allaren.image.request.DownloadProgressListener;
import com.allaren.image.request.ImageFrom;
import com.allaren.image.request.ImageListener;
import com.allaren.image.request.ImageRequest;
import com.allaren.image.request.RequestBuilder;
import com.allaren.image.state.StateImage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Entry point of the image library: loads, downloads and displays images by URI (http(s), file
 * paths, content:// and resources) with a memory cache, a disk cache and named display options.
 */
public class ImageLoader {

    private static volatile ImageLoader instance;
    private static final Map<Enum<?>, DisplayOptions> namedOptions = new HashMap<>();

    private final ImageConfiguration configuration;
    /** The request each view is waiting for. */
    private final Map<ImageView, ImageRequest> bound = Collections.synchronizedMap(new WeakHashMap<ImageView, ImageRequest>());

    private ImageLoader(Context context) {
        configuration = new ImageConfiguration(context);
    }

    public static ImageLoader with(Context context) {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader(context);
                }
            }
        }
        return instance;
    }

    public static void registerOptions(Enum<?> name, DisplayOptions options) {
        synchronized (namedOptions) {
            namedOptions.put(name, options);
        }
    }

    /**
     * The options registered under name, or null.
     */
    public static DisplayOptions getOptions(Enum<?> name) {
        synchronized (namedOptions) {
            return namedOptions.get(name);
        }
    }

    public ImageConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Loads a bitmap without a view.
     */
    public RequestBuilder load(String uri, ImageListener listener) {
        return new RequestBuilder(this, uri, listener);
    }

    /**
     * Downloads into the disk cache without decoding.
     */
    public RequestBuilder download(String uri, DownloadListener listener) {
        return new RequestBuilder(this, uri, listener);
    }

    /**
     * Shows uri on the view: cancels what the view waited for, takes the bitmap from memory when
     * it is there, else shows the loading image and queues the request. Main thread only.
     */
    public ImageRequest display(String uri, ImageView view, DisplayOptions options, DisplayListener listener,
                                DownloadProgressListener progressListener) {
        DisplayOptions copy = new DisplayOptions(options);
        ImageRequest request = new ImageRequest(this, ImageRequest.Kind.DISPLAY, uri, copy, view)
                .setDisplayListener(listener)
                .setDownloadProgressListener(progressListener);

        ImageRequest old = bound.remove(view);
        if (old != null) {
            old.cancel(CancelCause.BE_REPLACED);
        }

        if (uri == null || uri.trim().isEmpty() || configuration.findUriModel(uri) == null) {
            bound.put(view, request);
            if (listener != null) {
                listener.onStarted();
            }
            // Reports URI errors through the normal path, which shows the error image.
            request.run();
            return request;
        }

        if (copy.isMemoryCache()) {
            Bitmap cached = configuration.getMemoryCache().get(request.getKey());
            if (cached != null) {
                Drawable drawable = new ImageBitmapDrawable(view.getResources(), cached, request.getKey(), null);
                if (copy.getDisplayer() != null && copy.getDisplayer().isAlwaysUse()) {
                    copy.getDisplayer().display(view, drawable);
                } else {
                    view.clearAnimation();
                    view.setImageDrawable(drawable);
                }
                if (listener != null) {
                    listener.onStarted();
                    listener.onCompleted(drawable, ImageFrom.MEMORY_CACHE, null);
                }
                return null;
            }
        }

        StateImage loading = copy.getLoadingImage();
        Drawable loadingDrawable = loading != null ? loading.getDrawable(view.getContext(), view, copy) : null;
        view.setImageDrawable(new LoadingDrawable(loadingDrawable, request));
        bound.put(view, request);
        request.submit();
        return request;
    }

    /**
     * Cancels what the view waits for.
     */
    public boolean cancel(ImageView view, CancelCause cause) {
        ImageRequest request = bound.remove(view);
        return request != null && request.cancel(cause);
    }

    public ImageRequest getRequest(ImageView view) {
        return bound.get(view);
    }

    public boolean isBound(ImageView view, ImageRequest request) {
        return bound.get(view) == request;
    }

    /**
     * Drops the view's binding when it is this request; returns whether it was.
     */
    public boolean unbind(ImageView view, ImageRequest request) {
        synchronized (bound) {
            if (bound.get(view) == request) {
                bound.remove(view);
                return true;
            }
            return false;
        }
    }
}
