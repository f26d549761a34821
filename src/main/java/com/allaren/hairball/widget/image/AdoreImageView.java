/*
 * Wraps each image-loader display call with per-view state so the same request can be repeated:
 * every displayImage records the URI and clears the last cancel cause. The loader reports back
 * through an inner listener that updates that state, runs the zoom and large-image hooks and
 * forwards to the caller's listener. One long-lived DisplayOptions object is changed in place by
 * the style, circle-crop and redisplay paths. Attaching to a window replays a request that
 * detaching cancelled, and onDraw adds the large-image layer and, when enabled, a GIF badge at the
 * bottom-right.
 */
package com.allaren.hairball.widget.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.imageloader.ImageUrlBuilder;
import com.allaren.hairball.component.imageloader.recycle.ImageViewRecycler;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.image.ImageLoader;
import com.allaren.image.drawable.AnimatedDrawable;
import com.allaren.image.drawable.ImageAttrs;
import com.allaren.image.feature.large.LargeImageViewer;
import com.allaren.image.feature.zoom.ImageZoomer;
import com.allaren.image.request.CancelCause;
import com.allaren.image.request.DisplayListener;
import com.allaren.image.request.DisplayOptions;
import com.allaren.image.request.DownloadProgressListener;
import com.allaren.image.request.ErrorCause;
import com.allaren.image.request.ImageFrom;
import com.allaren.image.request.ImageRequest;
import com.allaren.image.request.RedisplayListener;
import com.allaren.image.shape.CircleCrop;
import com.allaren.image.uri.DrawableUriModel;
import com.allaren.image.util.DiskUtils;

import java.io.File;

/**
 * The app's image view: shows URLs, local files, content URIs and resources through the image
 * loader, with its own display options, optional zoom, a GIF mark and redisplay.
 */
public class AdoreImageView extends AppCompatImageView {

    /**
     * A single options object per view, changed in place by setOptionsByName, setCircleCrop and
     * the redisplay listener, and passed to the loader as is unless loading images are turned off.
     */
    private final DisplayOptions options = new DisplayOptions();
    /**
     * Bridges loader callbacks to this view: start and cancel go straight to the outer listener,
     * with cancel first storing its cause, while completion and error pass through the overridable
     * hooks, which forward in turn.
     */
    private final DisplayListener innerListener = new DisplayListener() {
        @Override
        public void onStarted() {
            if (displayListener != null) {
                displayListener.onStarted();
            }
        }

        @Override
        public void onCompleted(Drawable drawable, ImageFrom from, ImageAttrs attrs) {
            onDisplayCompleted(drawable, from, attrs);
        }

        @Override
        public void onError(ErrorCause cause) {
            onDisplayError(cause);
        }

        @Override
        public void onCanceled(CancelCause cause) {
            // Stored before anything else so onAttachedToWindow can tell a cancel caused by
            // detaching from other cancels.
            lastCancelCause = cause;
            onDisplayCanceled();
            if (displayListener != null) {
                displayListener.onCanceled(cause);
            }
        }
    };

    private DisplayListener displayListener;
    private DownloadProgressListener downloadProgressListener;
    /**
     * URI of the most recent load, used by redisplay and to find the disk-cache file for the
     * large-image viewer; null after clearImage or an XML resource.
     */
    private String lastUri;
    private CancelCause lastCancelCause;
    private boolean loadingEnabled = true;
    /**
     * Mirrors the ImageViewRecycler membership so that attach and detach can re-add and remove the
     * view.
     */
    private boolean reuseEnabled;
    private boolean onlyPlayGifOnLocal;
    private boolean showGifMark;
    /**
     * Set from a .gif extension or from the media item, so the badge can show even while a still
     * cover is on screen.
     */
    private boolean gifContent;
    private Paint gifMarkPaint;
    private ImageZoomer imageZoomer;
    private LargeImageViewer largeImageViewer;

    public AdoreImageView(Context context) {
        this(context, null);
    }

    public AdoreImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdoreImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // ======================== options ========================

    public DisplayOptions getOptions() {
        return options;
    }

    /**
     * Takes a copy of the options registered under the style (see ImageLoaderConfig).
     */
    public void setOptionsByName(ImageStyle style) {
        DisplayOptions registered = ImageLoader.getOptions(style);
        if (registered != null) {
            options.copy(registered);
        } else {
            options.reset();
        }
    }

    public void setCircleCrop(boolean circleCrop) {
        options.setShaper(circleCrop ? new CircleCrop() : null);
    }

    public void setLoadingEnabled(boolean loadingEnabled) {
        this.loadingEnabled = loadingEnabled;
    }

    /**
     * The view is redisplayed when the app asks all images to reload (ImageViewRecycler).
     */
    public void setReuseEnabled(boolean reuseEnabled) {
        this.reuseEnabled = reuseEnabled;
        if (reuseEnabled) {
            ImageViewRecycler.getInstance().addView(this);
        } else {
            ImageViewRecycler.getInstance().removeView(this);
        }
    }

    /**
     * GIF media play only when already on disk; otherwise their still cover shows.
     */
    public void setOnlyPlayGifOnLocal(boolean onlyPlayGifOnLocal) {
        this.onlyPlayGifOnLocal = onlyPlayGifOnLocal;
    }

    public void setShowGifMark(boolean showGifMark) {
        this.showGifMark = showGifMark;
        invalidate();
    }

    public void setDisplayListener(DisplayListener displayListener) {
        this.displayListener = displayListener;
    }

    public void setDownloadProgressListener(DownloadProgressListener downloadProgressListener) {
        this.downloadProgressListener = downloadProgressListener;
    }

    // ======================== display ========================

    /**
     * Shows any supported URI: http(s), a file path, content:// or drawable://.
     */
    public ImageRequest displayImage(String uri) {
        lastUri = uri;
        lastCancelCause = null;
        // Case-insensitive extension test: "a/b.GIF" counts, "a/b.gif?x=1" does not.
        gifContent = uri != null && uri.toLowerCase().endsWith(".gif");
        DisplayOptions requestOptions = options;
        if (!loadingEnabled) {
            // With loading images off, the request gets a copy of the options whose loading image
            // is a CurrentStateImage; the shared options object stays as it was.
            requestOptions = new DisplayOptions(options).setLoadingImage(new com.allaren.image.state.CurrentStateImage());
        }
        return ImageLoader.with(getContext()).display(uri, this, requestOptions, innerListener, downloadProgressListener);
    }

    /**
     * Shows a media item: the cover of a video, else its image; with sized, a URL sized to the
     * view's layout. A GIF that must only play from disk shows its cover until it is cached.
     */
    public ImageRequest displayImage(MediaBean media, boolean sized) {
        if (media == null) {
            return displayImage((String) null);
        }
        String url = media.isVideo() ? media.getCover() : media.getUrl();
        // The disk cache is checked against the unsized URL, so a GIF counts as local only when
        // that exact URL is cached; otherwise the cover is shown instead, even for a GIF.
        if (media.isGif() && onlyPlayGifOnLocal && !TextUtils.isEmpty(url)
                && !ImageLoader.with(getContext()).getConfiguration().getDiskCache().contains(url)) {
            url = media.getCover();
        }
        if (sized && !TextUtils.isEmpty(url)) {
            // The builder gets the media's own size and, for GIFs, the raw flag; a target size is
            // added only when the layout params hold fixed positive sizes, so MATCH_PARENT (-1) or
            // WRAP_CONTENT (-2) leaves it out.
            ImageUrlBuilder builder = new ImageUrlBuilder(url)
                    .setRequestSize(media.getWidth(), media.getHeight())
                    .setRawUrl(media.isGif());
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp != null && lp.width > 0 && lp.height > 0) {
                builder.setTargetSize(lp.width, lp.height);
            }
            url = builder.toUrl();
        }
        ImageRequest request = displayImage(url);
        // Overrides the extension test in displayImage, since a sized or cover URL need not end in
        // .gif.
        gifContent = media.isGif();
        return request;
    }

    public ImageRequest displayUrl(String url) {
        return displayImage(url);
    }

    public ImageRequest displayPath(String path) {
        // Only absolute paths that do not exist are rewritten; relative strings and existing files
        // pass through unchanged.
        if (path != null && path.startsWith("/") && !new File(path).exists()) {
            // A missing file is an error, shown as such.
            return displayImage("file://" + path);
        }
        return displayImage(path);
    }

    /**
     * Shows a drawable resource. Bitmaps go through the loader (shaped like any image); XML
     * drawables are set as they are.
     */
    public ImageRequest displayResource(int resId) {
        TypedValue value = new TypedValue();
        getResources().getValue(resId, value, true);
        // TypedValue.string holds the resource's file name, such as res/drawable/bg.xml, so a name
        // ending in .xml marks an XML drawable, which bypasses the loader.
        if (value.string != null && value.string.toString().endsWith(".xml")) {
            // Cancelled first so that a load still in flight for this view does not finish later
            // and replace the drawable set below.
            ImageLoader.with(getContext()).cancel(this, CancelCause.BE_REPLACED);
            lastUri = null;
            gifContent = false;
            Drawable drawable = getResources().getDrawable(resId);
            setImageDrawable(drawable);
            // Completion is reported here with null attrs, and lastUri is already null, so the
            // large-image viewer is not fed, while listeners see ImageFrom.LOCAL.
            onDisplayCompleted(drawable, ImageFrom.LOCAL, null);
            return null;
        }
        return displayImage(DrawableUriModel.makeUri(resId));
    }

    public ImageRequest redisplay() {
        return redisplay(null);
    }

    /**
     * Shows the last URI again, after the listener has had a chance to change the options.
     */
    public ImageRequest redisplay(RedisplayListener listener) {
        // Nothing to repeat before the first display, after clearImage, or after an XML resource.
        if (lastUri == null) {
            return null;
        }
        if (listener != null) {
            // The listener edits the shared options object, so its changes also carry into every
            // later display.
            listener.onPreCommit(lastUri, options);
        }
        return displayImage(lastUri);
    }

    /**
     * Cancels what is loading and shows nothing.
     */
    public void clearImage() {
        ImageLoader.with(getContext()).cancel(this, CancelCause.NORMAL);
        lastUri = null;
        gifContent = false;
        setImageDrawable(null);
    }

    // ======================== hooks ========================

    public void onDisplayCompleted(Drawable drawable, ImageFrom from, ImageAttrs attrs) {
        if (imageZoomer != null) {
            imageZoomer.reset();
        }
        // The large-image viewer needs a file: an absolute path is used as is, anything else is
        // looked up in the disk cache, and with no cache entry the source is set with a null path.
        if (largeImageViewer != null && attrs != null && lastUri != null) {
            String path = null;
            if (lastUri.startsWith("/")) {
                path = lastUri;
            } else {
                com.allaren.image.cache.DiskCache.Entry entry = ImageLoader.with(getContext()).getConfiguration()
                        .getDiskCache().get(lastUri);
                if (entry != null) {
                    path = entry.getFile().getPath();
                }
            }
            largeImageViewer.setSource(path, attrs.getOriginWidth(), attrs.getOriginHeight());
        }
        if (displayListener != null) {
            displayListener.onCompleted(drawable, from, attrs);
        }
    }

    public void onDisplayError(ErrorCause cause) {
        if (displayListener != null) {
            displayListener.onError(cause);
        }
    }

    public void onDisplayCanceled() {
    }

    // ======================== zoom ========================

    public void setSupportZoom(boolean supportZoom) {
        // Enabling twice keeps the first zoomer; disabling drops it and sets FIT_CENTER.
        if (supportZoom && imageZoomer == null) {
            imageZoomer = new ImageZoomer(this);
        } else if (!supportZoom && imageZoomer != null) {
            imageZoomer = null;
            setScaleType(ScaleType.FIT_CENTER);
        }
    }

    public boolean isSupportZoom() {
        return imageZoomer != null;
    }

    public ImageZoomer getImageZoomer() {
        return imageZoomer;
    }

    public void setSupportLargeImage(boolean supportLargeImage) {
        // Unlike zoom, each call with true builds a fresh viewer.
        largeImageViewer = supportLargeImage ? new LargeImageViewer(this) : null;
    }

    public boolean isSupportLargeImage() {
        return largeImageViewer != null;
    }

    public LargeImageViewer getLargeImageViewer() {
        return largeImageViewer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The zoomer takes touches only once a drawable is set; otherwise the view handles them
        // normally.
        if (imageZoomer != null && getDrawable() != null) {
            if (largeImageViewer != null) {
                largeImageViewer.onMatrixChanged();
            }
            boolean handled = imageZoomer.onTouchEvent(event);
            int action = event.getActionMasked();
            // When a gesture ends, the large-image viewer is updated with the zoomer's final
            // matrix and the drawable's intrinsic size.
            if (largeImageViewer != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                Drawable drawable = getDrawable();
                largeImageViewer.update(imageZoomer.getMatrix(), drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            return handled;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (imageZoomer != null) {
            imageZoomer.reset();
        }
    }

    // ======================== window ========================

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-registers with the recycler, which removed the view in onDetachedFromWindow.
        if (reuseEnabled) {
            ImageViewRecycler.getInstance().addView(this);
        }
        // A request cut off by detaching is picked up again.
        if (lastCancelCause == CancelCause.ON_DETACHED_FROM_WINDOW) {
            redisplay();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling with this particular cause is what lets onAttachedToWindow reissue the
        // request, because innerListener stores it as lastCancelCause.
        ImageLoader.with(getContext()).cancel(this, CancelCause.ON_DETACHED_FROM_WINDOW);
        if (reuseEnabled) {
            ImageViewRecycler.getInstance().removeView(this);
        }
        // The drawable is unwrapped first so that an animated image inside a wrapper is also
        // stopped while the view is off the window.
        Drawable drawable = DiskUtils.unwrapDrawable(getDrawable());
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).stop();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (largeImageViewer != null) {
            largeImageViewer.onDraw(canvas);
        }
        // The badge shows for media marked as GIF even while a still cover is displayed, and for
        // any animated drawable whatever its URI.
        if (showGifMark && (gifContent || DiskUtils.unwrapDrawable(getDrawable()) instanceof AnimatedDrawable)) {
            drawGifMark(canvas);
        }
    }

    private void drawGifMark(Canvas canvas) {
        if (gifMarkPaint == null) {
            gifMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The paint is created once, on the first badge draw, with a text size of 10dp in
            // pixels.
            gifMarkPaint.setTextSize(10 * getResources().getDisplayMetrics().density);
            gifMarkPaint.setFakeBoldText(true);
        }
        float density = getResources().getDisplayMetrics().density;
        float textWidth = gifMarkPaint.measureText("GIF");
        float padding = 3 * density;
        float right = getWidth() - getPaddingRight() - padding;
        float bottom = getHeight() - getPaddingBottom() - padding;
        // The box is the text plus padding on each side, inset by padding from the padded
        // bottom-right corner; on a 2x screen padding is 6px and text size 20px, so text measuring
        // 40px wide gives a 52 by 32 box.
        RectF rect = new RectF(right - textWidth - padding * 2, bottom - gifMarkPaint.getTextSize() - padding * 2, right, bottom);
        gifMarkPaint.setColor(0x80000000);
        canvas.drawRoundRect(rect, 2 * density, 2 * density, gifMarkPaint);
        gifMarkPaint.setColor(Color.WHITE);
        // The baseline sits padding above the box bottom, raised by half the descent so the glyphs
        // look centred.
        canvas.drawText("GIF", rect.left + padding, rect.bottom - padding - gifMarkPaint.descent() / 2, gifMarkPaint);
    }
}
