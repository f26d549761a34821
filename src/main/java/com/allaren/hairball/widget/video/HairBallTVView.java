package com.allaren.hairball.widget.video;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.Dispatcher;
import com.allaren.base.util.NetworkStateUtils;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.business.tv.ui.HairBallTvActivity;
import com.allaren.hairball.business.web.ui.WebActivity;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.model.entity.HairBallTvModel;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.api.NetworkClient;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.image.ImageLoader;
import com.allaren.image.display.TransitionImageDisplayer;
import com.allaren.image.request.ImageListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import rx.Subscription;
import tv.danmaku.ijk.media.player.AbstractMediaPlayer;

public class HairBallTVView extends com.c.a.d.a_2 {

    /**
     * Passes the flag straight to the base class; unlike the AttributeSet constructor, this one
     * does not set the enlarge and shrink icons.
     */
    public HairBallTVView(Context context, Boolean prepareAfterAttached) {
        super(context, prepareAfterAttached);
    }

    public HairBallTVView(Context context) {
        super(context);
    }

    /**
     * This is the constructor Android uses when inflating from XML, and only this one sets the
     * enlarge and shrink icons, both to the same screen drawable.
     */
    public HairBallTVView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEnlargeImageRes(R.drawable.ic_tv_video_screen);
        setShrinkImageRes(R.drawable.ic_tv_video_screen);
    }

    public AdoreImageView printScreenView;


    private ViewGroup detailTitleLayout;
    private ViewGroup playErrorLayout;
    private TextView detailTitleText;


    private TextView descriptionDetailButton;
    private View descriptionLayout;
    private android.widget.TextView descriptionText;

    private AdoreImageView nextThumbView;
    /**
     * Set false when the start button is pressed while aN is 2 and true when pressed while aN is
     * 5; setStateAndUi skips its y() call on state 4 while this is true, and it is copied to and
     * from the other instance during handoff.
     */
    private boolean resumeOnPlay = false;
    private HairBallTvModel tvModel;
    /**
     * The VideoInfo list that c was last built from on the forced-update path of PlaylistObserver;
     * q() reads entry d_4 from it to report onVideoPlay, and only that path assigns it.
     */
    private ArrayList<HairBallTvModel.VideoInfo> currentVideoList;

    /**
     * Taken from entries 0 and 1 of the model's pre-play index when the observer rebuilds the
     * list; q() passes both to onVideoPlay and skips the report while playingTimeLine is empty.
     */
    private int playingTagId;
    private String playingTimeLine;

    /**
     * Shared by showDetailTitle and hideDetailTitleAnimated; each starts a new animation only when
     * this is null or has ended, so a tap during a running animation does nothing.
     */
    private ScaleAnimation detailAnimation;

    /**
     * Added to the model by setTvModel; during handoff the inactive instance's observer is removed
     * so model notifications reach one view.
     */
    final PlaylistObserver playlistObserver = new PlaylistObserver();
    private TvPlayListener tvPlayListener;

    /**
     * The pending play-address request and its follow-up HTTP call; releaseRequests cancels both
     * so a slow reply for an old index cannot start playback.
     */
    private Subscription requestSubscription;

    /**
     * Receives each play-address subscription through addSubscription; if setActivity was never
     * called, the subscription is not registered with any activity.
     */
    private BaseActivity baseActivity;
    private Call parseCall;

    /**
     * Fires as's click listeners programmatically; called after a resolved or failed list has been
     * handed to the superclass so playback starts without a user tap.
     */
    public void clickPlayButton() {
        as.performClick();
    }

    /**
     * The cast requires aG's layout params to be RelativeLayout params, otherwise this throws
     * ClassCastException; the margin is converted from 180dp to pixels on each call.
     */
    public void adjustControlsMargin() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) aG.getLayoutParams();
        layoutParams.bottomMargin = (int) AppUtils.dpToPx(180);
        aG.setLayoutParams(layoutParams);
    }

    public void setControlsTranslationY(int translationY) {
        aG.setTranslationY(translationY);
    }

    @Override
    public void a(int what, int extra) {
        super.a(what, extra);
    }

    /**
     * Binds the description, detail title, error panel and next-thumbnail views and wires the
     * detail button; later methods dereference these fields without null checks, so this must run
     * before them.
     */
    @Override
    protected void a(Context context) {
        super.a(context);
        descriptionLayout = findViewById(R.id.layout_description);
        descriptionText = findViewById(R.id.tv_description);

        detailTitleText = findViewById(R.id.tv_detail_title);
        // Lets a title longer than the text view's height be scrolled inside it instead of being
        // cut off.
        detailTitleText.setMovementMethod(ScrollingMovementMethod.getInstance());
        detailTitleLayout = findViewById(R.id.layout_detail_title);

        playErrorLayout = findViewById(R.id.layout_play_error);

        descriptionDetailButton = findViewById(R.id.btn_description_detail);
        descriptionDetailButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's top edge in screen pixels becomes the bottom edge of the detail
                // title; for a button at y 1500 on a 1920px screen, showDetailTitle sets a bottom
                // margin of 420.
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                showDetailTitle(location[1]);
            }
        });

        nextThumbView = findViewById(R.id.iv_next_thumd);
        // The blurred next-video cover is decoded at a square of screen width over 16, for example
        // 1080 / 16 = 67 pixels, and the placeholder is shown while loading and on error.
        nextThumbView.setOptionsByName(ImageStyle.RECT_BLUR);
        nextThumbView.getOptions()
                .setMaxSize(UiUtils.getScreenWidth(), UiUtils.getScreenWidth())
                .setResize(UiUtils.getScreenWidth() / 16, UiUtils.getScreenWidth() / 16)
                .setLoadingImage(ImageLoaderConfig.placeholderDrawable)
                .setErrorImage(ImageLoaderConfig.placeholderDrawable)
                .setDisplayer(new TransitionImageDisplayer(100, true));
        initPrintScreen();
    }

    /**
     * 初始化截图控件
     */
    private void initPrintScreen() {
        // Builds a full-size image view darkened by a semi-transparent black color filter, with
        // the placeholder for loading and errors and decoding capped at the screen size.
        printScreenView = new AdoreImageView(getContext());
        printScreenView.setId(R.id.aiv_print_screen);
        printScreenView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        printScreenView.setColorFilter(0x55000000);
        printScreenView.setOptionsByName(ImageStyle.RECT);
        printScreenView.getOptions()
                .setLoadingImage(ImageLoaderConfig.placeholderDrawable)
                .setErrorImage(ImageLoaderConfig.placeholderDrawable)
                .setMaxSize(UiUtils.getScreenWidth(), UiUtils.getScreenHeight())
                .setDisplayer(new TransitionImageDisplayer(100, true));
        printScreenView.setBackgroundColor(Color.GREEN);
    }


    public TvPlayListener getmTvPlayListener() {
        return tvPlayListener;
    }

    /**
     * Callbacks to the hosting screen: onPlayListEnd comes from r() when no pre-play list exists,
     * onLookNew and onPlayNext come from the play-done panel, and onVideoPlay comes from q() after
     * a video is prepared.
     */
    public interface TvPlayListener {
        void onPlayListEnd(boolean shouldLoadNext);

        void onLookNew();

        void onPlayNext();

        void onVideoPlay(int tagId, String timeLineStr, HairBallTvModel.VideoInfo lastPlay);
    }

    /**
     * Takes over state from another HairBallTVView given by the base class; unless both
     * overlayLayout and currentState are HairBallTVView, only the superclass work runs.
     */
    @Override
    protected void a(View overlayLayout, ViewGroup renderContainer, com.c.a.d.a.d currentState) {
        super.a(overlayLayout, renderContainer, currentState);
        if (!(overlayLayout instanceof HairBallTVView)) {
            return;
        }
        HairBallTVView saveFrom = (HairBallTVView) overlayLayout;
        if (!(currentState instanceof HairBallTVView)) {
            return;
        }
        // addObserver of java.util.Observable ignores an observer that is already registered, so
        // re-adding this view's own observer is harmless; removing saveFrom's observer leaves this
        // view as the one that reacts to the model.
        setTvModel(tvModel);
        tvModel.deleteObserver(saveFrom.playlistObserver);
        resumeOnPlay = saveFrom.resumeOnPlay;
        // F is switched on for this instance and off for the instance being replaced.
        if (F != null) {
            F.a(true);
        }
        if (saveFrom.F != null) {
            saveFrom.F.a(false);
        }
        // 运行状态更新
        if (aN != 0 && aN != 1 && aN != 6) {
            resetControls();
        } else {
            resetPlayingState();
            refreshDescription();
        }
        if (saveFrom.playErrorLayout.getVisibility() == VISIBLE) {
            setPlayErrorVisible(true);
        } else {
            setPlayErrorVisible(false);
        }
        {
            // The third argument is the source's duration times 100 divided by progress, guarded
            // so a progress of 0 gives 0 instead of dividing by zero; for example duration 60000
            // and progress 30 give 200000.
            int progress = saveFrom.ax.getProgress();
            a(progress, progress, progress == 0 ? 0 : saveFrom.getDuration() * 100 / progress, getDuration());
        }
        // With no player from com.c.a.b_2.a().l(), calling a(c, false, d_4) goes through this
        // class's override into playIndex, so the current entry's address is resolved again.
        final AbstractMediaPlayer mediaPlayer = com.c.a.b_2.a().l();
        if (mediaPlayer == null) {
            a(c, false, d_4);
        }
        // 播放状态管理
        if (aN == 2) {
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        }
    }

    /**
     * Creates the other instance through super and casts it to HairBallTVView, then copies
     * resumeOnPlay, the model and the listener into it. The model gets the new instance's observer
     * before this one's is removed, so one of them is registered at every point.
     */
    @Override
    public com.c.a.d.a.a_2 a(Context contextInstance, boolean actionBar, boolean statusBar) {
        if (F != null) {
            F.a(false);
        }
        HairBallTVView fullHairBallTVView = (HairBallTVView) super.a(contextInstance, actionBar, statusBar);
        fullHairBallTVView.resumeOnPlay = resumeOnPlay;
        fullHairBallTVView.setTvModel(tvModel);
        fullHairBallTVView.tvPlayListener = tvPlayListener;
        fullHairBallTVView.F.a(true);
        tvModel.deleteObserver(playlistObserver);
        // The back button and the new instance's fullscreen button both call com.c.a.d.b_2.b only
        // when HairBallTvActivity.orientationUtils exists and its b() is positive.
        View backLayout = fullHairBallTVView.findViewById(R.id.btn_back);
        backLayout.setVisibility(VISIBLE);
        backLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HairBallTvActivity.orientationUtils != null && HairBallTvActivity.orientationUtils.b() > 0) {
                    com.c.a.d.b_2.b(getContext());
                }
            }
        });
        fullHairBallTVView.findViewById(R.id.layout_description).setVisibility(GONE);
        // Loads the current cover into the new instance's blurred thumbnail and mirrors this
        // instance's error panel state.
        fullHairBallTVView.setPrintScreen(tvModel.getCurPlayCoverMediaBean());
        fullHairBallTVView.setPlayErrorVisible(playErrorLayout.getVisibility() == View.VISIBLE);
        {
            // Same progress formula as in the takeover path, guarded against a progress of 0.
            int progress = ax.getProgress();
            fullHairBallTVView.a(progress, progress, progress == 0 ? 0 : getDuration() * 100 / progress, getDuration());
        }
        fullHairBallTVView.getFullscreenButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HairBallTvActivity.orientationUtils != null && HairBallTvActivity.orientationUtils.b() > 0) {
                    com.c.a.d.b_2.b(getContext());
                }
            }
        });
        return fullHairBallTVView;
    }


    @Override
    protected void f() {
        super.f();
        // Goes through the a(View, int) override, so the description and aG rules there apply.
        a(aG, View.GONE);
    }

    @Override
    protected void b() {
        super.b();
        I.setVisibility(View.VISIBLE);
    }

    @Override
    protected void m() {
        super.m();
        a(I, View.VISIBLE);
    }

    @Override
    protected void n() {
        super.n();
        a(I, View.VISIBLE);
    }

    /**
     * Chooses as's icon from aN alone without calling super: 2 gives pause, 7 clears the image
     * with resource 0, and 6 and every other value give play.
     */
    @Override
    protected void o() {

        if (as != null) {
            if (aN == 6) {
                as.setImageResource(R.drawable.ic_tv_video_play);
            } else if (aN == 2) {
                as.setImageResource(R.drawable.ic_tv_video_pause);
            } else if (aN == 7) {
                as.setImageResource(0);
            } else {
                as.setImageResource(R.drawable.ic_tv_video_play);
            }
        }
    }

    @Override
    protected void setStateAndUi(int state) {
        // States 1 and 3 disable landscape switching before the superclass applies the state and
        // all other states enable it; state 4 then calls y() unless resumeOnPlay is set.
        boolean playerError = state == 4;
        boolean playing = state == 3 || state == 1;
        if (playing) {
            setLandEnable(false);
        } else {
            setLandEnable(true);
        }
        super.setStateAndUi(state);
        if (playerError && !resumeOnPlay) {
            y();
        }
    }

    @Override
    protected void h() {
        super.h();
        a(aG, View.VISIBLE);
        a(as, View.VISIBLE);
        // Whenever d_4 indexes into c, the error panel is shown with aG and as visible.
        if (d_4 < c.size()) {
            com.c.a.b.b_2 currentVideo = c.get(d_4);
            if (!currentVideo.c()) {
            }
            setPlayErrorVisible(true);
        }
    }

    @Override
    public void j() {
        super.j();
        // While the detail title is open, aG and as are kept visible after the superclass runs.
        if (detailTitleLayout.getVisibility() == VISIBLE) {
            a(aG, View.VISIBLE);
            a(as, View.VISIBLE);
        }
    }

    /**
     * Showing the panel first calls an(), applies the disabled look and rebuilds the description.
     * Its old children are removed before each inflate, so repeated calls do not stack copies of
     * the error layout.
     */
    public void setPlayErrorVisible(boolean visible) {
        if (visible) {
            an();
            resetPlayingState();
            refreshDescription();
            playErrorLayout.removeAllViews();
            playErrorLayout.setVisibility(View.VISIBLE);
            View errorView = LayoutInflater.from(getContext()).inflate(R.layout.layout_tv_state_parse_error, playErrorLayout);
            TextView buttonLeft = errorView.findViewById(R.id.btn_video_error_left);
            if (c.size() > d_4) {
                final com.c.a.b.b_2 currentVideo = c.get(d_4);
                // When currentVideo.e() is 0 the left button becomes a retry button; otherwise it
                // opens the source page, and it is hidden when currentVideo.d() is empty.
                if (currentVideo.e() == 0) {
                    buttonLeft.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                            R.drawable.ic_tv_error_retry, 0, 0);
                    buttonLeft.setVisibility(View.VISIBLE);
                    buttonLeft.setText("重试");
                    buttonLeft.setOnClickListener(v -> {
                        if (!NetworkStateUtils.isNetworkAvailable(getContext())) {
                            ToastUtils.showToast(getContext().getResources().getString(R.string.toast_network_non));
                            return;
                        }
                        // Without a current VideoInfo the entry is only marked by setErrorUrl and
                        // no request is made. Otherwise the address is requested again with
                        // firstAttach true and showPlaySate false, which in requestPlayUrl's
                        // parameter order means true is passed as getPlayUrl's second argument.
                        currentVideo.a(1);
                        final HairBallTvModel.VideoInfo lastPlayVideoInfo = tvModel.getCurPlayVideoInfo();
                        if (lastPlayVideoInfo == null) {
                            setErrorUrl(currentVideo);
                        } else {
                            requestPlayUrl(c, d_4, false, currentVideo, lastPlayVideoInfo, true);
                        }
                    });
                }
                else {
                    if (TextUtils.isEmpty(currentVideo.d())) {
                        buttonLeft.setVisibility(View.GONE);
                    } else {
                        buttonLeft.setVisibility(View.VISIBLE);
                        buttonLeft.setText("查看源站");

                        buttonLeft.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                                R.drawable.ic_tv_source,
                                0, 0);
                        buttonLeft.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!NetworkStateUtils.isNetworkAvailable(getContext())) {
                                    ToastUtils.showToast(getContext().getResources().getString(R.string.toast_network_non));
                                    return;
                                }
                                final HairBallTvModel.VideoInfo lastPlayVideoInfo = tvModel.getCurPlayVideoInfo();
                                if (lastPlayVideoInfo != null) {
                                    // The video is reported by sid before the page opens; a
                                    // missing VideoInfo or link only shows a toast.
                                    HairballApi.reportVideo(lastPlayVideoInfo.getSid());
                                }
                                if (lastPlayVideoInfo == null || TextUtils.isEmpty(lastPlayVideoInfo.getLinkUrl())) {
                                    ToastUtils.showToast("视频源地址获取失败");
                                } else {
                                    String linkUrl = lastPlayVideoInfo.getLinkUrl();
                                    if (!TextUtils.isEmpty(linkUrl) && !linkUrl.startsWith("http") && !linkUrl.startsWith("https")) {
                                        linkUrl = "http://" + linkUrl;
                                    }
                                    WebActivity.start(getContext(), linkUrl, "");
                                }
                            }
                        });
                    }

                }
                // The right button skips ahead: r() moves to the next entry or to the end-of-list
                // handling, the panel is hidden, and the current video is reported by sid.
                View buttonRight = errorView.findViewById(R.id.btn_video_error_right);
                {
                    buttonRight.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (!NetworkStateUtils.isNetworkAvailable(getContext())) {
                                ToastUtils.showToast(getContext().getResources().getString(R.string.toast_network_non));
                                return;
                            }
                            r();
                            setPlayErrorVisible(false);
                            final HairBallTvModel.VideoInfo lastPlayVideoInfo = tvModel.getCurPlayVideoInfo();
                            if (lastPlayVideoInfo != null) {
                                HairballApi.reportVideo(lastPlayVideoInfo.getSid());
                            }
                        }
                    });
                }
                {
                    aG.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Hiding also removes the inflated children, so the next show starts from an empty
            // container.
            playErrorLayout.setVisibility(View.GONE);
            playErrorLayout.removeAllViews();
        }
    }

    /**
     * Any exception while looking up the last time line is ignored, so the done panel is still
     * shown. The last time line's timeStr must parse as an int; it is stored as the category's
     * last play info with position 0.
     */
    public void setPlayDoneVisible(boolean visible) {
        if (visible) {
            // 获取最后播放的信息
            try {
                final HairBallTvModel.CategoryTag playingCategory = tvModel.getPlayingCategory();
                final ArrayList<HairBallTvModel.TimeLine> timeLines = playingCategory.getTimeLines();
                HairBallTvModel.TimeLine lastTimeLine = timeLines.get(timeLines.size() - 1);
                lastTimeLine.getVideoList();
                int timeStampInt = Integer.parseInt(lastTimeLine.getTimeStr());
                playingCategory.setLastPlayVideoInfo(timeStampInt, 0);
            } catch (Exception e) {
            }
            playErrorLayout.removeAllViews();
            playErrorLayout.setVisibility(View.VISIBLE);
            View errorView = LayoutInflater.from(getContext()).inflate(R.layout.layout_tv_state_play_done, playErrorLayout);
            View button;
            {
                // Both done-panel buttons hide the panel before notifying the listener, and do
                // nothing more when no listener is set.
                button = errorView.findViewById(R.id.btn_tv_done_look_new);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playErrorLayout.setVisibility(View.GONE);
                        if (tvPlayListener != null) {
                            tvPlayListener.onLookNew();
                        }
                    }
                });
            }
            {
                button = errorView.findViewById(R.id.btn_tv_done_next);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playErrorLayout.setVisibility(View.GONE);
                        if (tvPlayListener != null) {
                            tvPlayListener.onPlayNext();
                        }
                    }
                });
            }
            {
                // aG is hidden while the done panel is up, unlike the error panel, which shows it.
                aG.setVisibility(View.GONE);
            }
        } else {
            // Hiding leaves the inflated children in place, unlike setPlayErrorVisible(false).
            playErrorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Loads into nextThumbView, not printScreenView. A cover URL is turned into a thumbnail of one
     * eighth of the screen in each dimension; a null bean or empty cover shows bg_tag_head.
     */
    public void setPrintScreen(MediaBean checkPlayMediaBean) {
        if (checkPlayMediaBean != null) {
            if (!TextUtils.isEmpty(checkPlayMediaBean.getCover())) {
                String url = CommonUtils.getThumbnailUrl(checkPlayMediaBean.getCover(), UiUtils.getScreenWidth() / 8, UiUtils.getScreenHeight() / 8, 50);
                nextThumbView.displayImage(url);
            } else {
                nextThumbView.displayResource(R.drawable.bg_tag_head);
            }
        } else {
            nextThumbView.displayResource(R.drawable.bg_tag_head);
        }
    }

    /**
     * Marks the entry with the constant com.c.a.b_2.c_3 and a(true); playIndex and
     * handlePlayFailure then pass the marked entry to the superclass.
     */
    private void setErrorUrl(com.c.a.b.b_2 currentVideo) {
        currentVideo.a(com.c.a.b_2.c_3);
        currentVideo.a(true);
    }

    /**
     * Every list play requested through the base class goes through playIndex with showPlaySate
     * false, so the entry's address is resolved before the superclass sees it.
     */
    @Override
    public boolean a(List<com.c.a.b.b_2> playList, boolean autoLast, int index) {
        return playIndex(playList, autoLast, index, false);
    }

    /**
     * Counterpart of resetPlayingState: it re-enables ax and as and returns them, aB, aC and aD to
     * full opacity.
     */
    public void resetControls() {
        ax.setEnabled(true);
        as.setEnabled(true);
        ax.setAlpha(1);
        as.setAlpha(1);
        aB.setAlpha(1);
        aC.setAlpha(1);
        aD.setAlpha(1);
        a(I, View.VISIBLE);
        ab();
    }

    /**
     * Updates ay's icon and enabled state, informs HairBallTvActivity.orientationUtils, and passes
     * the flag to F of the renderers from com.c.a.b_2.a().d() and e() when they are HairBallTVView
     * instances.
     */
    public void setLandEnable(boolean land) {
        if (ay != null) {
            if (land) {
                ay.setEnabled(true);
                ay.setImageResource(R.drawable.ic_tv_video_screen);
            } else {
                ay.setEnabled(false);
                ay.setImageResource(R.drawable.ic_tv_full_invalidate);
            }
        }
        if (HairBallTvActivity.orientationUtils != null) {
            HairBallTvActivity.orientationUtils.a(land);
        }
        {
            com.c.a.a.a_2 renderer = com.c.a.b_2.a().d();
            if (renderer != null && renderer instanceof HairBallTVView && ((HairBallTVView) renderer).F != null) {
                ((HairBallTVView) renderer).F.a(land);
            }
        }
        {
            com.c.a.a.a_2 renderer = com.c.a.b_2.a().e();
            if (renderer != null && renderer instanceof HairBallTVView && ((HairBallTVView) renderer).F != null) {
                ((HairBallTVView) renderer).F.a(land);
            }
        }
    }

    public void setTvPlayListener(TvPlayListener tvPlayListener) {
        this.tvPlayListener = tvPlayListener;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // For the start button, an empty bl shows the error panel and returns before super, so the
        // base class never tries to play without an address; other ids go straight to super.
        if (id == R.id.btn_start) {
            if (aN == 2) {
                resumeOnPlay = false;
            } else if (aN == 5) {
                resumeOnPlay = true;
            }
            if (TextUtils.isEmpty(bl)) {
                // 错误
                setPlayErrorVisible(true);
                return;
            }
        }
        super.onClick(view);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The analytics event fires on ACTION_UP over the progress view, and super's result is
        // always returned so seeking behaves as in the base class.
        if (view.getId() == R.id.progress) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                    // 抬起
                    EventReporter.report(getContext(), AnalyticsEvent.TV_PROGRESS_TOUCH);
                    break;
            }
        }
        return super.onTouch(view, event);
    }

    @Override
    protected void t() {
        super.t();
        // F is switched off when ap is true and on otherwise, after the superclass runs.
        if (ap) {
            if (F != null) {
                F.a(false);
            }
        } else {
            if (F != null) {
                F.a(true);
            }
        }
    }

    /**
     * Adds this view's observer to the new model without removing it from an earlier model, so
     * switching models on one view leaves it registered on both.
     */
    public void setTvModel(@NonNull HairBallTvModel tvModel) {
        this.tvModel = tvModel;
        this.tvModel.addObserver(playlistObserver);
    }

    /**
     * Runs once the current entry is prepared. It restores the enabled controls, clears the error
     * panel and records the time line as watched only when d_4 is 0. It also loads the next cover,
     * then calls super before seeking, so the seek applies to a prepared player.
     */
    @Override //成功
    public void q() {
        resetControls();
        Dispatcher.log("onPrepared:  标签id:" + tvModel.getPlayingTagId() + "   时间线:" + tvModel.getPlayingKeyDateStr() + "   播放下标:" + d_4 + "     视频总数: " + c.size());
        refreshDescription();
        setPlayErrorVisible(false);
        if (d_4 == 0) {
            tvModel.addWatchTimeLine();
        }
        setPrintScreen(tvModel.getCurPlayCoverMediaBean());
        super.q();
        HairBallTvModel.TimeLine lastPlayBean = tvModel.getCurPlayKeyDateBean();
        // A saved position is applied only when its index equals d_4 and its duration is positive,
        // then both are zeroed so the jump happens once.
        if (lastPlayBean != null && lastPlayBean.getLastPlayIndex() == d_4 && lastPlayBean.getLastPlayDuration() > 0) {
            final AbstractMediaPlayer mediaPlayer = com.c.a.b_2.a().l();
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(lastPlayBean.getLastPlayDuration());
                Dispatcher.log("跳转测试,视频总长: " + mediaPlayer.getDuration() + "     准备跳转的时间: " + lastPlayBean.getLastPlayDuration() + "     position:" + d_4);
            }
            lastPlayBean.setLastPlayDuration(0);
            lastPlayBean.setLastPlayIndex(0);
        }
        // 将当前的播放进度进行更新
        if (tvPlayListener != null && currentVideoList != null) {
            // The d_4 check keeps the get in range; with 4 videos, d_4 may be 0 to 3.
            if (!playingTimeLine.isEmpty() && d_4 <= currentVideoList.size() - 1) {
                final HairBallTvModel.VideoInfo lastPlayVideoInfo = currentVideoList.get(d_4);
                tvPlayListener.onVideoPlay(playingTagId, playingTimeLine, lastPlayVideoInfo);
            }
        }
        {
            ArrayList<HairBallTvModel.VideoInfo> playVideoList = tvModel.getPrePlayVideoList();
            // Prefetches the next cover only when index d_4 + 1 exists: with 5 videos, d_4 3 gives
            // 3 <= 3 and prefetches index 4, while d_4 4 skips.
            if (playVideoList != null && playVideoList.size() - 2 >= d_4) {
                HairBallTvModel.VideoInfo nextVideoInfo = playVideoList.get(d_4 + 1);
                String coverUrl = CommonUtils.getThumbnailUrl(nextVideoInfo.getCoverUrl(), UiUtils.getScreenWidth() / 16, UiUtils.getScreenHeight() / 16, 20);
                ImageLoader.with(getContext())
                        .load(coverUrl, (ImageListener) null)
                        .commit();
            }
        }
    }

    /**
     * Moves to the next entry, or at the last entry switches to the model's pre-play list or
     * reports the end. playIndex returns true only when the entry was marked by setErrorUrl; a
     * successful address lookup starts playback later from playWithFallback.
     */
    @Override
    public void r() {
        resetPlayingState();
        an();
        if (detailTitleLayout.getVisibility() == VISIBLE) {
            hideDetailTitleAnimated();
        }
        if (c.size() - 1 == d_4) {
            c.clear();
            d_4 = 0;
            ArrayList<HairBallTvModel.VideoInfo> playVideoList = tvModel.getPrePlayVideoList();
            if (playVideoList != null) {
                // Moves the first three pre-play index entries into the current index before
                // clearing the pre-play index, so setCurPlayIndex in playIndex reads the new tag
                // and time line.
                System.arraycopy(tvModel.getPrePlayIndex(), 0, tvModel.getCurrentPlayIndex(), 0, 3);
                tvModel.clearPrePlayIndex();

                for (int i = 0; i < playVideoList.size(); i++) {
                    HairBallTvModel.VideoInfo videoInfo = playVideoList.get(i);
                    c.add(new com.c.a.b.b_2(videoInfo.getLinkUrl(), videoInfo.getName()));
                }
                boolean playIndex = playIndex(c, true, 0, false);
                if (playIndex) {
                    clickPlayButton();
                }
            } else {
                // No pre-play list means the list has ended, and the listener is told with
                // shouldLoadNext false.
                if (tvPlayListener != null) {
                    tvPlayListener.onPlayListEnd(false);
                }
            }
        } else {
            playIndex(c, false, d_4 + 1, false);
        }
    }

    /**
     * Gives the disabled look used while an address is resolved or after an error: progress reset
     * to 0, ax and as disabled at half opacity, and the description cleared and hidden.
     */
    public void resetPlayingState() {
        ab();

        ax.setProgress(0);
        ax.setEnabled(false);
        as.setEnabled(false);
        ax.setAlpha(0.5f);
        aw.setVisibility(GONE);
        as.setVisibility(VISIBLE);
        as.setAlpha(0.5f);
        aB.setAlpha(0.5f);
        aC.setAlpha(0.5f);
        aD.setAlpha(0.5f);
        a(I, INVISIBLE);
        a(descriptionLayout, INVISIBLE);
        descriptionText.setText("");
        descriptionDetailButton.setVisibility(INVISIBLE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_video_tv;
    }

    /**
     * An index outside the list returns false and changes nothing; for example a list of 3 with
     * index 5 does nothing. releaseRequests runs first so an earlier request cannot finish into
     * the new entry. Landscape stays disabled until playWithFallback or handlePlayFailure enables
     * it again.
     */
    private boolean playIndex(List<com.c.a.b.b_2> playList, final boolean firstAttach, final int index, final boolean showPlaySate) {
        boolean play = false;
        if (playList.size() > index) {
            releaseRequests();
            setLandEnable(false);
            tvModel.setCurPlayIndex(tvModel.getCurrentPlayIndex()[0], tvModel.getCurrentPlayIndex()[1], index);
            final com.c.a.b.b_2 currentVideo = playList.get(index);
            final HairBallTvModel.VideoInfo lastPlayVideoInfo = tvModel.getCurPlayVideoInfo();
            boolean showErrorView = false;
            // A missing VideoInfo or empty sid cannot be resolved, so the entry is marked and
            // given to the superclass at once. Otherwise the request runs asynchronously and this
            // returns false.
            if (lastPlayVideoInfo == null || TextUtils.isEmpty(lastPlayVideoInfo.getSid())) {
                showErrorView = true;
                setErrorUrl(currentVideo);
            } else {
                showErrorView = false;
                requestPlayUrl(playList, index, showPlaySate, currentVideo, lastPlayVideoInfo, false);
            }

            if (showErrorView) {
                if (showPlaySate) {
                    super.r();
                    play = false;
                } else {
                    play = super.a(playList, firstAttach, index);
                }
            }
        }
        return play;
    }

    private void requestPlayUrl(final List<com.c.a.b.b_2> playList, final int index, final boolean showPlaySate, final com.c.a.b.b_2 currentVideo, final HairBallTvModel.VideoInfo lastPlayVideoInfo, final boolean firstAttach) {
        requestSubscription = HairballApi.getPlayUrl(lastPlayVideoInfo.getSid(), firstAttach, new ErrorHandlingSubscriber(getContext()) {

            public void handleResponse(JSONObject o) {
                super.onNext(o);
                String playUrl = o.getString("playUrl");
                if (TextUtils.isEmpty(playUrl)) {
                    handlePlayFailure(currentVideo, showPlaySate, playList, false, index);
                } else if ("qqVideo".equals(o.getString("toDo"))) {
                    // 腾讯视频需再请求一次，从返回内容中解析出真实播放地址
                    Request request = new Request.Builder().url(playUrl).get().build();
                    // OkHttp runs enqueue callbacks on a background thread, which is why
                    // playWithFallback and handlePlayFailure check for the main thread.
                    parseCall = NetworkClient.getPlainClient().newCall(request);
                    parseCall.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            handlePlayFailure(currentVideo, showPlaySate, playList, false, index);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            try {
                                String content = response.body().string();
                                if (response.body() == null || TextUtils.isEmpty(content)) {
                                    throw new Exception();
                                } else {
                                    // The response may wrap its JSON in other text, so the
                                    // substring from the first opening brace through the last
                                    // closing brace is parsed. A reply with no braces, or with a
                                    // missing field anywhere along vl, vi and entry 0, throws and
                                    // ends in handlePlayFailure.
                                    int startIndex = content.indexOf("{");
                                    int endIndex = content.lastIndexOf("}");
                                    if (startIndex == -1 || endIndex == -1) {
                                        throw new Exception();
                                    } else {
                                        String result = content.substring(startIndex, endIndex + 1);
                                        JSONObject jsonObject = JSONObject.parseObject(result);
                                        JSONObject vl = jsonObject.getJSONObject("vl");
                                        JSONArray vi = vl.getJSONArray("vi");
                                        JSONObject qqVideoInfo = (JSONObject) vi.get(0);
                                        String fn = qqVideoInfo.getString("fn");
                                        String fvkey = qqVideoInfo.getString("fvkey");
                                        String videoUrl = String.format("http://video.dispatch.tc.qq.com/%s?sdtfrom=v1010&guid=YOUR_GUID&vkey=%s", fn, fvkey);
                                        playWithFallback(videoUrl, currentVideo, playList, index, false);
                                    }
                                }

                            } catch (Exception e) {
                                handlePlayFailure(currentVideo, showPlaySate, playList, false, index);
                            }
                        }
                    });
                } else {
                    Log.e("bug修复", "要设置的url: " + o.getString("playUrl"));
                    playWithFallback(o.getString("playUrl"), currentVideo, playList, index, false);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Network or server errors go through the base subscriber's handling and then mark
                // the entry as failed.
                super.onError(error);
                handlePlayFailure(currentVideo, showPlaySate, playList, false, index);
            }

            @Override
            public void onNext(Object o) {
                // Every emitted item is cast to JSONObject; any other type throws
                // ClassCastException here.
                handleResponse((JSONObject) o);
            }
        });

        addSubscription(requestSubscription);
    }

    private void handlePlayFailure(final com.c.a.b.b_2 currentVideo, final boolean showPlaySate, final List<com.c.a.b.b_2> playList, final boolean firstAttach, final int index) {

        // If c no longer holds currentVideo, the list was cleared or rebuilt after this request
        // started, so the late result is dropped and must not start playback.
        if (!c.contains(currentVideo)) {
            return;
        }
        // The superclass calls must run on the main thread, so a background caller schedules the
        // same steps. With showPlaySate the marked entry goes to super.r(); otherwise the list is
        // handed to super and the start button is pressed.
        if (!TaskScheduler.isMainThread()) {
            TaskScheduler.schedule(() -> {
                setErrorUrl(currentVideo);
                if (showPlaySate) {
                    HairBallTVView.super.r();
                } else {
                    HairBallTVView.super.a(playList, firstAttach, index);
                    clickPlayButton();
                }
                setLandEnable(true);
            });
        } else {

            {
                setErrorUrl(currentVideo);
                if (showPlaySate) {
                    HairBallTVView.super.r();
                } else {
                    HairBallTVView.super.a(playList, firstAttach, index);
                    clickPlayButton();
                }
                setLandEnable(true);
            }
        }
    }

    /**
     * Applies a resolved play URL to currentVideo and starts playback. The same contains check
     * drops results for a list that has since been replaced.
     */
    private void playWithFallback(final String urlStr, final com.c.a.b.b_2 currentVideo, final List<com.c.a.b.b_2> playList, final int index, final boolean shouldLoadNext) {
        // Stores the resolved address on the entry, hands the list to the superclass and starts
        // it. On the main thread the start-button click is delayed by 50 ms, while the scheduled
        // runnable clicks immediately after handing over the list.
        if (!c.contains(currentVideo)) {
            return;
        }
        if (!TaskScheduler.isMainThread()) {
            TaskScheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    currentVideo.a(urlStr);
                    HairBallTVView.super.a(playList, shouldLoadNext, index);
                    clickPlayButton();
                    setLandEnable(true);
                }
            });
        } else {
            currentVideo.a(urlStr);
            HairBallTVView.super.a(playList, shouldLoadNext, index);
            TaskScheduler.scheduleDelayedOnMain(new Runnable() {
                @Override
                public void run() {
                    clickPlayButton();
                }
            }, 50);

            setLandEnable(true);
        }
    }

    public void setActivity(BaseActivity contextInstance) {
        this.baseActivity = contextInstance;
    }

    /**
     * The model sends Integer codes. Codes 1 and 6 force a rebuild from the pre-play time line
     * starting at index 0, 2 only logs, 3 rebuilds starting at the category's saved position, and
     * 4 ends playback and shows the done panel; any other value is ignored.
     */
    class PlaylistObserver implements Observer {

        /**
         * This method is called whenever the observed object is changed. An
         * application calls an <tt>Observable</tt> object's
         * <code>notifyObservers</code> method to have all the object's
         * observers notified of the change.
         *
         * @param o    the observable object.
         * @param arg  an argument passed to the <code>notifyObservers</code>
         */
        @Override
        public void update(Observable o, Object arg) {
            if (!(arg instanceof Integer)) {
                Dispatcher.log("未知类型");
                return;
            } else {
                int state = (int) arg;
                switch (state) {
                    case 1://强制更新
                    case 6: {
                        Dispatcher.log("强制更新");

                        // c is created when null, and y() runs before the list is cleared.
                        if (c == null) {
                            c = new ArrayList<>();
                        }
                        y();
                        c.clear();
                        final String[] prePlayIndex = tvModel.getPrePlayIndex();
                        // Entry 0 of the pre-play index must parse as an int or this throws
                        // NumberFormatException; the rebuild only proceeds for a positive tag id,
                        // a non-empty time line, a found category and a time line with at least
                        // one video.
                        playingTagId = Integer.parseInt(prePlayIndex[0]);
                        playingTimeLine = prePlayIndex[1];
                        if (playingTagId > 0 && !TextUtils.isEmpty(playingTimeLine)) {
                            final HairBallTvModel.CategoryTag tagCategory = tvModel.findTagCategory(playingTagId);
                            if (tagCategory != null) {
                                final HairBallTvModel.TimeLine timeLine = tagCategory.findTimeLine(playingTimeLine);
                                if (timeLine != null && timeLine.getVideoList() != null && timeLine.getVideoList().size() > 0) {
                                    currentVideoList = timeLine.getVideoList();
                                    for (int i = 0; i < currentVideoList.size(); i++) {
                                        HairBallTvModel.VideoInfo videoInfo = currentVideoList.get(i);
                                        c.add(new com.c.a.b.b_2(videoInfo.getLinkUrl(), videoInfo.getName()));
                                    }
                                    // Four pre-play index entries are copied into the current
                                    // index before the pre-play index is cleared, so playIndex's
                                    // setCurPlayIndex reads the new tag and time line.
                                    System.arraycopy(tvModel.getPrePlayIndex(), 0, tvModel.getCurrentPlayIndex(), 0, 4);
                                    tvModel.clearPrePlayIndex();
                                    boolean shouldLoadNext = false;
                                    if (playIndex(c, shouldLoadNext, 0, false)) {
                                        clickPlayButton();
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 2: {
                        Dispatcher.log("预更新");
                        break;
                    }
                    // Same rebuild as the forced update, except that currentVideoList is not
                    // reassigned and playback starts at entry 1 of the category's last play info.
                    case 3:
                    {
                        y();
                        c.clear();
                        final String[] prePlayIndex = tvModel.getPrePlayIndex();
                        playingTagId = Integer.parseInt(prePlayIndex[0]);
                        playingTimeLine = prePlayIndex[1];
                        if (playingTagId > 0 && !TextUtils.isEmpty(playingTimeLine)) {
                            final HairBallTvModel.CategoryTag tagCategory = tvModel.findTagCategory(playingTagId);
                            if (tagCategory != null) {
                                final HairBallTvModel.TimeLine timeLine = tagCategory.findTimeLine(playingTimeLine);
                                if (timeLine != null && timeLine.getVideoList() != null && timeLine.getVideoList().size() > 0) {
                                    final ArrayList<HairBallTvModel.VideoInfo> videoList = timeLine.getVideoList();
                                    for (int i = 0; i < videoList.size(); i++) {
                                        HairBallTvModel.VideoInfo videoInfo = videoList.get(i);
                                        c.add(new com.c.a.b.b_2(videoInfo.getLinkUrl(), videoInfo.getName()));
                                    }
                                    System.arraycopy(tvModel.getPrePlayIndex(), 0, tvModel.getCurrentPlayIndex(), 0, 4);
                                    tvModel.clearPrePlayIndex();
                                    boolean shouldLoadNext = false;
                                    Dispatcher.log("跳转测试,数据源发生改变: 播放标签:" + tagCategory.getTagName() + "      position:" + tagCategory.getLastPlayVideoInfo()[1]);
                                    if (playIndex(c, shouldLoadNext, tagCategory.getLastPlayVideoInfo()[1], false)) {
                                        clickPlayButton();
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 4://播放完毕
                    {
                        y();
                        // Seeking to the duration moves the player to its end before the view
                        // switches to state 6 and shows the done panel.
                        AbstractMediaPlayer mediaPlayer = com.c.a.b_2.a().l();
                        if (mediaPlayer != null) {
                            mediaPlayer.seekTo(mediaPlayer.getDuration());
                        }
                        HairBallTVView.this.setStateAndUi(6);
                        HairBallTVView.this.setPlayDoneVisible(true);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 设置控件可见性；底部栏显示时同时显示简介，隐藏简介时简介布局始终隐藏
     */
    @Override
    protected void a(View view, int visibility) {
        if (view == null) {
            return;
        }
        view.setVisibility(visibility);
        if (visibility == VISIBLE && view.getId() == R.id.layout_bottom) {
            a(descriptionLayout, visibility);
        }

        if (view.getId() == R.id.layout_bottom && aw != null && aw.getTag() instanceof Boolean && (Boolean) aw.getTag()) {
            aG.setVisibility(VISIBLE);
        }

        switch (view.getId()) {
            case R.id.layout_description:
                if (ba) {
                    view.setVisibility(GONE);
                } else {
                    view.setVisibility(visibility);
                }
                break;
        }
    }

    @Override
    protected void a() {
        // After super, aG is shown and the description follows ba, GONE when ba is true.
        super.a();
        a(aG, View.VISIBLE);
        a(descriptionLayout, ba ? GONE : VISIBLE);
    }

    /**
     * Returns false only when the title is not visible; it returns true even when an animation is
     * running and no new one starts. The shrink pivots 42dp in from the right edge at the text's
     * bottom, and on end the layout goes GONE and ad() runs.
     */
    public boolean hideDetailTitleAnimated() {
        if (detailTitleLayout.getVisibility() != VISIBLE) {
            return false;
        }
        if (detailAnimation == null || detailAnimation.hasEnded()) {
            detailAnimation = new ScaleAnimation(
                    1, 0,
                    1, 0,
                    UiUtils.getScreenWidth() - AppUtils.dpToPx(42),
                    detailTitleText.getHeight() + detailTitleText.getTranslationY());
            detailAnimation.setDuration(300);
            detailAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    detailTitleLayout.setVisibility(GONE);
                    ad();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            detailTitleText.startAnimation(detailAnimation);
        }
        return true;
    }

    private void showDetailTitle(int bottomViewLocationY) {
        // A non-positive y, such as a button not yet on screen, is ignored.
        if (bottomViewLocationY <= 0) {
            return;
        }
        if (detailAnimation == null || detailAnimation.hasEnded()) {
            // 显示之前,先将y轴方向上的偏移量清除（如果有的话）
            detailTitleText.setTranslationY(0.0F);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) detailTitleText.getLayoutParams();
            // The bottom margin is the screen height minus the button's y, so the title's bottom
            // meets the button; 1920 minus 1500 gives 420.
            params.bottomMargin = UiUtils.getScreenHeight() - bottomViewLocationY;
            detailTitleText.setLayoutParams(params);
            detailTitleLayout.setOnClickListener(v -> {
                hideDetailTitleAnimated();
            });
            // Posting defers the reveal until the new margin is laid out, so getHeight returns the
            // measured height; a height of 0 falls back to a 100dp pivot.
            detailTitleText.post(new Runnable() {
                @Override
                public void run() {
                    detailTitleLayout.setVisibility(VISIBLE);
                    final int height = detailTitleText.getHeight();
                    detailAnimation = new ScaleAnimation(
                            0, 1,
                            0, 1,
                            UiUtils.getScreenWidth() - AppUtils.dpToPx(42),
                            height == 0 ? AppUtils.dpToPx(100) : height);
                    detailAnimation.setDuration(300);
                    detailTitleText.startAnimation(detailAnimation);
                }
            });
        }
    }

    private void refreshDescription() {
        // Only runs when d_4 indexes into c. The description is hidden when ba is true, the entry
        // is null or b() is empty, and the detail title layout is closed in every case.
        if (d_4 < c.size()) {
            final com.c.a.b.b_2 currentVideo = c.get(d_4);
            if (ba || currentVideo == null || TextUtils.isEmpty(currentVideo.b())) {
                a(descriptionLayout, GONE);
            } else {
                a(descriptionLayout, VISIBLE);
                descriptionText.setText(currentVideo.b());
                // After layout, the detail button shows only if the first line was ellipsized,
                // that is getEllipsisCount(0) is above zero; with no layout or no lines it stays
                // hidden.
                descriptionText.post(() -> {
                    Layout layout = descriptionText.getLayout();
                    if (layout != null && layout.getLineCount() > 0) {
                        int ellipsisCount = layout.getEllipsisCount(0);
                        if (ellipsisCount > 0) {
                            descriptionDetailButton.setVisibility(VISIBLE);
                            return;
                        }
                    }
                    descriptionDetailButton.setVisibility(GONE);
                });
                detailTitleText.setText(currentVideo.b());
            }
            detailTitleLayout.setVisibility(GONE);
        }
    }

    /**
     * 让本控件持有播放器, 播放器事件交给它
     */
    public void initPlayer() {
        // Passes this view to com.c.a.b_2.a().a(...).
        com.c.a.b_2.a().a(this);
    }

    /**
     * Set only when a disconnect happens while aN is 2, and cleared on every reconnect.
     */
    private boolean pausedByNetwork;

    // 断网时暂停, 恢复网络后只继续因断网暂停的播放
    public void onNetworkDisconnected() {
        if (aN == 2) {
            y();
            pausedByNetwork = true;
        }
    }

    public void onNetworkConnected() {
        // Resumes only if the pause came from a disconnect and aN is still 5, so playback paused
        // by the user stays paused.
        if (pausedByNetwork && aN == 5) {
            resume();
        }
        pausedByNetwork = false;
    }

    // 取消未完成的地址请求并释放播放器
    public void releasePlayer() {
        releaseRequests();
        an();
    }

    public void resetProgress() {
        // Calls the same four-argument progress method used during handoff, with all zeros.
        a(0, 0, 0, 0);
    }

    public void releaseRequests() {
        // Each handle is nulled after it is cancelled, so a later call does not cancel it again.
        if (requestSubscription != null && !requestSubscription.isUnsubscribed()) {
            requestSubscription.unsubscribe();
            requestSubscription = null;
        }
        if (parseCall != null && !parseCall.isCanceled()) {
            parseCall.cancel();
            parseCall = null;
        }
    }

    private void addSubscription(Subscription subscription) {
        if (baseActivity != null) {
            baseActivity.addSubscription(subscription);
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Gives H the same visibility as this view on every change; both branches set the same
        // value.
        if (H != null) {
            if (visibility == VISIBLE) {
                H.setVisibility(View.VISIBLE);
            } else {
                H.setVisibility(visibility);
            }
        }
    }
}
