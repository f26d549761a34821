/*
 * Shows one video full screen and can zoom it in from, and back out to, its tile in a list, take
 * over the player of a floating small window, or hand playback over to one. isCreateAllowed reads
 * the preview, the list item and the launch flags from the intent. initView builds the thumbnail
 * and the zoom listener, then the player, in that order, because hasFullBounds asks the listener
 * whether an existing player should be reused. notifyFirstVisible either runs the zoom-in from
 * sourceInfo or calls showPlayer straight away. updateVideoSize keeps the pivots and small-window
 * bounds that other classes read through the getters, and onBack runs the matching zoom-out before
 * finishing.
 */
package com.allaren.hairball.component.preview.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.c.a.b_2;
import com.c.a.c.OrientationUtils;
import com.c.a.d.a.a_2;
import com.allaren.base.AppTaskManager;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.business.favorite.ui.SelectFavoritesActivity;
import com.allaren.hairball.business.login.ui.LoginActivity;
import com.allaren.hairball.component.collect.FavoritesCollectionHelper;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.preview.ImagePreview;
import com.allaren.hairball.component.preview.ViewProvider;
import com.allaren.hairball.component.preview.VideoPreview;
import com.allaren.hairball.component.preview.model.ImageViewInfo;
import com.allaren.hairball.component.preview.model.PreviewInfo;
import com.allaren.hairball.component.share.ShareDialogHelper;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.ListTopMediaBean;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.event.ListTopChangeEvent;
import com.allaren.hairball.share.ShareClient;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.NoOpLogger;
import com.allaren.hairball.utils.helper.NoOpShareListener;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.hairball.widget.dialog.old.DialogFactory;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.layout.VideoBgLayout;
import com.allaren.hairball.widget.layout.ZoomAnimRelativeLayout;
import com.allaren.hairball.widget.video.HairballControlVideo;
import com.allaren.image.display.DefaultImageDisplayer;
import com.allaren.image.state.PlaceholderColor;
import com.allaren.widget.layout.PullToFlingLayout;

import java.util.List;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;

/**
 * 视频预览页
 */

public class VideoPreviewActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Read from the "key_info" extra; isCreateAllowed rejects the launch when it is null, so the
     * rest of the class uses it without checks.
     */
    protected PreviewInfo previewInfo;

    protected VideoBgLayout bgLayout;
    protected HairballControlVideo videoView;
    protected AdoreImageView thumbImage;

    private ZoomAnimRelativeLayout zoomLayout;
    private PullToFlingLayout flingLayout;

    private ImageView favoriteIcon;
    private View titleBar;
    private SmallVideoWindow smallWindow;

    /**
     * Mirrors the isLock value the player reports through the callback a(url, isLock).
     */
    private boolean fullscreen;
    /**
     * Set in onStop when playback is paused there, and consumed and cleared in the next onStart.
     */
    private boolean resumeOnStart;
    /**
     * True when launch ran while the app was not in the foreground; player setup then waits until
     * notifyFirstVisible.
     */
    private boolean fromBackground;

    private OrientationUtils orientationUtils;
    /**
     * Must be created before anything calls hasFullBounds, because hasFullBounds delegates to it.
     */
    VideoZoomTouchListener zoomTouchListener;

    /**
     * Non-null only when a delegate view was found and the media has a positive size. It makes
     * notifyFirstVisible choose animateFromSource over showPlayer.
     */
    private ImageViewInfo sourceInfo;
    /**
     * Rect of a small window that was showing this same preview at launch; null otherwise, or
     * after clearLocation.
     */
    private Rect location;
    /**
     * Null until updateVideoSize first runs. It is the rect a new SmallVideoWindow is moved to.
     */
    private Rect smallWindowBounds;
    private Dialog shareDialog;
    private ListTopBean listTopBean;

    /**
     * The -1 start values can never equal the values updateVideoSize compares against, because it
     * swaps non-positive sizes for the screen size. Its first call therefore always computes the
     * bounds and pivots.
     */
    private int videoHeight = -1, videoWidth = -1;
    private int pivotX, pivotY;
    /**
     * Becomes true in the first player callback, or through setPrepared. onConfigurationChanged
     * ignores rotation until then.
     */
    private boolean prepared;
    /**
     * Zero means the duration has not been read yet, so updateSeekRatio reads it again.
     */
    private int duration;
    /**
     * Copied into the share params. It is false in landscape and true in portrait.
     */
    private boolean showCancel = true;

    /**
     * 创建缩放监听
     */
    private void initZoomListener() {
        // Every transform from the gesture is mirrored onto the background bounds, the video
        // fraction and the background alpha.
        zoomTouchListener = new VideoZoomTouchListener(this, videoView) {
            @Override
            protected void onTransformChanged(float scale, float x, float y, float translateX, float translateY) {
                super.onTransformChanged(scale, x, y, translateX, translateY);
                bgLayout.setVideoBounds(x, y, translateX, translateY);

                // Clamps the scale to the range 0 to 1, so an over-pinch of 1.3 is treated as 1
                // and gives a fully opaque background.
                scale = Math.max(0, Math.min(scale, 1));
                applyVideoFraction(scale);
                setBackgroundAlpha(scale);
            }

            @Override
            protected void onTapStateChanged(boolean tap) {
                super.onTapStateChanged(tap);
                // The title bar stays visible while af() returns true or the change is a tap;
                // otherwise it is hidden but keeps its space.
                titleBar.setVisibility(getVideoView().af() || tap ? View.VISIBLE : View.INVISIBLE);
            }
        };
    }

    /**
     * 展示视频播放器
     */
    private void showPlayer() {
        // Reverses the hidden state that initView sets for the zoom-in, so controls and
        // pull-to-close work again.
        zoomLayout.setVisibility(View.VISIBLE);
        flingLayout.setEnabled(true);
        bgLayout.setFullBackground(true);
        videoView.getPlayControlView().setVisibility(View.VISIBLE);

        // Starts playback with a start-button click, unless a reused player is already in a state
        // other than -1.
        if (!hasFullBounds()
                || videoView.getCurrentState() == -1) {
            findViewById(R.id.btn_start).performClick();
        }
    }

    private boolean hasFullBounds() {
        return zoomTouchListener.hasFullBounds();
    }

    /**
     * 初始化视频播放器
     */
    private void initVideoPlayer() {
        // The share action of the player opens the list-item share dialog.
        videoView.a(v -> showShareDialog());

        // Takes over the player of the current small window. Its video size is copied first, so
        // bounds and pivots match before the player is moved. Any failure is only printed.
        if (hasFullBounds()) {
            SmallVideoWindow window = SmallVideoWindowHolder.getInstance().getWindow();
            if (window != null && window.getVideoPlayer() != null) {
                try {
                    updateVideoSize(window.getVideoWidth(), window.getVideoHeight());
                    a_2.a(window.getVideoPlayer(), videoView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // A new orientation helper is made on every call. initVideoPlayer runs once, from initView
        // or from notifyFirstVisible, depending on fromBackground.
        orientationUtils = new OrientationUtils(this, videoView);
        orientationUtils.a(false);

        videoView.setThumbImageView(thumbImage);
        videoView.setRotateViewAuto(false);
        videoView.setLockLand(false);
        videoView.setShowFullAnimation(false);
        videoView.setNeedLockFull(true);
        videoView.c(false);
        videoView.e(false);
        videoView.setThumbPlay(false);
        // Resets the cached duration so updateSeekRatio reads the length of this player's video.
        duration = 0;

        videoView.a(this, false);
        // The fullscreen button goes through the orientation helper first and then switches the
        // player with a(activity, false, true).
        videoView.getFullscreenButton().setOnClickListener(v -> {
            orientationUtils.a();
            videoView.a(VideoPreviewActivity.this, false, true);
        });

        // 播放器状态码取自播放器库：-1、0、2、7
        videoView.setStandardVideoAllCallBack(new NoOpLogger() {
            @Override
            public void a(String url) {
                // On this callback, F() is called once if the player has not been marked prepared
                // and is in state 2. After that, rotation handling is enabled and prepared becomes
                // true.
                if (!prepared && videoView.getCurrentState() == 2) {
                    videoView.F();
                }
                orientationUtils.a(true);
                prepared = true;
            }

            @Override
            public void a(String url, int width, int height, int rotate) {
                // A 90 or 270 degree rotation swaps the reported size. For example, 1920x1080
                // rotated 90 is treated as 1080x1920.
                if (rotate == 90 || rotate == 270) {
                    updateVideoSize(height, width);
                } else {
                    updateVideoSize(width, height);
                }
            }

            @Override
            public void a(String url, boolean isLock) {
                super.a(url, isLock);
                fullscreen = isLock;
            }

            @Override
            public void a(String url, Object... objects) {
                super.a(url, objects);
                // With full bounds, the zoom layout is put back to the listener's layout; the
                // title bar is shown either way.
                if (hasFullBounds()) {
                    restoreZoomLayout();
                }
                titleBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void b(String url) {
                super.b(url);
                if (hasFullBounds()) {
                    if (!prepared && videoView.getCurrentState() == 2) {
                        videoView.F();
                    }
                    // Restores the zoom layout 50 ms later on the main thread, and registers the
                    // task through addSubscription.
                    addSubscription(TaskScheduler.scheduleDelayedOnMain(() -> restoreZoomLayout(), 50));
                }
                // This callback and the next one both refresh the seek ratio, which is computed
                // once a non-zero duration is known.
                updateSeekRatio();
            }

            @Override
            public void b(String url, Object... objects) {
                super.b(url, objects);
                updateSeekRatio();
            }

            @Override
            public void c(String url) {
                super.c(url);
                // The title bar stays visible when af() returns true or the state is 7.
                boolean isBubbleVisible = videoView.af() || videoView.getCurrentState() == 7;
                titleBar.setVisibility(isBubbleVisible ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void c(String url, Object... objects) {
                super.c(url, objects);
                if (hasFullBounds()) {
                    restoreZoomLayout();
                } else {
                    titleBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void d(String url, Object... objects) {
                super.d(url, objects);
                if (orientationUtils != null) {
                    orientationUtils.b();
                }
            }
        });

        // Locking disables the orientation helper and automatic rotation; unlocking turns both
        // back on.
        videoView.setLockClickListener((view, lock) -> {
            if (orientationUtils != null) {
                orientationUtils.a(!lock);
            }
            videoView.setRotateViewAuto(!lock);
        });

        // The reuse path applies only with full bounds and a state other than -1. The view is
        // attached through b_2, and the zoom layout is restored when the state is 0. Otherwise,
        // playback is set up fresh from the media URL and the view is made opaque.
        if (hasFullBounds()
                && videoView.getCurrentState() != -1) {
            b_2.a().a(videoView);
            videoView.S();
            if (videoView.getCurrentState() == 0
                    || videoView.getCurrentState() == -1) {
                restoreZoomLayout();
            }
        } else {
            videoView.a(previewInfo.getMediaBean().getUrl(), true, "");
            videoView.setAlpha(1);
        }
    }

    /**
     * Picks the seek ratio from the video length. A 3-minute video of 180000 ms is under 300000,
     * so the ratio is 2. If the duration still reads 0, ratio 1 is set and the read is tried again
     * on the next call.
     */
    private void updateSeekRatio() {
        if (duration == 0) {
            duration = videoView.getDuration();
            if (duration < 60 * 1000) {
                //<60s
                videoView.setSeekRatio(1);
            } else if (duration < 5 * 60 * 1000) {
                //<5min
                videoView.setSeekRatio(2);
            } else if (duration < 10 * 60 * 1000) {
                //5min~10min
                videoView.setSeekRatio(3);
            } else {
                videoView.setSeekRatio(4);
            }
        }
    }

    /**
     * 初始化缩略图
     */
    private void initThumbImage() {
        // The thumbnail is built in code with a 0x55000000 dark filter. The zoom animations fade
        // that filter out as the scale goes towards 1.
        thumbImage = new AdoreImageView(this);
        thumbImage.setId(R.id.aiv_print_screen);
        thumbImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        thumbImage.setColorFilter(0x55000000);
        thumbImage.setOptionsByName(ImageStyle.RECT);

        // Transparent loading and error images, so nothing is drawn until the thumbnail loads.
        PlaceholderColor placeholderColor = new PlaceholderColor(Color.TRANSPARENT);
        thumbImage.getOptions()
                .setLoadingImage(placeholderColor)
                .setErrorImage(placeholderColor)
                .setDecodeGifImage(false)
                .setLowQualityImage(false)
                .setDisplayer(new DefaultImageDisplayer());

        loadThumb();
    }

    private void loadThumb() {
        // Uses the preview thumbnail, falling back to the media cover when it is empty. If both
        // are null, nothing is loaded.
        String thumbUrl = previewInfo.getThumb();
        if (TextUtils.isEmpty(thumbUrl)) {
            thumbUrl = previewInfo.getMediaBean().getCover();
        }
        if (thumbUrl != null) {
            thumbImage.displayUrl(thumbUrl);
        }
    }

    private void showShareDialog() {
        // When no params can be built from the list item, no dialog is made and shareDialog keeps
        // its old value.
        ShareDialogHelper.ShareParams params = ShareDialogHelper.ShareParams.fromListTopNoCircle(listTopBean);
        if (params != null) {
            params.showCancel = showCancel;
            shareDialog = ShareDialogHelper.getInstance().createShareDialog(self, params,
                    new NoOpShareListener() {
                    });
        }
    }

    private void dismissShareDialog() {
        // Only a dialog that is showing is cancelled and rebuilt through showShareDialog, so the
        // current showCancel value takes effect after rotation.
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.cancel();
            showShareDialog();
        }
    }

    /**
     * A null source activity makes this a no-op. CLEAR_TOP plus SINGLE_TOP lets an existing
     * instance on top of the stack be reused.
     */
    public static void launch(@Nullable com.allaren.base.ui.BaseActivity fromActivity, PreviewInfo previewInfo, ListTopBean listTopBean) {
        if (fromActivity == null) {
            return;
        }

        Intent intent = new Intent(fromActivity, VideoPreviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("key_info", previewInfo);
        intent.putExtra("source_data", listTopBean);

        intent.putExtra("from_background", !AppTaskManager.getInstance().isForeground());

        boolean hasWindow = false;
        SmallVideoWindow window = SmallVideoWindowHolder.getInstance().getWindow();

        // A small window showing the same preview passes its rect as key_location. Any other small
        // window is hidden with no delay.
        if (window != null) {
            PreviewInfo info = window.getPreviewInfo();
            if (info != null && info.equals(previewInfo)) {
                hasWindow = true;
                intent.putExtra("key_location", window.getRect());
            } else {
                window.hideDelayed(0);
            }
        }
        // When a matching window exists and the app is in the background, the intent is sent
        // through a PendingIntent. If that is cancelled, the code falls through to a plain
        // startActivity.
        if (hasWindow && !AppTaskManager.getInstance().isForeground()) {
            try {
                PendingIntent pendingIntent = PendingIntent.getActivity(fromActivity, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                pendingIntent.send();
                return;
            } catch (PendingIntent.CanceledException ex) {
                ex.printStackTrace();
            }
        }

        fromActivity.startActivity(intent);
        // The transition is cleared when this screen draws its own entry, from a matching window
        // or from a delegate view for the media. Otherwise an alpha fade is used.
        if (hasWindow) {
            fromActivity.clearTransition();
        } else {
            ViewProvider viewProvider = VideoPreview.getDelegate();
            if (viewProvider != null
                    && viewProvider.getView(previewInfo.getMediaBean(), 0) != null) {
                fromActivity.clearTransition();
            } else {
                fromActivity.animateAlphaIn();
            }
        }
    }

    /**
     * 更新收藏状态
     */
    private void updateFavorite(boolean favorite, String favoriteContentId) {
        // The favorite argument is the state before the change. True means removing: for example,
        // a count of 5 becomes 4 and the content id is cleared. False adds one and stores the id.
        if (favorite) {
            favoriteIcon.setImageResource(R.drawable.ic_list_top_favorite_no);
            listTopBean.setCollectCount(listTopBean.getCollectCount() - 1);
            listTopBean.setFavoriteContentId("");
        } else {
            favoriteIcon.setImageResource(R.drawable.ic_list_top_favorite);
            listTopBean.setCollectCount(listTopBean.getCollectCount() + 1);
            listTopBean.setFavoriteContentId(favoriteContentId);
        }
        listTopBean.setCollect(!favorite);
    }

    /**
     * Falls back to the screen size only when both sizes are non-positive; one positive value is
     * kept as given.
     */
    private void updateVideoSize(int width, int height) {
        if (width <= 0 && height <= 0) {
            width = UiUtils.getScreenWidth();
            height = UiUtils.getScreenHeight();
        }
        if (width != videoWidth || height != videoHeight) {
            // Fills in the media size only when it is missing, so known sizes from the list are
            // kept.
            if (previewInfo.getMediaBean().getWidth() == 0
                    || previewInfo.getMediaBean().getHeight() == 0) {
                previewInfo.getMediaBean().setWidth(width);
                previewInfo.getMediaBean().setHeight(height);
            }

            videoWidth = width;
            videoHeight = height;

            int w, h;
            // The longer side of the small window is 2/5 of the screen width. On a 1080-wide
            // screen, a 1920x1080 video gives w = 432 and h = 432 / 1920 * 1080 = 243.
            if (videoWidth > videoHeight) {
                w = UiUtils.getScreenWidth() * 2 / 5;
                h = (int) ((float) w / videoWidth * videoHeight);
            } else {
                h = UiUtils.getScreenWidth() * 2 / 5;
                w = (int) ((float) h / videoHeight * videoWidth);
            }

            // The window sits 10dp from the right edge and 1dp above the bottom bar height.
            int right = (int) (UiUtils.getScreenWidth() - AppUtils.dpToPx(10));
            int bottom = (int) (UiUtils.getScreenHeight() - getResources().getDimensionPixelSize(R.dimen.home_bottom_bar_height) - AppUtils.dpToPx(1));

            smallWindowBounds = new Rect(right - w, bottom - h, right, bottom);

            //计算视频填充的自定义pivot点
            if ((float) width / height
                    > (float) UiUtils.getScreenWidth() / UiUtils.getScreenHeight()) {
                //宽图
                pivotX = 0;
                // The pivot is the top-left corner of the video as fitted to the screen. On a
                // 1080x1920 screen, a 1920x1080 video has a ratio of 1.78, which is above 0.5625.
                // That gives zoomHeight = 607 and pivotY = (1920 - 607) / 2 = 656.
                int zoomHeight = (int) (((float) UiUtils.getScreenWidth()) / width * height);
                pivotY = (UiUtils.getScreenHeight() - zoomHeight) / 2;
            } else {
                //高图
                int zoomWidth = (int) (((float) UiUtils.getScreenHeight()) / height * width);
                pivotX = (UiUtils.getScreenWidth() - zoomWidth) / 2;
                pivotY = 0;
            }

            videoView.setAspectRatio(width, height);

            // The pivot goes on the parent of the texture container, so scaling that parent is
            // anchored at the video's visible corner rather than the screen corner.
            View receiveView = videoView.getTextureViewContainer();
            if (receiveView != null) {
                View parentView = (View) receiveView.getParent();
                parentView.setPivotX(pivotX);
                parentView.setPivotY(pivotY);
            }
        }
    }

    /**
     * The current collect state is passed in, so updateFavorite flips to the new state. Nothing
     * happens when either bean is null or the state already matches.
     */
    private void onListTopChanged(ListTopChangeEvent event) {
        ListTopBean newBean = event.getTopBean();
        if (newBean != null && listTopBean != null
                && newBean.getCollect() != listTopBean.getCollect()) {
            updateFavorite(listTopBean.getCollect(), newBean.getFavoriteContentId());
        }
    }

    private void onBack() {
        // A second back while the zoom-out runs is ignored. Once the animation has stopped, it
        // finishes immediately.
        if (destroyed) {
            if (!zoomLayout.isAnimating()) {
                finish();
                clearTransition();
            }
            return;
        }
        destroyed = true;

        ImageViewInfo info = null;
        ViewProvider viewProvider = VideoPreview.getDelegate();

        // Only a list view that is currently shown can be the zoom target. The delegate is cleared
        // in every case once it was present.
        if (viewProvider != null) {
            View targetView = viewProvider.getView(previewInfo.getMediaBean(), 0);
            if (targetView != null && targetView.isShown()) {
                info = ImageViewInfo.fromView(targetView);
            }
            VideoPreview.clearDelegate();
        }

        // With no target view, or no usable size, it falls back to a plain back with no zoom
        // animation.
        if (info == null) {
            super.onBackPressed();
            clearTransition();
            return;
        }

        MediaBean mediaBean = previewInfo.getMediaBean();
        if (mediaBean.getWidth() <= 0 || mediaBean.getHeight() <= 0) {
            if (info.getWidth() > 0 && info.getHeight() > 0) {
                //使用传递的宽高尺寸
                mediaBean.setWidth(info.getWidth());
                mediaBean.setHeight(info.getHeight());
            } else {
                super.onBackPressed();
                clearTransition();
                return;
            }
        }

        // Scaling is enabled only when the video is narrower than the screen. On a 0.5625 screen,
        // a 1:2 video (0.5) enables it and a 3:4 video (0.75) does not.
        zoomLayout.setScale((float) mediaBean.getWidth() / mediaBean.getHeight())
                .setScaleEnabled((float) mediaBean.getWidth() / mediaBean.getHeight() < (float) UiUtils.getScreenWidth() / UiUtils.getScreenHeight())
                .setShadowEnabled(false)
                .setAlignTop(info.getScaleType() == ImageView.ScaleType.FIT_START)
                .setCircleClip(info.isCircleClip())
                .setUpdateListener(animation -> {
                    float scale = (float) animation.getAnimatedValue();
                    scale = Math.max(0, Math.min(scale, 1));
                    // The thumbnail's dark filter fades as the scale drops; at scale 0.5 it is at
                    // half of its 0x55 alpha.
                    thumbImage.setColorFilter(UiUtils.applyAlpha(0x55000000, 1 - scale));
                    applyVideoFraction(scale);
                    setBackgroundAlpha(scale);
                });

        zoomLayout.setAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // During the zoom-out, b_2.a().i() is called, the controls are hidden and pulling
                // is disabled.
                super.onAnimationStart(animation);
                b_2.a().i();
                videoView.getPlayControlView().setVisibility(View.INVISIBLE);
                flingLayout.setEnabled(false);
                bgLayout.setFullBackground(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                finish();
                clearTransition();
            }
        });

        // The end rect is the screen minus the navigation bar. The layout snaps to it, then a 300
        // ms zoomBetween animation runs between the source rect and it. onAnimationEnd finishes
        // the activity.
        RectF endRectF = new RectF(0, 0, UiUtils.getScreenWidth(),
                UiUtils.getScreenHeight() - StatusBarUtils.getNavigationBarHeight(App.appContext));
        zoomLayout.zoomTo(endRectF, 0);
        zoomLayout.zoomBetween(info.getRect(), endRectF, 300, true);
    }

    /**
     * Null until updateVideoSize has run.
     */
    public Rect getSmallWindowBounds() {
        return smallWindowBounds;
    }

    /**
     * Null unless launched from a matching small window, or after clearLocation.
     */
    public Rect getLocation() {
        return location;
    }

    public VideoPreviewActivity clearLocation() {
        this.location = null;
        return this;
    }

    public int getPivotX() {
        return pivotX;
    }

    public int getPivotY() {
        return pivotY;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public HairballControlVideo getVideoView() {
        return videoView;
    }

    /**
     * The title bar is shown only when the fraction is above 0.9: 0.95 makes it opaque, while 0.8
     * hides it fully.
     */
    void setBackgroundAlpha(float fraction) {
        bgLayout.setBackgroundColor(UiUtils.applyAlpha(Color.BLACK, fraction));
        titleBar.setAlpha(fraction > 0.9 ? 1 : 0);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        zoomLayout = findViewCached(R.id.layout_zoom);
        bgLayout = findViewCached(R.id.root_view);
        favoriteIcon = findViewCached(R.id.iv_favorites);
        titleBar = findViewCached(R.id.layout_title_bar);
        videoView = findViewCached(R.id.video_view);

        // Circle items hide the favorite icon. The icon still reflects the current collect state.
        if (listTopBean != null && listTopBean.isCircleBean()) {
            favoriteIcon.setVisibility(View.GONE);
        }
        favoriteIcon.setImageResource(listTopBean.getCollect() ? R.drawable.ic_list_top_favorite : R.drawable.ic_list_top_favorite_no);

        setClickListeners(this, R.id.iv_favorites, R.id.iv_small_window);

        flingLayout = findViewCached(R.id.layout_fling);
        flingLayout.setOnPullListener((mode, distance) -> {
            // The pull distance is taken as a fraction of the layout height. In a 1920-high
            // layout, a 960 px pull gives 0.5: the background goes to half alpha and the video
            // fraction to 0. A pull of one full height or more closes the screen.
            float ratio = (float) Math.abs(distance) / flingLayout.getHeight();
            if ((int) ratio >= 1) {//关闭
                ImagePreview.clearDelegate();
                finish();
                clearTransition();
            } else {
                bgLayout.setFullBackground(ratio == 0);
                if (ratio == 0) {//展开
                    applyVideoFraction(1);
                } else {//缩小
                    applyVideoFraction(0);
                }
                setBackgroundAlpha(1 - ratio);
            }
        });

        // The thumbnail must exist before the player takes it, and the zoom listener before
        // initVideoPlayer calls hasFullBounds.
        initThumbImage();
        initZoomListener();

        if (!fromBackground) {
            initVideoPlayer();
        }

        // In the full-bounds case, everything starts transparent and the method returns early.
        // sourceInfo stays null, so notifyFirstVisible goes to showPlayer.
        if (hasFullBounds()) {//显示全尺寸
            MediaBean mediaBean = previewInfo.getMediaBean();
            updateVideoSize(mediaBean.getWidth(), mediaBean.getHeight());
            bgLayout.setBackgroundColor(Color.TRANSPARENT);
            videoView.setAlpha(0);
            titleBar.setAlpha(0);
            return;
        }

        ViewProvider viewProvider = VideoPreview.getDelegate();
        MediaBean mediaBean = previewInfo.getMediaBean();
        if (viewProvider != null) {
            View view = viewProvider.getView(mediaBean, 0);
            sourceInfo = ImageViewInfo.fromView(view);

            //使用传递的宽高值
            if (sourceInfo != null && (mediaBean.getWidth() <= 0 || mediaBean.getHeight() <= 0)
                    && sourceInfo.getWidth() > 0 && sourceInfo.getHeight() > 0) {
                mediaBean.setWidth(sourceInfo.getWidth());
                mediaBean.setHeight(sourceInfo.getHeight());
            }

            // Without a positive size, no zoom-in is possible, so sourceInfo is dropped and the
            // player shows directly.
            if (mediaBean.getWidth() <= 0 || mediaBean.getHeight() <= 0) {
                sourceInfo = null;
            } else {
                if (sourceInfo != null) {
                    // Crops to the delegate's bounds and jumps, with no animation, to the source
                    // rect. The layout stays invisible until animateFromSource starts.
                    zoomLayout.setCropRect(viewProvider.getBounds(view)).zoomTo(sourceInfo.getRect(), 0);
                    zoomLayout.setVisibility(View.INVISIBLE);
                    applyVideoFraction(0);
                    setBackgroundAlpha(0);
                }
            }
        }

        updateVideoSize(mediaBean.getWidth(), mediaBean.getHeight());

        // Controls and pulling stay off during the zoom-in; showPlayer turns them back on.
        if (sourceInfo != null) {
            videoView.getPlayControlView().setVisibility(View.INVISIBLE);
            flingLayout.setEnabled(false);
            bgLayout.setFullBackground(false);
        }
    }

    public void toggleFavorite(boolean favorite) {
        if (favorite) {
            // Removal needs a non-empty content id and a successful cancelFavoriteById call; only then
            // are the toast and state update applied.
            if (!TextUtils.isEmpty(listTopBean.getFavoriteContentId())
                    && FavoritesCollectionHelper.cancelFavoriteById(listTopBean.getFavoriteContentId())) {
                ToastUtils.showToast(getString(R.string.toast_collect_cancel));
                updateFavorite(true, "");
                listTopBean.setFavoriteContentId("");
            }
        } else {
            // Adding goes through SelectFavoritesActivity with the first media. Nothing here
            // changes the local state, and with no first media nothing happens.
            ListTopMediaBean target = listTopBean.getFirstMedia();
            if (target != null) {
                SelectFavoritesActivity.startWithListTop(self, target, listTopBean);
            }
        }
    }

    void applyVideoFraction(float fraction) {
        // Click-error-start is enabled only when the fraction is exactly 1.
        videoView.b(fraction);
        videoView.setClickErrorStart(fraction == 1);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        StatusBarUtils.setTransparentStatusBar(this);
        //监听列表项变化
        addSubscription(RxBus.getInstance()
                .toObservable(ListTopChangeEvent.class)
                .subscribe(event -> onListTopChanged(event)));
    }

    @Override
    protected boolean isCreateAllowed() {
        Intent intent = getIntent();
        // Extras are read here, before initView, which relies on these fields.
        previewInfo = intent.getParcelableExtra("key_info");
        location = intent.getParcelableExtra("key_location");
        listTopBean = intent.getParcelableExtra("source_data");
        if (listTopBean != null && previewInfo != null) {
            List<ListTopMediaBean> medias = listTopBean.getMedias();
            // When the first media equals the preview's media, the preview's instance is put in
            // the list. Size updates made through previewInfo then also show in listTopBean.
            if (!medias.isEmpty() && medias.get(0).equals(previewInfo.getMediaBean())) {
                medias.set(0, (ListTopMediaBean) previewInfo.getMediaBean());
            }
        }
        fromBackground = intent.getBooleanExtra("from_background", false);
        // Creation is allowed only when both the preview and the list item were passed.
        return previewInfo != null && listTopBean != null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_preview;
    }

    public VideoPreviewActivity setPrepared(boolean prepared) {
        this.prepared = prepared;
        return this;
    }

    public void setOrientationEnabled(boolean enabled) {
        // Only valid after initVideoPlayer has created orientationUtils.
        orientationUtils.a(enabled);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // All touches are swallowed while a zoom animation runs.
        return zoomLayout.isAnimating() ? false : super.dispatchTouchEvent(ev);
    }

    @Override
    protected void notifyFirstVisible() {
        super.notifyFirstVisible();

        // A background launch builds the player here, 30 ms after the screen first becomes
        // visible, instead of in initView.
        if (fromBackground) {
            addSubscription(TaskScheduler.scheduleDelayedOnMain(
                    () -> initVideoPlayer(), 30));
        }

        if (sourceInfo != null) {
            animateFromSource();
        } else {
            showPlayer();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 11 rechecks the float-window permission with false. If it is granted, the
        // close animation runs.
        if (requestCode == 11) {
            boolean granted = UiUtils.requestFloatWindowPermission(this, false);
            if (granted) {
                zoomTouchListener.animateClose();
            }
        } else {
            // Other results go to the QQ share handler first; super only sees RESULT_OK results.
            ShareClient.getInstance(this).onQqActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (orientationUtils != null) {
            orientationUtils.b();
        }

        // onBack runs only when com.c.a.d.b_2.b(this) returns false.
        if (!com.c.a.d.b_2.b(this)) {
            onBack();
        }
    }

    @Override
    public void onClick(View v) {
        // Disables the clicked view for a short time so repeated taps are not handled twice.
        UiUtils.disableClickTemporarily(v);

        switch (v.getId()) {
            case R.id.iv_favorites:
                // Changing favorites requires a login; otherwise the login dialog is shown.
                if (!UserSession.isLoggedIn()) {
                    showLoginDialog();
                } else {
                    toggleFavorite(listTopBean.getCollect());
                }
                break;

            case R.id.iv_small_window:
                // The small-window button runs the close animation of the zoom listener.
                zoomTouchListener.animateClose();
                break;

            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rotation drives the player only after prepared. Landscape switches the player to
        // fullscreen if at() is false. Portrait calls com.c.a.d.b_2.b when at() is true and
        // re-enables the orientation helper.
        if (prepared) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (!videoView.at()) {
                    videoView.a(this, false, true);
                }
            } else {
                if (videoView.at()) {
                    com.c.a.d.b_2.b(this);
                }
                if (orientationUtils != null) {
                    orientationUtils.a(true);
                }
            }
        }

        // The title bar and the share cancel option follow the orientation even before prepared.
        // An open share dialog is then rebuilt.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            titleBar.setVisibility(View.INVISIBLE);
            showCancel = false;
        } else {
            titleBar.setVisibility(View.VISIBLE);
            showCancel = true;
        }
        dismissShareDialog();
    }

    @Override
    protected void onDestroy() {
        // b_2.a().i() is skipped while a small window is showing, because that window was bound to
        // videoView in showSmallWindow.
        if (smallWindow == null || !smallWindow.isShowing()) {
            b_2.a().i();
        }

        if (orientationUtils != null) {
            orientationUtils.c();
        }

        super.onDestroy();

        // Posts the final list item state, with this class name and type 1, after teardown, so
        // list screens can sync the favorite state.
        RxBus.getInstance().post(new ListTopChangeEvent(listTopBean, getClass().getName(), 1));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (resumeOnStart) {
            try {
                b_2.k();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        resumeOnStart = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        AbstractMediaPlayer player = b_2.a().l();
        // Pauses through b_2.j() only when the video is at full scale and actually playing. Only
        // then does onStart resume it.
        if (zoomTouchListener.isFullScale() && player != null && player.isPlaying()) {
            try {
                b_2.j();
            } catch (Exception e) {
                e.printStackTrace();
            }
            resumeOnStart = true;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches reach the zoom listener only while pulling is enabled, so they are ignored
        // during the zoom animations.
        return flingLayout.isEnabled() && zoomTouchListener.onTouch(v, event);
    }

    @Override
    protected boolean isTitleBarEnabled() {
        // Has side effects: it makes the status bar transparent and pads the top layout below it.
        // It returns false so no base title bar is used.
        if (UiUtils.isKitKatOrLater(this)) {
            StatusBarUtils.setTransparentStatusBar(this);
            StatusBarUtils.adjustViewForStatusBar(this, findViewCached(R.id.layout_top));
        }
        return false;
    }

    protected void restoreZoomLayout() {
        if (hasFullBounds()) {
            zoomTouchListener.restoreLayout();
        }
    }

    /**
     * 从列表中的源视图放大到全屏
     */
    protected void animateFromSource() {
        // The layout already sits at the source rect, from initView. It animates to the screen
        // minus the navigation bar over 400 ms, and onAnimationEnd calls showPlayer.
        if (sourceInfo != null) {
            MediaBean mediaBean = previewInfo.getMediaBean();
            zoomLayout.setScale((float) mediaBean.getWidth() / mediaBean.getHeight())
                    .setScaleEnabled((float) mediaBean.getWidth() / mediaBean.getHeight() < (float) UiUtils.getScreenWidth() / UiUtils.getScreenHeight())
                    .setAlignTop(sourceInfo.getScaleType() == ImageView.ScaleType.FIT_START)
                    .setShadowEnabled(false)
                    .setCircleClip(sourceInfo.isCircleClip())
                    .setUpdateListener(animation -> {
                        float scale = (float) animation.getAnimatedValue();
                        scale = Math.max(0, Math.min(scale, 1));
                        thumbImage.setColorFilter(UiUtils.applyAlpha(0x55000000, 1 - scale));
                        applyVideoFraction(scale);
                        setBackgroundAlpha(scale);
                    });

            zoomLayout.setAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    zoomLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    showPlayer();
                }
            });

            RectF endRectF = new RectF(0, 0, UiUtils.getScreenWidth(),
                    UiUtils.getScreenHeight() - StatusBarUtils.getNavigationBarHeight(this));
            zoomLayout.zoomTo(endRectF, 400);
        }
    }

    public void showLoginDialog() {
        // The first button opens LoginActivity and finishes this screen. A null dialog shows
        // nothing.
        Dialog dialog = DialogFactory.createDialog(DialogFactory.DIALOG_SHARE_GOPURE_NO_LOGIN, null, new DialogFactory.ClickListener() {
            @Override
            public void onFirstClick() {
                Intent intent = new Intent(self, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        if (dialog != null) {
            dialog.show();
        }
    }

    public boolean showSmallWindow() {
        // The window is created only once, with the video size and bounds at that time. Its ready
        // listener finishes this screen and then detaches itself.
        if (smallWindow == null) {
            SmallVideoWindow.VideoReadyListener readyListener = () -> {
                finish();
                clearTransition();
                smallWindow.setReadyListener(null);
            };
            smallWindow = new SmallVideoWindow(this);
            smallWindow.setReadyListener(readyListener);
            smallWindow.setPreviewInfo(previewInfo)
                    .setListTopBean(listTopBean)
                    .setVideoSize(videoWidth, videoHeight)
                    .bindVideoPlayer(videoView)
                    .moveTo(smallWindowBounds);
        }

        // If the window cannot be shown, float-window permission is requested, an error toast is
        // shown, and false is returned.
        if (!smallWindow.show()) {
            UiUtils.requestFloatWindowPermission(this, true);
            ToastUtils.showError(getString(R.string.toast_video_denied));
            return false;
        }
        return true;
    }
}
