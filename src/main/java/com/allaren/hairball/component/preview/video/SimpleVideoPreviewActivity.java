/*
 * Full-screen player for a single video, with an optional zoom transition from the view that
 * opened it. start packs a PreviewInfo, a BaseImageInfo and a crop rect into the intent.
 * isCreateAllowed reads them and resolves the video URL, and initView builds the thumbnail and the
 * player. When image info is present, the entry zoom waits for two things, the first visible frame
 * and the thumbnail load, and whichever comes second calls playEnterAnimation. Back plays the zoom
 * in reverse toward the source rect before finishing. onStop and onStart pause and resume the
 * shared player.
 */
package com.allaren.hairball.component.preview.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.c.a.b_2;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.preview.model.BaseImageInfo;
import com.allaren.hairball.component.preview.model.PreviewInfo;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.NoOpLogger;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.layout.ZoomAnimRelativeLayout;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.hairball.widget.video.HairballControlVideo;
import com.allaren.image.display.DefaultImageDisplayer;
import com.allaren.image.drawable.ImageAttrs;
import com.allaren.image.request.CancelCause;
import com.allaren.image.request.DisplayListener;
import com.allaren.image.request.ErrorCause;
import com.allaren.image.request.ImageFrom;
import com.allaren.image.state.PlaceholderColor;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;

public class SimpleVideoPreviewActivity extends BaseActivity implements View.OnTouchListener
{

    private HairballControlVideo videoPlayer;
    /**
     * Resolved in isCreateAllowed. If it is still empty, the activity is not created.
     */
    private String videoUrl = "";

    private View rootView;
    private ZoomAnimRelativeLayout zoomLayout;
    private AdoreImageView thumbView;
    /**
     * Crop bounds handed to zoomLayout.setCropRect before the first jump to the source rect.
     */
    private RectF imageLimit;
    /**
     * Null means no zoom transition. The player is shown at once, and back uses the plain back
     * behavior.
     */
    private BaseImageInfo imageInfo;
    private PreviewInfo previewInfo;

    /**
     * Makes the first a(String) callback call videoPlayer.F() once, if the player state is 2 at
     * that time.
     */
    private boolean played;

    /**
     * Set by onStop only when the player was playing, and consumed and cleared by the next
     * onStart.
     */
    private boolean resumeOnStart;

    /**
     * The thumbnail fills the parent and starts dimmed by the 0x55000000 filter, which
     * applyFadeProgress lifts as the zoom proceeds. Transparent loading and error placeholders
     * keep anything from showing before the real image arrives.
     */
    private void initImageView()
    {
        thumbView = new AdoreImageView(this);
        thumbView.setId(R.id.aiv_print_screen);
        thumbView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        thumbView.setColorFilter(0x55000000);

        thumbView.setOptionsByName(ImageStyle.RECT);
        PlaceholderColor placeholderColor = new PlaceholderColor(Color.TRANSPARENT);
        thumbView.getOptions().setLoadingImage(placeholderColor).setErrorImage(placeholderColor).setDecodeGifImage(false).setLowQualityImage(false).setDisplayer(new DefaultImageDisplayer());

        loadThumb();
    }

    /**
     * Picks the image address: the explicit thumb first, then the cover for MP4 or GIF media,
     * otherwise the media URL itself.
     */
    private void loadThumb()
    {
        String url = previewInfo.getThumb();
        if (TextUtils.isEmpty(url))
        {
            MediaBean media = previewInfo.getMediaBean();
            if (media.isMP4() || media.isGif())
            {
                url = media.getCover();
            }
            else
            {
                url = media.getUrl();
            }
        }

        if (url != null)
        {
            // Every outcome, including cancel and error, calls onThumbLoaded, so the entry zoom
            // never waits forever on the thumb.
            thumbView.setDisplayListener(new DisplayListener()
            {
                @Override
                public void onCanceled(CancelCause cause)
                {
                    onThumbLoaded();
                }

                @Override
                public void onCompleted(Drawable drawable, ImageFrom from, ImageAttrs attrs)
                {
                    onThumbLoaded();
                }

                @Override
                public void onStarted()
                {
                }

                @Override
                public void onError(ErrorCause cause)
                {
                    onThumbLoaded();
                }
            });
            thumbView.displayImage(url);
        }
        else
        {
            // With no address at all, the thumb counts as loaded at once, so the entry zoom is not
            // blocked.
            onThumbLoaded();
        }

    }

    /**
     * The fraction is clamped to 0..1, so 1.3 becomes 1. The thumbnail dim gets 1 - fraction and
     * the black background gets fraction. At 0 the thumbnail is fully dimmed over a clear
     * background; at 1 there is no dim over solid black.
     */
    private void applyFadeProgress(float fraction)
    {
        fraction = Math.max(0, Math.min(fraction, 1));
        thumbView.setColorFilter(UiUtils.applyAlpha(0x55000000, 1 - fraction));
        rootView.setBackgroundColor(UiUtils.applyAlpha(Color.BLACK, fraction));
    }

    /**
     * A null caller returns without starting anything. With no image info the caller plays a
     * fade-right animation; otherwise its window transition is cleared, because this screen's zoom
     * supplies the motion.
     */
    public static void start(@Nullable com.allaren.base.ui.BaseActivity from, PreviewInfo previewInfo, BaseImageInfo imageInfo, RectF imageLimit)
    {
        if (from == null)
        {
            return;
        }

        Intent intent = new Intent(from, SimpleVideoPreviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("key_preview_info", previewInfo);
        intent.putExtra("key_image_info", imageInfo);
        intent.putExtra("key_image_limit", imageLimit);
        from.startActivity(intent);

        if (imageInfo == null)
        {
            from.animateFadeRightIn();
        }
        else
        {
            from.clearTransition();
        }
    }

    /**
     * The first call sets destroyed and starts the exit. Later calls finish only when no zoom is
     * running, so repeated presses cannot cut the exit animation short. Plain back is used when
     * there is no image info, or when neither the media bean nor the image info has a positive
     * size.
     */
    private void onBack()
    {
        if (destroyed)
        {
            if (!zoomLayout.isAnimating())
            {
                finish();

                clearTransition();
            }

            return;
        }

        destroyed = true;
        if (imageInfo == null)
        {
            super.onBackPressed();
            clearTransition();
            return;
        }

        MediaBean mediaBean = previewInfo.getMediaBean();
        if (mediaBean.getWidth() <= 0 || mediaBean.getHeight() <= 0)
        {
            if (imageInfo.getWidth() <= 0 || imageInfo.getHeight() <= 0)
            {
                super.onBackPressed();
                clearTransition();
                return;
            }
            else
            {
                // Writes the source view's size into the media bean itself, so that the aspect
                // ratio below has no zero denominator.
                mediaBean.setWidth(imageInfo.getWidth());
                mediaBean.setHeight(imageInfo.getHeight());
            }
        }

        zoomLayout
                .setScale((float) mediaBean.getWidth() / mediaBean.getHeight())
                .setScaleEnabled((float) mediaBean.getWidth() / mediaBean.getHeight() < (float) UiUtils.getScreenWidth() / UiUtils.getScreenHeight())
                .setShadowEnabled(false)
                .setAlignTop(imageInfo.getScaleType() == ImageView.ScaleType.FIT_START)
                .setCircleClip(imageInfo.isCircleClip())
                .setUpdateListener(animation -> applyFadeProgress((float) animation.getAnimatedValue()));
        zoomLayout.setAnimatorListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animator)
            {
                super.onAnimationEnd(animator);

                finish();

                clearTransition();
            }

            @Override
            public void onAnimationStart(Animator animator)
            {
                super.onAnimationStart(animator);

                // When the exit zoom starts, the player controls are hidden.
                b_2.a().i();
                videoPlayer.getPlayControlView().setVisibility(View.INVISIBLE);
            }
        });

        // The layout snaps to full screen with zero duration, then zoomBetween runs 300 ms between
        // the source rect and full screen. The end listener finishes the activity.
        RectF to = new RectF(0, 0, UiUtils.getScreenWidth(), UiUtils.getScreenHeight());
        zoomLayout.zoomTo(to, 0);
        RectF from = imageInfo.getRect();
        zoomLayout.zoomBetween(from, to, 300, true);
    }

    /**
     * Gates for the entry zoom. They are read together with firstVisibleDone and destroyed in
     * notifyFirstVisible and onThumbLoaded.
     */
    boolean thumbLoaded = false;
    boolean animated = false;

    /**
     * Uses the same zoom settings as the exit. The target is full width and the screen height
     * minus the navigation bar. The layout, hidden by initView, becomes visible when the animation
     * starts, and the player is shown when it ends.
     */
    private void playEnterAnimation()
    {
        MediaBean mediaBean = previewInfo.getMediaBean();
        zoomLayout
                .setScale((float) mediaBean.getWidth() / mediaBean.getHeight())
                .setScaleEnabled((float) mediaBean.getWidth() / mediaBean.getHeight() < (float) UiUtils.getScreenWidth() / UiUtils.getScreenHeight())
                .setAlignTop(imageInfo.getScaleType() == ImageView.ScaleType.FIT_START)
                .setShadowEnabled(false)
                .setCircleClip(imageInfo.isCircleClip())
                .setUpdateListener(animation -> applyFadeProgress((float) animation.getAnimatedValue()));

        zoomLayout.setAnimatorListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animator)
            {
                super.onAnimationEnd(animator);
                showVideoPlayer();
            }

            @Override
            public void onAnimationStart(Animator animator)
            {
                super.onAnimationStart(animator);
                zoomLayout.setVisibility(View.VISIBLE);
            }
        });

        zoomLayout.zoomTo(new RectF(0, 0, UiUtils.getScreenWidth(), UiUtils.getScreenHeight() - StatusBarUtils.getNavigationBarHeight(this)), 400);
    }

    /**
     * Also serves as the direct path when there is no zoom. It clicks btn_start unless the player
     * state is already 2, and leaves the background solid black, as at the end of the fade.
     */
    private void showVideoPlayer()
    {
        zoomLayout.setVisibility(View.VISIBLE);
        videoPlayer.getPlayControlView().setVisibility(View.VISIBLE);
        // 2: playing
        if (videoPlayer.getCurrentState() != 2)
        {
            findViewById(R.id.btn_start).performClick();
        }
        rootView.setBackgroundColor(Color.BLACK);
    }

    private void initVideoPlayer()
    {
        //初始化不打开外部的旋转
        videoPlayer.resetPosition();
        // thumbView must already exist, so initView calls initImageView before this method.
        videoPlayer.setThumbImageView(thumbView);
        videoPlayer.setRotateViewAuto(false);
        videoPlayer.setLockLand(false);
        videoPlayer.setShowFullAnimation(false);
        videoPlayer.setNeedLockFull(true);
        videoPlayer.c(false);
        videoPlayer.e(false);
        videoPlayer.setThumbPlay(false);
        videoPlayer.a(this, false);

        // The fullscreen button's listener is replaced so that it calls a(this, false, true) on
        // the player.
        videoPlayer.getFullscreenButton()
                .setOnClickListener(v -> videoPlayer.a(SimpleVideoPreviewActivity.this, false, true));

        videoPlayer.setStandardVideoAllCallBack(new NoOpLogger()
        {
            @Override
            public void a(String url)
            {
                if (!played && videoPlayer.getCurrentState() == 2)
                {
                    videoPlayer.F();
                }
                played = true;
            }

            // This callback routes to onBackPressed, which closes the screen through the same exit
            // path as the back key.
            @Override
            public void a(String url, Object... objects)
            {
                super.a(url, objects);
                SimpleVideoPreviewActivity.this.onBackPressed();
            }
        });
        videoPlayer.a(videoUrl, false, "");
        videoPlayer.setAlpha(1f);
    }

    @Override
    protected void initView(Bundle savedInstanceState)
    {

        videoPlayer = findViewCached(R.id.video_view);
        rootView = findViewCached(R.id.root_view);
        zoomLayout = findViewCached(R.id.layout_zoom);

        initImageView();
        initVideoPlayer();

        // With image info, the layout jumps instantly to the source rect inside the crop bounds
        // and stays invisible until playEnterAnimation starts.
        if (imageInfo != null)
        {
            zoomLayout.setCropRect(imageLimit).zoomTo(imageInfo.getRect(), 0);
            zoomLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        StatusBarUtils.setTransparentStatusBar(this);
    }

    /**
     * Runs before the view is set up and fills previewInfo, imageInfo and imageLimit from the
     * intent. previewInfo is dereferenced right away. A PublishMediaBean plays its cache file
     * path. Other media need a non-empty URL, or a toast is shown and creation is refused. An
     * empty cache path also refuses creation, but without a toast.
     */
    @Override
    protected boolean isCreateAllowed()
    {
        Intent intent = getIntent();
        previewInfo = intent.getParcelableExtra("key_preview_info");
        imageInfo = intent.getParcelableExtra("key_image_info");
        imageLimit = intent.getParcelableExtra("key_image_limit");

        MediaBean mediaBean = previewInfo.getMediaBean();
        if (mediaBean instanceof PublishMediaBean)
        {
            videoUrl = ((PublishMediaBean) mediaBean).getCacheFilePath();
        }
        else
        {
            if (TextUtils.isEmpty(mediaBean.getUrl()))
            {
                ToastUtils.showToast(R.string.toast_video_url_empty);
                return false;
            }
            videoUrl = mediaBean.getUrl();
        }

        return !TextUtils.isEmpty(videoUrl);
    }

    /**
     * On KitKat or later this makes the status bar transparent and adjusts layout_top for it. It
     * always reports that no title bar is used.
     */
    @Override
    protected boolean isTitleBarEnabled()
    {
        if (UiUtils.isKitKatOrLater(this))
        {

            StatusBarUtils.setTransparentStatusBar(this);

            StatusBarUtils.adjustViewForStatusBar(this, findViewCached(R.id.layout_top));
        }
        return false;
    }


    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_empty_video_preview;
    }

    /**
     * Without image info the player appears at once. With it, the entry zoom starts here only if
     * the thumbnail has already finished; otherwise onThumbLoaded starts it.
     */
    @Override
    protected void notifyFirstVisible()
    {
        super.notifyFirstVisible();

        if (imageInfo == null)
        {
            showVideoPlayer();
        }
        else
        {
            if (thumbLoaded && !animated)
            {
                playEnterAnimation();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        onBack();
    }

    /**
     * Called on every outcome of the thumbnail load. It starts the entry zoom only if the first
     * visible frame has already happened and no exit has begun. thumbLoaded is set afterwards, so
     * a later notifyFirstVisible can start the zoom itself.
     */
    protected void onThumbLoaded()
    {
        if (firstVisibleDone
                && !animated && !destroyed && imageInfo != null)
        {
            playEnterAnimation();

        }

        thumbLoaded = true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Resumes only if onStop stopped a playing player. Exceptions are printed rather than
        // thrown, and the flag is cleared either way.
        if (resumeOnStart)
        {
            try
            {
                b_2.k();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        resumeOnStart = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The player returned by b_2.a().l() may be null, in which case nothing happens.
        AbstractMediaPlayer player = b_2.a().l();
        if (player != null)
        {
            if (player.isPlaying())
            {
                try
                {
                    b_2.j();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                resumeOnStart = true;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // ACTION_UP on any view that uses this listener starts the exit. Every other action goes
        // to the activity's own onTouchEvent.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_UP:
                onBackPressed();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
