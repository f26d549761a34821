/*
 * Shows one media item in a RelativeLayout: a still image, a GIF, or an MP4 clip, with a thumbnail
 * image stacked over a VideoTextureView. setMedia resets the item, its size rules and its
 * placeholders. bindMedia then chooses a path by media type. GIFs are reloaded with animation
 * decoding through loadImage, and MP4s are fetched through DownloadDispatcher in loadVideo. Every
 * load reports progress to setProgress, which drives the lazily created GifProgressView and tag
 * label. setMedia must run before bindMedia, because setMedia builds the child views that
 * bindMedia uses, so displayMediaWithThumb calls them in that order.
 */
package com.allaren.hairball.widget.video;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.business.common.PerfTimer;
import com.allaren.hairball.component.download.DownloadDispatcher;
import com.allaren.hairball.component.download.DownloadTask;
import com.allaren.hairball.component.imageloader.ImageSizeCalculate;
import com.allaren.hairball.component.imageloader.ImageUrlBuilder;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.imageloader.drawable.PlaceholderDrawableProvider;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.hairball.network.listener.ProgressListener;
import com.allaren.hairball.network.model.LoadResult;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.FileUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.progress.GifProgressView;
import com.allaren.image.ImageLoader;
import com.allaren.image.drawable.AnimatedDrawable;
import com.allaren.image.drawable.ImageAttrs;
import com.allaren.image.request.CancelCause;
import com.allaren.image.request.DisplayListener;
import com.allaren.image.request.ErrorCause;
import com.allaren.image.request.ImageFrom;
import com.allaren.image.request.RequestLevel;
import com.allaren.image.request.Resize;
import com.allaren.image.state.PlaceholderColor;
import com.allaren.image.state.CurrentStateImage;
import com.allaren.image.state.StateImage;
import com.allaren.image.util.DiskUtils;
import com.allaren.skin.SkinManager;
import com.allaren.skin.inflater.SkinLayoutInflater;
import com.allaren.skin.widget.SkinSupportable;

import java.io.File;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class HairBallVideoImage extends RelativeLayout implements View.OnClickListener, SkinSupportable {

    /**
     * Rebuilt on each setMedia from the media's width and height, with mode -1 mapped to 0.
     * applyImageOptions reads it for long-image sizing, and updateDisplayState reads it to pick
     * the long-image tag.
     */
    private ImageSizeCalculate sizeCalculator;

    /**
     * Fired when video frames start rendering, or when a decoded GIF finishes loading as an
     * AnimatedDrawable.
     */
    public interface PlayListener {
        void onPlayStart();
    }

    /**
     * Called when the user taps the loading indicator, before the manual load begins.
     */
    public interface ManualPlayListener {
        void onManualPlay();
    }

    /**
     * Created on demand by setTagType, so it stays null until a tag is first shown.
     */
    private TextView tagView;

    /**
     * Created on demand by getGifLoadingView; this view is its click listener, and a tap starts a
     * network load.
     */
    private GifProgressView loadingView;

    private AdoreImageView imageView;

    /**
     * Built with the application context rather than this view's context.
     */
    private VideoTextureView videoView;

    private MediaBean media;

    private ProgressListener progressListener;

    private PlayListener playListener;

    private ManualPlayListener manualPlayListener;

    /**
     * Set true by each bindMedia and false on detach. Together with loading, it tells
     * onAttachedToWindow whether a download cut off by the detach needs a rebind.
     */
    private boolean boundSinceDetach = true;

    /**
     * True only while a video download from loadVideo is pending. It is cleared by setMedia, by
     * local playback, by a matching success and by a download error.
     */
    private boolean loading;

    /**
     * The mode last given to setMedia. In updateImageDrawable, -1 makes the error placeholder the
     * same as the loading placeholder. It is replayed when bindMedia runs again.
     */
    private int loadMode;

    /**
     * Saved at the end of bindMedia so that onCanceled in loadImage and onAttachedToWindow can
     * rebind with the same thumbnail.
     */
    private String thumbUrl;

    private boolean autoPlay;

    /**
     * When false, numeric progress never shows the indicator, but progressListener still receives
     * every value.
     */
    private boolean showProgress = true;

    /**
     * Read from the hvi_loadingEnabled attribute, default true. When true, GIF and MP4 items show
     * the loading indicator instead of the GIF tag.
     */
    private boolean loadingEnabled;

    /**
     * Only this constructor registers the view with the skin inflater, and only for an
     * AppCompatActivity context, so that applySkin can refresh the placeholders.
     */
    public HairBallVideoImage(Context context) {
        this(context, null);
        if (context instanceof AppCompatActivity) {
            SkinLayoutInflater skinSupportable = SkinManager.getInstance().getSkinLayoutInflater((AppCompatActivity) context);
            if (skinSupportable != null) {
                skinSupportable.addSkinView(this);
            }
        }
    }

    public HairBallVideoImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HairBallVideoImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The attribute array is recycled right after the one boolean is read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HairBallVideoImage, 0, 0);
        if (a != null) {
            loadingEnabled = a.getBoolean(R.styleable.HairBallVideoImage_hvi_loadingEnabled, true);
            a.recycle();
        }
    }

    private void initViews() {
        // Rebuilds the children from scratch; a lazily added tag or loading view is added back on top.
        removeAllViews();

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        imageView = new AdoreImageView(getContext());
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setId(R.id.image_view);

        // Calling setListener before addView means no render or release event is missed.
        videoView = new VideoTextureView(App.appContext);
        videoView.setLayoutParams(params);
        videoView.setScalableType(ImageScaleType.CENTER_CROP);
        videoView.setId(R.id.video_view);

        // The thumbnail is hidden once video frames render, and shown again on release or error,
        // so something always covers an empty video surface.
        videoView.setListener(new VideoTextureView.EmptyVideoListener() {

            @Override
            public void onRenderStart() {
                super.onRenderStart();

                imageView.setVisibility(INVISIBLE);

                if (playListener != null) {
                    playListener.onPlayStart();
                }
            }

            @Override
            public void onReleased() {
                super.onReleased();

                imageView.setVisibility(VISIBLE);
            }

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                imageView.setVisibility(VISIBLE);
                // Returning the superclass result leaves it to the base listener to decide whether
                // the error counts as handled.
                return super.onError(mp, what, extra);
            }
        });

        // The add order sets the z-order: video at the bottom, image above it, then the indicator
        // and tag on top.
        addView(videoView);
        addView(imageView);
        if (loadingView != null) {
            addView(loadingView);
        }
        if (tagView != null) {
            addView(tagView);
        }
    }

    /**
     * 是否只播放本地的GIF
     */
    private boolean onlyPlayGifOnLocal = true;

    /**
     * Used on the GIF path when a thumbnail is shown first. Whether that thumbnail completes or
     * fails, loadImage then loads the animated file. With local-only play, a cache miss ends in
     * onCanceled and a rebind without autoplay.
     */
    private void bindDisplayListener() {
        if (imageView == null) {
            return;
        }

        if (!onlyPlayGifOnLocal) {
            // Showing 0 at once makes the indicator appear before the network load for the
            // animation starts.
            this.setProgress(0);
        }

        imageView.setDisplayListener(new DisplayListener() {

            @Override
            public void onCanceled(CancelCause level) {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onError(ErrorCause e) {
                loadImage(onlyPlayGifOnLocal);
            }

            @Override
            public void onCompleted(Drawable drawable, ImageFrom source, ImageAttrs request) {
                loadImage(onlyPlayGifOnLocal);
            }

        });
    }

    /**
     * Only bindMedia calls this, after it has checked that the layout params are non-null. The
     * base options load a static first frame over the network and cache the processed result on
     * disk.
     */
    private void applyImageOptions(int mode) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        imageView.getOptions()
                .setLowQualityImage(true)
                .setRequestLevel(RequestLevel.NET)
                .setCacheProcessedImageInDisk(true)
                .setDecodeGifImage(false);

        // Only a fixed positive layout with a long image changes sizing. For a 300x600 layout and
        // a long-portrait image, thumbnail mode is used with resize 300x600 and max size 300x600.
        // For a layout that is not fixed, the max size becomes a square of the screen width.
        if (layoutParams.width > 0 && layoutParams.height > 0) {
            if (sizeCalculator != null && sizeCalculator.isLongImage()) {
                boolean original = sizeCalculator.isLongPortrait() || mode == 0;

                if (original) {
                    imageView.getOptions()
                            .setThumbnailMode(true)
                            .setResize(layoutParams.width, layoutParams.height);
                } else {
                    imageView.getOptions()
                            .setThumbnailMode(false)
                            .setResize((Resize) null);
                }

                imageView.getOptions()
                        .setMaxSize(layoutParams.width, layoutParams.height);
            }
        } else {
            imageView.getOptions()
                    .setResize((Resize) null)
                    .setThumbnailMode(false)
                    .setMaxSize(UiUtils.getScreenWidth(), UiUtils.getScreenWidth());
        }
    }

    /**
     * Cancels any download still tied to this view, so callbacks for earlier media cannot
     * overwrite the new item. It returns before displaying anything when the view has no layout
     * params yet.
     */
    private void bindMedia(MediaBean media, boolean autoPlay, String thumbUrl, int mode) {
        PerfTimer.getInstance().start("display");
        DownloadDispatcher.getInstance().cancel(this);
        PerfTimer.getInstance().lap("unRegisterListener");
        boundSinceDetach = true;

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null) {
            return;
        }

        if (layoutParams.width > 0 && layoutParams.height > 0) {
            // A sized thumbnail URL is built only for non-MP4 media when the caller gave none;
            // GIFs request the original.
            if (!media.isMP4() && TextUtils.isEmpty(thumbUrl)) {
                thumbUrl = new ImageUrlBuilder(media.getCover())
                        .setTargetSize(layoutParams.width, layoutParams.height)
                        .setRequestSize(media.getWidth(), media.getHeight())
                        .setOriginal(media.isGif())
                        .toUrl();

                PerfTimer.getInstance().lap("calculate");
            }

            // FIT_CENTER gets the zoom-in displayer. Other scale types cap the decode size at the
            // layout size and fade in with the transition displayer.
            if (imageView.getScaleType() == ImageView.ScaleType.FIT_CENTER
                    || getLayoutParams().width <= 0 || getLayoutParams().height <= 0) {
                imageView.getOptions()
                        .setDisplayer(ImageLoaderConfig.zoomInDisplayer);
            } else {
                imageView.getOptions()
                        .setMaxSize(getLayoutParams().width, getLayoutParams().height)
                        .setDisplayer(ImageLoaderConfig.transitionDisplayer);
            }
        }

        // Runs after the block above, so for long images its max size replaces the one set there.
        applyImageOptions(mode);
        PerfTimer.getInstance().lap("refreshImageOption");

        // The thumbnail is shown first when mode is 0 or when the thumbnail URL is already in the
        // disk cache; with autoPlay, bindDisplayListener then chains into the animated load.
        // Otherwise autoPlay goes straight to loadImage, and without autoPlay only the static
        // image is shown.
        if (media.isGif()) {
            videoView.setVisibility(INVISIBLE);
            imageView.setVisibility(VISIBLE);

            if (mode == 0
                    || (!TextUtils.isEmpty(thumbUrl) ? ImageLoader.with(getContext()).getConfiguration().getDiskCache().get(thumbUrl) : null) != null) {
                if (autoPlay) {
                    bindDisplayListener();
                } else {
                    imageView.setDisplayListener(null);
                }

                imageView.displayUrl(!TextUtils.isEmpty(thumbUrl) ? thumbUrl : media.getCover());
            } else {
                if (autoPlay) {
                    loadImage(onlyPlayGifOnLocal);
                } else {
                    imageView.displayUrl(!TextUtils.isEmpty(thumbUrl) ? thumbUrl : media.getCover());
                }
            }

            PerfTimer.getInstance().lap("gif");
        } else if (media.isMP4()) {
            // Under autoplay, the thumbnail stays visible only until the video has rendered, and
            // loadVideo starts playback from a local file or a download.
            if (autoPlay) {
                if (!videoView.isRendered()) {
                    imageView.setVisibility(VISIBLE);
                } else {
                    imageView.setVisibility(INVISIBLE);
                }

                if (media.isMP4()) {
                    loadVideo(onlyPlayGifOnLocal);
                }
            } else {
                videoView.setVisibility(INVISIBLE);
                imageView.setVisibility(VISIBLE);
            }

            // always load thumb image
            imageView.displayUrl(!TextUtils.isEmpty(thumbUrl) ? thumbUrl : media.getCover());

            PerfTimer.getInstance().lap("mp4");
        } else {
            // NO_PROGRESS restores the idle indicator and tag state for a still
            // image.
            this.setProgress(NO_PROGRESS);
            videoView.setVisibility(INVISIBLE);
            imageView.setVisibility(VISIBLE);
            imageView.displayUrl(!TextUtils.isEmpty(thumbUrl) ? thumbUrl : media.getUrl());

            PerfTimer.getInstance().lap("jpg");
        }

        // Stored last so that later rebinds reuse the same thumbnail and autoplay choice.
        this.thumbUrl = thumbUrl;
        this.autoPlay = autoPlay;

        PerfTimer.getInstance().stop(thumbUrl);
    }

    /**
     * Makes sure the children exist, then sets the indicator and tag for the current media. Still
     * media get a video tag, a long-image tag or no tag. GIF and MP4 get a reset indicator when
     * loadingEnabled is true, and otherwise the GIF tag, which MP4 gets as well.
     */
    private void updateDisplayState() {
        if (needsInit()) {
            initViews();
        }

        if (media == null) {
            return;
        }

        if (!media.isMP4() && !media.isGif()) {
            if (media.isVideo()) {
                getGifLoadingView().setVisibility(INVISIBLE);
                setTagType(TAG_TYPE_VIDEO);
            } else {
                getGifLoadingView().setVisibility(INVISIBLE);
                if (sizeCalculator != null && sizeCalculator.isLongPortrait()) {
                    setTagType(TAG_TYPE_LP);
                } else {
                    hideTag();
                }
            }
        } else {
            if (loadingEnabled) {
                getGifLoadingView().reset();
                getGifLoadingView().setVisibility(VISIBLE);

                hideTag();
            } else {
                setTagType(TAG_TYPE_GIF);
                getGifLoadingView().setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * NO_PROGRESS restores the idle state through updateDisplayState. Values 0 to 99 show the
     * indicator at that fraction, so 45 becomes 0.45, and 100 or more hides it. The listener
     * receives the raw value, including -1.
     */
    private void setProgress(int progress) {
        if (progress == NO_PROGRESS) {
            updateDisplayState();
        } else {
            if (showProgress) {
                if (progress < 100) {
                    getGifLoadingView().setVisibility(VISIBLE);
                    getGifLoadingView().updateProgress(progress / 100f, false);
                } else {
                    getGifLoadingView().setVisibility(INVISIBLE);
                }
            } else {
                getGifLoadingView().setVisibility(INVISIBLE);
            }
        }

        if (progressListener != null) {
            progressListener.onProgress(progress);
        }
    }

    /**
     * Reloads the full media URL with GIF decoding turned on. If a real image is already shown
     * rather than a color placeholder, the loading, paused and error images wrap the current state
     * so the thumbnail stays on screen. When fromLocal is true, the request may not use the
     * network.
     */
    private void loadImage(boolean fromLocal) {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null && !(drawable instanceof ColorDrawable)) {
            imageView.getOptions()
                    .setPauseDownloadImage(new CurrentStateImage(imageView.getOptions().getLoadingImage()))
                    .setErrorImage(new CurrentStateImage(imageView.getOptions().getErrorImage()))
                    .setLoadingImage(new CurrentStateImage(imageView.getOptions().getLoadingImage()));
        }

        imageView.getOptions()
                .setRequestLevel(fromLocal ? RequestLevel.LOCAL : RequestLevel.NET)
                .setDecodeGifImage(true);

        // Percent done, for example 512 of 2048 bytes gives 0.25 × 100 = 25.
        imageView.setDownloadProgressListener((total, current) -> this.setProgress((int) ((float) current / (float) total * 100)));

        // Only network loads show 0 right away; local-only loads stay silent until they finish.
        if (!fromLocal) {
            this.setProgress(0);
        }

        imageView.setDisplayListener(new DisplayListener() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onError(ErrorCause e) {
                HairBallVideoImage.this.setProgress(NO_PROGRESS);
            }

            @Override
            public void onCompleted(Drawable resource, ImageFrom source, ImageAttrs request) {
                HairBallVideoImage.this.setProgress(100);

                if (resource instanceof AnimatedDrawable) {
                    ((AnimatedDrawable) resource).setLoopCount(0);

                    if (playListener != null) {
                        playListener.onPlayStart();
                    }
                }
            }

            @Override
            public void onCanceled(CancelCause level) {
                // A local-only request that missed the cache is canceled with this cause. The view
                // then goes back to idle and rebinds without autoplay, which shows the static
                // thumbnail.
                if (level == CancelCause.REQUEST_LEVEL_IS_LOCAL) {
                    HairBallVideoImage.this.setProgress(NO_PROGRESS);
                    bindMedia(media, false, thumbUrl, loadMode);
                }
            }

        });
        imageView.displayUrl(media.getUrl());
    }

    private void hideTag() {
        if (tagView != null) {
            tagView.setVisibility(INVISIBLE);
        }
    }

    /**
     * A PublishMediaBean with no URL but a valid original file path plays that file directly at
     * 100%. Any other item is downloaded under this view as owner, so cancel(this) in bindMedia
     * and onDetachedFromWindow drops it.
     */
    private void loadVideo(boolean fromLocal) {
        if (media.getUrl() == null && media instanceof PublishMediaBean
                && !FileUtils.isInvalidFilePath(((PublishMediaBean) media).getOriginFilePath())) {
            videoView.setVisibility(VISIBLE);
            videoView.setVideoUri(Uri.fromFile(new File(((PublishMediaBean) media).getOriginFilePath())));

            setProgress(100);
            loading = false;
        } else {
            this.setProgress(0);

            loading = true;
            DownloadDispatcher.getInstance().download(media.getUrl(), this, fromLocal, new DownloadTask.DownloadListener() {
                @Override
                public void onProgress(String url, int progress) {
                    HairBallVideoImage.this.setProgress(progress);
                }

                @Override
                public void onSuccess(String url, LoadResult result) {
                    // Ignores a result unless the current media is still an MP4 with the same URL,
                    // so a late download for earlier media never replaces the current one.
                    if (media != null && media.isMP4() && TextUtils.equals(url, media.getUrl())) {
                        videoView.setVisibility(VISIBLE);
                        videoView.setVideoUri(Uri.fromFile(new File(result.getPath())));

                        setProgress(100);
                        loading = false;
                    }
                }

                @Override
                public void onError(String url, Throwable throwable) {
                    HairBallVideoImage.this.setProgress(NO_PROGRESS);
                    loading = false;
                }
            });
        }
    }

    /**
     * Tag types for setTagType: GONE hides the tag, and each of the others shows it with its own
     * label.
     */
    public static final int TAG_TYPE_GONE = 0;

    public static final int TAG_TYPE_GIF = 1;

    public static final int TAG_TYPE_VIDEO = 2;

    public static final int TAG_TYPE_LP = 3;

    /**
     * Sentinel passed to setProgress and progressListener when a load ends without a result, or to
     * restore the idle display.
     */
    private static final int NO_PROGRESS = -1;

    /**
     * True before the first initViews, or whenever a child view is missing.
     */
    private boolean needsInit() {
        return getChildCount() == 0 || videoView == null || imageView == null;
    }

    /**
     * Derives a placeholder color from the media URL and sets it as the loading image, the error
     * image and the current drawable at once, so the view is not blank before loading. Nothing
     * changes when the URL is null or 10 characters or shorter. applySkin calls this again to
     * recolor.
     */
    private void updateImageDrawable() {
        if (imageView == null) {
            return;
        }

        if (media == null) {
            return;
        }

        String link = media.getUrl();
        if (link != null && link.length() > 10) {
            int type = UiUtils.getPlaceholderColor(link);

            StateImage placeholder, errorPlaceholder;
            // FIT_CENTER uses placeholders sized to the media dimensions so their shape matches
            // the image. Other scale types fill with a plain color.
            if (imageView.getScaleType() == ImageView.ScaleType.FIT_CENTER) {
                placeholder = new PlaceholderDrawableProvider(type, media.getWidth(), media.getHeight(), -1);
                errorPlaceholder = loadMode != -1
                        ? new PlaceholderDrawableProvider(type, media.getWidth(), media.getHeight(), R.drawable.bg_image_loading_error)
                        : placeholder;
            } else {
                placeholder = new PlaceholderColor(type);
                errorPlaceholder = loadMode != -1
                        ? new PlaceholderDrawableProvider(type, R.drawable.bg_image_loading_error)
                        : placeholder;
            }

            imageView.getOptions()
                    .setLoadingImage(placeholder)
                    .setErrorImage(errorPlaceholder);

            imageView.setImageDrawable(placeholder.getDrawable(getContext(), imageView, imageView.getOptions()));
        }
    }

    /**
     * On first use, creates a 45dp indicator centered in the layout, listening for clicks, and
     * adds it on top.
     */
    @NonNull
    private GifProgressView getGifLoadingView() {
        if (loadingView == null) {
            loadingView = new GifProgressView(getContext());

            LayoutParams params = new LayoutParams((int) AppUtils.dpToPx(45), (int) AppUtils.dpToPx(45));
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            loadingView.setLayoutParams(params);
            loadingView.setOnClickListener(this);
            addView(loadingView);
        }

        return loadingView;
    }

    @Override
    public void applySkin() {
        updateImageDrawable();
    }

    public HairBallVideoImage setPlayListener(PlayListener listener) {
        this.playListener = listener;
        return this;
    }

    /**
     * The label is created and added the first time a visible type is requested. A type value not
     * handled here makes the tag visible but keeps its old text.
     */
    public void setTagType(int type) {
        if (type == TAG_TYPE_GONE) {
            if (tagView != null) {
                tagView.setVisibility(INVISIBLE);
            }
        } else {
            if (tagView == null) {
                tagView = new TextView(getContext());
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.setMargins(0, 0, (int) AppUtils.dpToPx(5), (int) AppUtils.dpToPx(5));
                tagView.setLayoutParams(params);
                tagView.setPadding((int) AppUtils.dpToPx(4), (int) AppUtils.dpToPx(2), (int) AppUtils.dpToPx(4), (int) AppUtils.dpToPx(2));
                tagView.setBackgroundResource(R.drawable.shape_corner_gif);
                tagView.setTextColor(SkinManager.getInstance().getColor(R.color.white));
                tagView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_8));
                tagView.setAllCaps(false);
                tagView.setGravity(Gravity.CENTER);
                addView(tagView);
            }

            tagView.setVisibility(VISIBLE);

            switch (type) {
                case TAG_TYPE_GIF:
                    tagView.setText("GIF");
                    break;
                case TAG_TYPE_LP:
                    tagView.setText("长图");
                    break;
                case TAG_TYPE_VIDEO:
                    tagView.setText("video");
                    break;
            }
        }
    }

    /**
     * MP4 seeks the video. GIF seeks the unwrapped drawable only if it is animated, with pos cast
     * to int. Other media are ignored.
     */
    public void seekTo(long pos) {
        if (media == null || videoView == null || imageView == null) {
            return;
        }

        if (media.isMP4()) {
            videoView.seekTo(pos);
        } else if (media.isGif()) {
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                drawable = DiskUtils.unwrapDrawable(drawable);
                if (drawable != null && drawable instanceof AnimatedDrawable) {
                    ((AnimatedDrawable) drawable).seekTo((int) pos);
                }
            }
        }
    }

    /**
     * 设置缩放模式
     *
     * @param imageScaleType image scale type属于{@link ImageView.ScaleType}
     * @param videoScaleType video scale type属于{@link ImageScaleType}
     */
    public void setScale(ImageView.ScaleType imageScaleType, ImageScaleType videoScaleType) {
        // Builds the children first, so this can be called before any media is set.
        if (needsInit()) {
            initViews();
        }

        videoView.setScalableType(videoScaleType);
        imageView.setScaleType(imageScaleType);
    }

    /**
     * Must run before bindMedia, because updateDisplayState builds the views used below. The video
     * is cleared unless the same MP4 is being set again, so rebinding identical media keeps
     * playback. Resetting the options and clearing listeners stops callbacks from the earlier
     * load.
     */
    public void setMedia(@NonNull MediaBean media, int mode) {
        boolean mediaChanged = !media.equals(this.media);

        this.media = media;
        this.loadMode = mode;

        sizeCalculator = new ImageSizeCalculate(media.getWidth(), media.getHeight(), mode == -1 ? 0 : mode);

        updateDisplayState();

        if (!media.isMP4() || mediaChanged) {
            videoView.setVideoUri(null);
            videoView.setVisibility(View.INVISIBLE);
        }

        imageView.setOptionsByName(ImageStyle.RECT);
        imageView.setDownloadProgressListener(null);
        imageView.setDisplayListener(null);

        updateImageDrawable();

        loading = false;
    }

    /**
     * 显示多媒体
     *
     * @param media    多媒体文件
     * @param autoPlay 是否自动播放
     */
    public void displayMedia(@NonNull MediaBean media, boolean autoPlay) {
        // Passes an empty thumbnail URL, so bindMedia builds one itself, and mode -1.
        displayMediaWithThumb(media, autoPlay, "", -1);
    }

    public void displayMediaWithThumb(@NonNull MediaBean media, boolean autoPlay, String thumbUrl, int mode) {
        setMedia(media, mode);
        bindMedia(media, autoPlay, thumbUrl, mode);
    }

    public void setLoadingEnabled(boolean enabled) {
        this.loadingEnabled = enabled;
        // Refreshes the indicator and tag at once, so the change shows without a rebind.
        updateDisplayState();
    }

    public HairBallVideoImage setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        return this;
    }

    public MediaBean getMediaBean() {
        return media;
    }

    /**
     * Returns 0 when nothing is bound, before an MP4 has rendered, or when a GIF's drawable is not
     * yet animated.
     */
    public long getPlayPosition() {
        if (media == null || videoView == null || imageView == null) {
            return 0;
        }

        if (media.isMP4()) {
            return videoView.isRendered() ? videoView.getCurrentPosition() : 0;
        } else if (media.isGif()) {
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                drawable = DiskUtils.unwrapDrawable(drawable);
                if (drawable != null && drawable instanceof AnimatedDrawable) {
                    return ((AnimatedDrawable) drawable).getCurrentPosition();
                }
            }
        }

        return 0;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Rebinds with autoplay only if the view was detached after its last bind while a video
        // download was running, because the detach canceled that download.
        if (!boundSinceDetach && loading && media != null) {
            bindMedia(media, true, thumbUrl, loadMode);
        }
    }

    @Override
    public void onClick(View v) {
        if (media == null) {
            return;
        }

        // Only taps on the loading indicator act here. Clicks are briefly disabled so a double tap
        // does not start two loads, and both paths go to the network.
        if (v == loadingView) {
            if (manualPlayListener != null) {
                manualPlayListener.onManualPlay();
            }

            UiUtils.disableClickTemporarily(v);

            if (media.isMP4()) {
                loadVideo(false);
            } else {
                loadImage(false);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels first and clears boundSinceDetach, so onAttachedToWindow knows whether a rebind
        // is needed.
        DownloadDispatcher.getInstance().cancel(this);
        boundSinceDetach = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setClickManuallyPlayListener(ManualPlayListener manualPlayListener) {
        this.manualPlayListener = manualPlayListener;
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        super.setOnClickListener(l);
    }

    public void setOnlyPlayGifOnLocal(boolean onlyPlayGifOnLocal) {
        this.onlyPlayGifOnLocal = onlyPlayGifOnLocal;
    }

    /**
     * 设置进度监听
     *
     * @param progressListener 进度回调监听
     */
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

}
