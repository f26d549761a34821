/*
 * Holds every setting for loading and showing one image: placeholders, displayer, processor and
 * shaper, size limits, decode flags, request level and cache switches. copy assigns each field
 * from another instance, so objects such as StateImage, processor and shaper end up shared between
 * both instances, not duplicated. makeKey turns only the bitmap-affecting fields into a suffix,
 * which ImageRequest appends to the uri to form its memory cache key. Options that only steer
 * loading or showing stay out of the key.
 */
package com.allaren.image.request;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.allaren.image.display.ImageDisplayer;
import com.allaren.image.process.ImageProcessor;
import com.allaren.image.shape.ImageShaper;
import com.allaren.image.state.PlaceholderDrawable;
import com.allaren.image.state.StateImage;

/**
 * How one image is loaded and shown. The setters chain.
 */
public class DisplayOptions {

    /**
     * Shown while loading; getDrawable is called on it with the view and these options.
     */
    private StateImage loadingImage;
    /**
     * Shown by ImageRequest when a display request fails, if the view is still bound to it.
     */
    private StateImage errorImage;
    /**
     * Shown when a display request would need a download while downloading is paused.
     */
    private StateImage pauseDownloadImage;
    /**
     * ImageRequest falls back to DefaultImageDisplayer when this is null.
     */
    private ImageDisplayer displayer;
    private ImageProcessor processor;
    private ImageShaper shaper;
    /**
     * 0 on either side means no limit was set; makeKey adds the max part only if one side is
     * positive.
     */
    private int maxWidth;
    private int maxHeight;
    private Resize resize;
    private boolean decodeGifImage;
    private boolean thumbnailMode;
    private boolean correctImageOrientation;
    /**
     * ImageRequest honours this only if diskCache is on and at least one of resize, processor or
     * shaper is set.
     */
    private boolean cacheProcessedImageInDisk;
    private Bitmap.Config bitmapConfig;
    private boolean preferQualityOverSpeed;
    private boolean lowQualityImage;
    /**
     * Never null: setRequestLevel maps null back to NET.
     */
    private RequestLevel requestLevel = RequestLevel.NET;
    /**
     * Both caches are on by default; neither switch appears in makeKey.
     */
    private boolean memoryCache = true;
    private boolean diskCache = true;

    public DisplayOptions() {
    }

    /**
     * A null source leaves all defaults in place.
     */
    public DisplayOptions(DisplayOptions from) {
        copy(from);
    }

    /**
     * Adding a field means adding it here too, or copies and reset will silently drop it.
     */
    public DisplayOptions copy(DisplayOptions from) {
        if (from == null) {
            return this;
        }
        loadingImage = from.loadingImage;
        errorImage = from.errorImage;
        pauseDownloadImage = from.pauseDownloadImage;
        displayer = from.displayer;
        processor = from.processor;
        shaper = from.shaper;
        maxWidth = from.maxWidth;
        maxHeight = from.maxHeight;
        resize = from.resize;
        decodeGifImage = from.decodeGifImage;
        thumbnailMode = from.thumbnailMode;
        correctImageOrientation = from.correctImageOrientation;
        cacheProcessedImageInDisk = from.cacheProcessedImageInDisk;
        bitmapConfig = from.bitmapConfig;
        preferQualityOverSpeed = from.preferQualityOverSpeed;
        lowQualityImage = from.lowQualityImage;
        requestLevel = from.requestLevel;
        memoryCache = from.memoryCache;
        diskCache = from.diskCache;
        return this;
    }

    /**
     * Copying a fresh instance restores every default, including NET and both caches on, in one
     * place.
     */
    public DisplayOptions reset() {
        return copy(new DisplayOptions());
    }

    public DisplayOptions setLoadingImage(StateImage loadingImage) {
        this.loadingImage = loadingImage;
        return this;
    }

    /**
     * Wraps the resource id in a new PlaceholderDrawable each call.
     */
    public DisplayOptions setLoadingImage(int drawableResId) {
        return setLoadingImage(new PlaceholderDrawable(drawableResId));
    }

    public StateImage getLoadingImage() {
        return loadingImage;
    }

    public DisplayOptions setErrorImage(StateImage errorImage) {
        this.errorImage = errorImage;
        return this;
    }

    public DisplayOptions setErrorImage(int drawableResId) {
        return setErrorImage(new PlaceholderDrawable(drawableResId));
    }

    public StateImage getErrorImage() {
        return errorImage;
    }

    public DisplayOptions setPauseDownloadImage(StateImage pauseDownloadImage) {
        this.pauseDownloadImage = pauseDownloadImage;
        return this;
    }

    public DisplayOptions setPauseDownloadImage(int drawableResId) {
        return setPauseDownloadImage(new PlaceholderDrawable(drawableResId));
    }

    public StateImage getPauseDownloadImage() {
        return pauseDownloadImage;
    }

    public DisplayOptions setDisplayer(ImageDisplayer displayer) {
        this.displayer = displayer;
        return this;
    }

    public ImageDisplayer getDisplayer() {
        return displayer;
    }

    public DisplayOptions setProcessor(ImageProcessor processor) {
        this.processor = processor;
        return this;
    }

    public ImageProcessor getProcessor() {
        return processor;
    }

    public DisplayOptions setShaper(ImageShaper shaper) {
        this.shaper = shaper;
        return this;
    }

    public ImageShaper getShaper() {
        return shaper;
    }

    /**
     * The decoded bitmap fits inside this size; 0 leaves it to the view's size or the screen.
     */
    public DisplayOptions setMaxSize(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        return this;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    /**
     * The decoded bitmap is cut and scaled to exactly this size.
     */
    public DisplayOptions setResize(Resize resize) {
        this.resize = resize;
        return this;
    }

    public DisplayOptions setResize(int width, int height) {
        // A zero or negative side clears the resize instead of failing: setResize(0, 100) sets
        // null.
        return setResize(width > 0 && height > 0 ? new Resize(width, height) : null);
    }

    public DisplayOptions setResize(int width, int height, ImageView.ScaleType scaleType) {
        return setResize(width > 0 && height > 0 ? new Resize(width, height, scaleType) : null);
    }

    public Resize getResize() {
        return resize;
    }

    public DisplayOptions setDecodeGifImage(boolean decodeGifImage) {
        this.decodeGifImage = decodeGifImage;
        return this;
    }

    public boolean isDecodeGifImage() {
        return decodeGifImage;
    }

    /**
     * With a resize, the image is sampled to cover the resize rather than the max size, so
     * thumbnails decode small.
     */
    public DisplayOptions setThumbnailMode(boolean thumbnailMode) {
        this.thumbnailMode = thumbnailMode;
        return this;
    }

    public boolean isThumbnailMode() {
        return thumbnailMode;
    }

    public DisplayOptions setCorrectImageOrientation(boolean correctImageOrientation) {
        this.correctImageOrientation = correctImageOrientation;
        return this;
    }

    public boolean isCorrectImageOrientation() {
        return correctImageOrientation;
    }

    /**
     * Keeps the resized, processed and shaped bitmap in the disk cache too, so the next decode
     * skips that work.
     */
    public DisplayOptions setCacheProcessedImageInDisk(boolean cacheProcessedImageInDisk) {
        this.cacheProcessedImageInDisk = cacheProcessedImageInDisk;
        return this;
    }

    public boolean isCacheProcessedImageInDisk() {
        return cacheProcessedImageInDisk;
    }

    public DisplayOptions setBitmapConfig(Bitmap.Config bitmapConfig) {
        this.bitmapConfig = bitmapConfig;
        return this;
    }

    public Bitmap.Config getBitmapConfig() {
        return bitmapConfig;
    }

    public DisplayOptions setPreferQualityOverSpeed(boolean preferQualityOverSpeed) {
        this.preferQualityOverSpeed = preferQualityOverSpeed;
        return this;
    }

    public boolean isPreferQualityOverSpeed() {
        return preferQualityOverSpeed;
    }

    /**
     * Decodes opaque images as RGB_565 unless a bitmap config is set.
     */
    public DisplayOptions setLowQualityImage(boolean lowQualityImage) {
        this.lowQualityImage = lowQualityImage;
        return this;
    }

    public boolean isLowQualityImage() {
        return lowQualityImage;
    }

    public DisplayOptions setRequestLevel(RequestLevel requestLevel) {
        // Passing null restores the default NET.
        this.requestLevel = requestLevel != null ? requestLevel : RequestLevel.NET;
        return this;
    }

    public RequestLevel getRequestLevel() {
        return requestLevel;
    }

    public DisplayOptions setMemoryCache(boolean memoryCache) {
        this.memoryCache = memoryCache;
        return this;
    }

    public boolean isMemoryCache() {
        return memoryCache;
    }

    public DisplayOptions setDiskCache(boolean diskCache) {
        this.diskCache = diskCache;
        return this;
    }

    public boolean isDiskCache() {
        return diskCache;
    }

    /**
     * The part of a cache key that depends on these options: everything that changes the bitmap.
     */
    public String makeKey() {
        // Parts are added in a fixed order, and an empty string results when nothing is set, so
        // the key is then just the uri. setMaxSize(300, 0) with thumbnail mode gives
        // "_max(300x0)_thumb".
        StringBuilder sb = new StringBuilder();
        if (maxWidth > 0 || maxHeight > 0) {
            sb.append("_max(").append(maxWidth).append('x').append(maxHeight).append(')');
        }
        if (resize != null) {
            // Uses the Resize's string form.
            sb.append('_').append(resize);
        }
        if (thumbnailMode) {
            sb.append("_thumb");
        }
        if (correctImageOrientation) {
            sb.append("_exif");
        }
        if (lowQualityImage) {
            sb.append("_low");
        }
        if (preferQualityOverSpeed) {
            sb.append("_quality");
        }
        if (bitmapConfig != null) {
            // The enum name, such as "_RGB_565".
            sb.append('_').append(bitmapConfig.name());
        }
        if (processor != null) {
            // The processor supplies its own part; a default BlurImageProcessor adds
            // "_Blur(15,0)".
            sb.append('_').append(processor.getKey());
        }
        if (shaper != null) {
            sb.append('_').append(shaper.getKey());
        }
        // GIF decoding changes what is decoded, so it separates cache entries from the still
        // version.
        if (decodeGifImage) {
            sb.append("_gif");
        }
        return sb.toString();
    }
}
