/*
 * Shows one image or GIF page of the preview pager. initPreview builds the full-image URL and
 * configures the AdoreImageView and its listeners. It then either shows a cached thumbnail first
 * or loads the full image right away. The loaded flag links these steps: it stays false while only
 * the thumbnail is pending, and the first display result makes loadImage set it and start the
 * full-image load. Later results hide the loading layout and, on success for zoomable images,
 * remove the view's own click handlers. Visibility changes pause large-image loading, update GIF
 * play state, and reset zoom on hide.
 */
package com.allaren.hairball.component.preview.image;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.allaren.hairball.R;
import com.allaren.hairball.component.imageloader.ImageSizeCalculate;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.imageloader.ImageUrlBuilder;
import com.allaren.hairball.component.imageloader.drawable.PlaceholderDrawableProvider;
import com.allaren.hairball.component.preview.model.PreviewInfo;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.FileUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.progress.GifProgressView;
import com.allaren.hairball.widget.progress.MoonProgressBar;
import com.allaren.image.ImageLoader;
import com.allaren.image.cache.DiskCache;
import com.allaren.image.display.DefaultImageDisplayer;
import com.allaren.image.drawable.AnimatedDrawable;
import com.allaren.image.drawable.ImageAttrs;
import com.allaren.image.feature.zoom.ImageZoomer;
import com.allaren.image.request.CancelCause;
import com.allaren.image.request.DisplayListener;
import com.allaren.image.request.ImageRequest;
import com.allaren.image.request.ErrorCause;
import com.allaren.image.request.ImageFrom;
import com.allaren.image.request.Priority;
import com.allaren.image.request.RedisplayListener;
import com.allaren.image.state.CurrentStateImage;
import com.allaren.image.state.PlaceholderColor;
import com.allaren.image.util.DiskUtils;
import com.allaren.widget.layout.PullToFlingLayout;

/**
 * 图片预览碎片
 */
public class ImagePreviewFragment extends BasePreviewFragment implements View.OnClickListener
{

    private PullToFlingLayout flingLayout;
    private AdoreImageView imageView;
    private GifProgressView loadingView;
    private MoonProgressBar progressBar;

    /**
     * A placeholder sized to the media. It becomes the loading image when the full image is
     * requested.
     */
    private PlaceholderDrawableProvider loadingPlaceholder;

    private String imageUrl;
    /**
     * True once the full-image load has started, or when the cached thumbnail URL is a prefix of
     * the full URL.
     */
    private boolean loaded;

    /**
     * Uses the argument keys that BasePreviewFragment.onCreate reads; listener is set straight on
     * the field.
     */
    public static ImagePreviewFragment newInstance(PreviewInfo previewInfo, int position, BasePreviewActivity.SwipeListener listener)
    {
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        Bundle args = new Bundle();

        args.putParcelable("data", previewInfo);
        args.putInt("position", position);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Unwraps the drawable. If it is animated, rewinds it to frame 0 and sets its play state. When
     * play is true, a saved start position above zero is applied once and then cleared. For
     * example, a stored 1200 seeks to 1200 and leaves 0 behind.
     */
    private void applyDrawable(Drawable drawable, boolean autoPlay, boolean play)
    {
        if (drawable != null)
        {
            drawable = DiskUtils.unwrapDrawable(drawable);
            if (drawable != null && drawable instanceof AnimatedDrawable)
            {
                ((AnimatedDrawable) drawable).setFrameIndex(0);
                ((AnimatedDrawable) drawable).updatePlayState(autoPlay, play);

                if (play)
                {
                    //从记录的位置开始播放
                    long prePos = previewInfo.getStartPlayPosition();
                    if (prePos > 0)
                    {
                        previewInfo.setStartPlayPosition(0);
                        ((AnimatedDrawable) drawable).seekTo((int) prePos);
                    }
                }
            }
        }
    }

    private void setLoadPriority(ImageRequest request)
    {
        // Only the user-visible page raises its request to IMMEDIATE; other requests keep their
        // priority.
        if (!getUserVisibleHint() || request == null)
        {
            return;
        }

        request.setPriority(Priority.IMMEDIATE);
    }

    private void loadImage(boolean success)
    {
        // Display callbacks can arrive after the fragment is destroyed, and then they are ignored.
        if (isDestroyedFlag())
        {
            return;
        }

        if (listener != null)
        {
            // The host is told the page settled on every display result, not just the first one.
            listener.onSwipeSettled(position);
        }

        if (!loaded)
        {

            // First result, from the thumbnail or the first try, switches to the full image. On
            // success the displayer and the loading and error images are replaced before the
            // full-image request starts.
            loaded = true;
            if (success)
            {
                imageView.getOptions().setDisplayer(new DefaultImageDisplayer())
                        .setErrorImage(new CurrentStateImage(imageView.getOptions().getErrorImage()))
                        .setLoadingImage(new CurrentStateImage(loadingPlaceholder));
            }

            setLoadPriority(imageView.displayImage(imageUrl));

        } else  //loaded
        {
            // Second result means the full image finished, so the loading layout is hidden whether
            // or not it succeeded.
            findView(R.id.loading_layout).setVisibility(View.GONE);

            if (success)  //显示成功了
            {
                if (imageView.isSupportZoom())
                {
                    // A zoomable view gets taps and long presses through the zoomer listeners set
                    // in initPreview, so the direct listeners are removed.
                    imageView.setOnClickListener(null);
                    imageView.setOnLongClickListener(null);
                }
            }
        }
    }

    private boolean onLongPress(View view)
    {
        FragmentActivity activity = getActivity();
        // Long presses are consumed only if the host activity implements OnLongClickListener and
        // returns true.
        if (activity != null && activity instanceof View.OnLongClickListener)
        {
            return ((View.OnLongClickListener) activity).onLongClick(view);
        }
        return false;
    }

    @NonNull
    private GifProgressView ensureLoadingView()
    {
        // Creates the 45dp retry view on first use, centred in the page; tapping it redisplays the
        // image through onClick.
        if (loadingView == null)
        {
            loadingView = new GifProgressView(getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) AppUtils.dpToPx(45f), (int) AppUtils.dpToPx(45f));
            lp.gravity = Gravity.CENTER;
            loadingView.setLayoutParams(lp);
            loadingView.setOnClickListener(this);
            flingLayout.addView(loadingView);
        }
        return loadingView;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        flingLayout = (PullToFlingLayout) inflater.inflate(R.layout.fragment_preview, container, false);
        imageView = new AdoreImageView(getContext());
        imageView.setId(R.id.image_view);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Index 0 puts the image below the views inflated from the layout.
        flingLayout.addView(imageView, 0, lp);

        flingLayout.setOnPullListener((deltaX, deltaY) ->
        {
            if (listener != null)
            {
                // Progress is the vertical pull as a fraction of page height. For example, 300px
                // on a 1200px page gives 0.25 and reports 0.75, while a pull of 1200px or more
                // dismisses the page.
                float progress = (float) Math.abs(deltaY) / previewView.getHeight();
                if ((int) progress >= 1)
                {
                    listener.onSwipeDismissed(position);
                } else
                {
                    listener.onSwipeProgress(1 - progress, position);
                }
            }
        });

        progressBar = flingLayout.findViewById(R.id.progress_loading);

        return flingLayout;
    }

    @Override
    protected void initPreview(View rootView)
    {
        MediaBean mediaBean = previewInfo.getMediaBean();

        // GIFs request the raw file; other images request a URL sized to the media.
        imageUrl = new ImageUrlBuilder(mediaBean.getUrl())
                .setRawUrl(mediaBean.isGif())  //根据需要提供原图
                .setRequestSize(mediaBean.getWidth(), mediaBean.getHeight())
                .setSkipThumbnail(true)  //跳过缩略图
                .toUrl();
        String thumb = previewInfo.getThumb();

        int placeholder = UiUtils.getPlaceholderColor(imageUrl);

        //保证这些操作在load之前


        loaded = false;
        imageView.setOptionsByName(ImageStyle.RECT);
        loadingPlaceholder = new PlaceholderDrawableProvider(placeholder, mediaBean.getWidth(), mediaBean.getHeight(), -1);
        // Starts with a transparent loading image, and the sized placeholder is used only for the
        // full-image load. Errors show the placeholder with an error drawable.
        imageView.getOptions().setDecodeGifImage(true)
                .setMaxSize(UiUtils.getScreenWidth(), UiUtils.getScreenHeight())
                .setLoadingImage(new PlaceholderColor(Color.TRANSPARENT))
                .setErrorImage(new PlaceholderDrawableProvider(placeholder, mediaBean.getWidth(), mediaBean.getHeight(), R.drawable.bg_image_loading_error));
        imageView.setOnClickListener(this::onClick);
        imageView.setOnLongClickListener(this::onLongPress);

        imageView.getOptions().setCorrectImageOrientation(true);


        // Zoom is on for every still image and for GIFs that ImageSizeCalculate, with factor 2,
        // counts as long. Large-image support is turned on only for still images.
        if (!previewInfo.getMediaBean().isGif() || new ImageSizeCalculate(
                previewInfo.getMediaBean().getWidth(),
                previewInfo.getMediaBean().getHeight(),
                2)
                .isLongImage()
                )
        {
            imageView.setSupportZoom(true);

            if (!previewInfo.getMediaBean().isGif())
            {
                imageView.setSupportLargeImage(true);
            }
            //缩放属性
            imageView.getImageZoomer().setReadMode(true);
            imageView.getImageZoomer().setRestrictBounds(true);
            imageView.getImageZoomer().setOnViewTapListener((target, x, y) -> onClick(target));
            // Taps and long presses on the zoomer reach the same handlers as the view listeners.
            imageView.getImageZoomer().setOnViewLongPressListener((target, x, y) -> onLongPress(target));

        }

        imageView.setDownloadProgressListener((total, progress) ->
        {
            // Progress is shown only once loaded is set, so a thumbnail load does not move the
            // bar.
            if (loaded)
            {
                progressBar.updateProgress((float) progress / total, false);
            }
        });

        imageView.setDisplayListener(new DisplayListener()
        {
            @Override
            public void onCompleted(Drawable drawable, ImageFrom source, ImageAttrs attrs)
            {
                // loadImage runs first, so when the thumbnail completes, the full-image load
                // starts before the thumbnail's animation is set up. play is always true here and
                // autoplay follows visibility.
                loadImage(true);
                applyDrawable(drawable, isPageVisible(), true);
            }

            @Override
            public void onCanceled(CancelCause cause)
            {

            }

            @Override
            public void onError(ErrorCause cause)
            {
                // After this call loaded is true unless the fragment was destroyed, so a failed
                // GIF shows the retry view.
                loadImage(false);

                if (loaded && previewInfo.getMediaBean().isGif())
                {
                    ensureLoadingView().setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStarted()
            {
                // A new attempt, such as a retry, hides the retry view again.
                if (loaded && previewInfo.getMediaBean().isGif())
                {
                    ensureLoadingView().setVisibility(View.INVISIBLE);
                }
            }

        });

        boolean loadOriginal = false;
        if (!TextUtils.isEmpty(thumb))  //期望有缩略图
        {
            DiskCache.Entry thumbEntry = ImageLoader.with(getContext()).getConfiguration().getDiskCache().get(thumb);
            // A cached, non-empty thumbnail is displayed first. If the full URL starts with the
            // thumbnail URL, loaded is set so the thumbnail's result counts as the final one.
            if (thumbEntry != null && !FileUtils.isEmptyFile(thumbEntry.getFile()))  //存在，直接加载
            {
                if (imageUrl != null && imageUrl.startsWith(thumb))  //地址相同
                {
                    loaded = true;
                }

                setLoadPriority(imageView.displayImage(thumb));  //即时加载
            } else
            {
                loadOriginal = true;
            }
        } else
        {
            loadOriginal = true;
        }

        // With no usable thumbnail the full image loads at once. loaded is set first, so its
        // result takes the final branch of loadImage. The placeholder loading image is set only
        // when a listener exists.
        if (loadOriginal && !loaded)
        {
            if (listener != null)
            {
                listener.onSwipeSettled(position);
                imageView.getOptions().setLoadingImage(loadingPlaceholder);
            }

            loaded = true;
            setLoadPriority(imageView.displayImage(imageUrl));  //即时加载
        }
    }


    @Override
    protected void onVisibilityChanged(boolean visible)
    {
        super.onVisibilityChanged(visible);

        if (imageView != null)
        {
            if (imageView.isSupportLargeImage())
            {
                // This reads isPageVisible rather than the visible argument, so large-image
                // loading pauses whenever the page is not both resumed and user-visible.
                imageView.getLargeImageViewer().setPause(!isPageVisible()); //设置停止加载
            }

            // play is false, so this only rewinds and updates autoplay, and any saved start
            // position is left alone.
            applyDrawable(imageView.getDrawable(), isPageVisible(), false);  //确保一次显示，这里不需要播放
        }
    }

    @Override
    public void onInvisible()
    {
        super.onInvisible();

        // Zoom is reset only once a full-image load has started.
        if (loaded)
        {
            ImageZoomer imageZoomer = imageView.getImageZoomer();
            if (imageZoomer != null)
            {
                imageZoomer.reset();
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == loadingView)
        {
            // A tap on the retry view redisplays the image; every other tap goes to the host
            // activity.
            imageView.redisplay((RedisplayListener) null);
        } else
        {
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof View.OnClickListener)
            {
                ((View.OnClickListener) activity).onClick(view);
            }
        }
    }
}
