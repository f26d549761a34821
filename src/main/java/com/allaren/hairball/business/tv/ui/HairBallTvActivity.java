/*
 * Plays a categorised video channel: categories and their dated timelines are fetched into one
 * shared HairBallTvModel, which the video view plays from and which notifies this screen through
 * an observer. When a video list ends, the view asks for the next timeline. That timeline is taken
 * from the model if it already holds videos, or else fetched by date key and then loaded as a time
 * range. A horizontal tag list picks the category, and its current position is kept in the
 * RecyclerView's tag. Like, share, timeline picker, network events, orientation changes and
 * start/stop pausing all work around this flow, with a high and a low error overlay.
 */
package com.allaren.hairball.business.tv.ui;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.c.a.c.g;
import com.allaren.base.cache.DiskCache;
import com.allaren.base.util.NetworkStateUtils;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.util.TaskScheduler;
import com.allaren.base.widget.recycler.decoration.DividerDecoration;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.business.tv.adapter.TvTagAdapter;
import com.allaren.hairball.business.tv.receiver.HeadsetPlugReceiver;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.component.share.ShareDialogHelper;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.HairBallTvModel;
import com.allaren.hairball.model.entity.tv.HairBallTVTimeLineBean;
import com.allaren.hairball.model.event.cache.ToggleEvent;
import com.allaren.hairball.model.response.HairBallTvTimeRangeVideoResponse;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.api.NetworkClient;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.NoOpShareListener;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.hairball.widget.video.ClickView;
import com.allaren.hairball.widget.video.FloatView;
import com.allaren.hairball.widget.video.HairBallTVView;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;

/**
 * 毛球TV播放页面
 */

public class HairBallTvActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created only 500 ms after initVideoView runs, so it is null before that; onBackPressed and
     * onConfigurationChanged check for null. onDestroy releases it and sets it back to null.
     * Because it is static, it outlives the instance until then.
     */
    public static g orientationUtils;

    private HairBallTVView videoView;
    private RecyclerView tagRecyclerView;
    private ImageView collapseButton;
    private ImageView shareButton;
    private ClickView collectButton;
    private View timelineButton;
    private View btnGroupLayout;
    private View rootView;
    private TvTagAdapter tagAdapter;
    /**
     * Starts true. While true, the next toggle animates the translation from tagListHeight to 0;
     * while false, it animates from 0 to tagListHeight. The flag flips only when an animation
     * ends.
     */
    private boolean tagListExpanded = true;
    /**
     * tagListHeight is set to 116dp in initVideoView. animDuration (ms) drives both the slide and
     * the collapse icon's cross-fade, so the two finish together.
     */
    private int tagListHeight, animDuration = 300;
    private HairBallTvModel model = new HairBallTvModel();
    /**
     * Set in onStop only when the player was actually playing, then read and cleared in onStart.
     */
    private boolean wasPlayingOnStop;
    /**
     * Reused by every showLikeAnim call to receive screen coordinates; each call overwrites both
     * slots.
     */
    private int[] locationBuffer = new int[2];

    private View errorLowLayout;
    private View errorHighLayout;
    private TextView errorHintText;
    /**
     * Set by onVideoPlay and cleared when the model notifies the value 5. toggleLike reads and
     * flips its like flag.
     */
    public HairBallTvModel.VideoInfo currentVideo;

    private com.allaren.hairball.widget.video.FloatView likeAnimView;

    private HeadsetPlugReceiver headsetReceiver;

    /**
     * Kept so onConfigurationChanged can check whether it is showing, dismiss it on entering
     * fullscreen and reopen it afterwards.
     */
    private TimeLineDialog timelineDialog;

    private Dialog shareDialog;

    // 弹窗恢复状态: 0不重启, 1重启时执行分享, 2重启时执行时间轴
    private int restoreDialogState = 0;

    /**
     * Kept in its own field and unsubscribed in onDestroy.
     */
    private Subscription eventSubscription;

    //加载最新数据成功，得到某个category最新数据后，需要请求这个category最新数据的timerange
    private void loadLatestTimeLine() {
        // Fetches timelines with an empty date key and the true flag. An empty result either falls
        // back to the first cached timeline or shows the play-done overlay. A non-empty result is
        // merged and its time range loaded without autoplay.
        HairBallTvModel.CategoryTag category = model.getPlayingCategory();
        if (category != null) {
            addSubscription(HairballApi.getTimeLine(category.getTagId(), "", true, new ErrorHandlingSubscriber<ListResponse<HairBallTVTimeLineBean>>(self) {
                @Override
                public void onNext(ListResponse<HairBallTVTimeLineBean> response) {
                    super.onNext(response);
                    if (response != null && response.getList() != null) {
                        if (response.getList().size() == 0) {
                            //说明这个category下没有项目了
                            videoView.resetPlayingState();
                            ArrayList<HairBallTvModel.TimeLine> timeLines = category.getTimeLines();
                            if (timeLines != null && timeLines.size() > 0) {
                                // The fallback is the first cached timeline, at index 0, but only
                                // if it has videos. The return skips the "no newer videos" toast
                                // and the done overlay.
                                HairBallTvModel.TimeLine timeLine = timeLines.get(0);
                                if (timeLine != null && timeLine.getVideoList() != null && timeLine.getVideoList().size() > 0) {
                                    model.setPrePlayIndex(model.getPlayingTagId(), timeLine.getTimeStr(), 0);
                                    model.notifyForceRefresh();
                                    return;
                                }
                            }
                            videoView.setPlayDoneVisible(true);
                            ToastUtils.showToast("没有最新的视频了");
                            return;
                        }

                        model.addTimeLineResponse(response, category, true);
                        // The date key is the category's last request max time after the merge.
                        // Because tagId is not -1, loadTimeRange only merges into the model and
                        // does not rebuild the tag list.
                        loadTimeRange(category.getTagId(), category.getLastRequestMaxTime(), false);

                    } else {
                        // A null response or null list shows the low overlay with its retry
                        // button.
                        showError(false, "", true);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    showError(false, "", true);
                }
            }));
        } else {
            videoView.setPlayDoneVisible(true);
            ToastUtils.showToast("标签信息为空");
        }
    }

    /**
     * 切换Tag悬浮窗状态
     */
    private void toggleTagList() {
        // Guard against toggling with no tags loaded.
        if (model == null || model.getTagList() == null || model.getTagList().isEmpty()) {
            ToastUtils.showToast("没有标签可以展示");

            return;
        }

        // Disabled for the duration of the animation so a second tap can't start an overlapping
        // one; re-enabled on end or cancel.
        collapseButton.setEnabled(false);
        TransitionDrawable transition = (TransitionDrawable) collapseButton.getDrawable();
        transition.setCrossFadeEnabled(true);
        // Example: expanded with tagListHeight 116dp on a density-2 screen animates 232px to 0;
        // collapsed animates 0 to 232px.
        ValueAnimator animator = ValueAnimator.ofInt(tagListExpanded ? tagListHeight : 0, tagListExpanded ? 0 : tagListHeight)
                .setDuration(animDuration);

        // The same offset goes to the button group, the tag list and the player controls, so all
        // three move as one.
        animator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            btnGroupLayout.setTranslationY(value);
            tagRecyclerView.setTranslationY(value);
            videoView.setControlsTranslationY(value);

        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The icon transition direction is chosen from the flag before it flips at the
                // end.
                if (tagListExpanded) {
                    transition.startTransition(animDuration);
                } else {
                    transition.reverseTransition(animDuration);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                collapseButton.setEnabled(true);
                // The flag flips only on a normal end. On cancel it is left unchanged, so the next
                // toggle repeats the same direction.
                tagListExpanded = !tagListExpanded;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                collapseButton.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animator.start();
    }

    //注册耳机插拔广播接收器
    private void registerHeadsetReceiver() {
        // Registered in initData and unregistered in onDestroy; it listens for headset plug
        // broadcasts.
        headsetReceiver = new HeadsetPlugReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.HEADSET_PLUG");
        registerReceiver(headsetReceiver, intentFilter);
    }

    private void unregisterHeadsetReceiver() {
        // The null check covers onDestroy running before initData registered anything.
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
        }
    }

    /**
     * A tagId of -1 with an empty dateKey is the initial full load: it fills the model and builds
     * the tag list. Any other combination only merges the result into the model. Failures during
     * autoplay are silent.
     */
    private void loadTimeRange(final int tagId, String dateKey, boolean autoPlay) {

        addSubscription(HairballApi.getTimeRangeVideos(tagId, dateKey, new ErrorHandlingSubscriber<HairBallTvTimeRangeVideoResponse>(self) {
            @Override
            public void onNext(HairBallTvTimeRangeVideoResponse response) {
                super.onNext(response);
                hideLoading();
                hideError();
                if (response != null) {
                    HairBallTvModel.transformTimeRangeList(response, model, autoPlay, tagId);
                    // Loads for a specific tag or date end here; only the initial load goes on to
                    // set up tags.
                    if (tagId != -1 || !TextUtils.isEmpty(dateKey)) {
                        return;
                    }
                    // No tags at all shows the high overlay with the no-tag message and no retry
                    // button.
                    if (model.getTagList().isEmpty()) {
                        showError(true, getResources().getString(R.string.tv_error_video_no_tag), false);
                        return;
                    }

                    if (model.getTagList().size() > 0) {
                        tagAdapter.setTags(model.getTagList());

                        // The tag list is revealed 500 ms later through toggleTagList, sliding the
                        // controls up from their initial offset.
                        TaskScheduler.scheduleDelayedOnMain(() -> toggleTagList(), 500L);

                    }

                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                hideLoading();
                // A failed background advance stays silent so it does not cover the video that is
                // still playing.
                if (autoPlay) {
                    return;
                }
                // A failed initial load uses the high overlay; a failed per-category load uses the
                // low one. Both offer retry.
                if (tagId == -1) {
                    showError(true, getResources().getString(R.string.tv_get_data_error), true);
                } else {
                    showError(false, "", true);
                }
            }
        }));
    }

    // 播放当前category下的下一个timeLine, 本地没有数据时从网络拉取
    private void playNextTimeLine(final boolean autoPlay) {
        // The playing tag and its date key locate the current timeline inside the cached category.
        final int tagId = model.getPlayingTagId();
        final String lastPlayKeyDate = model.getPlayingKeyDateStr();
        HairBallTvModel.CategoryTag category = model.findTagCategory(tagId);
        if (category == null) {
            return;
        }


        ArrayList<HairBallTvModel.TimeLine> timeLines = category.getTimeLines();
        if (timeLines == null) {
            return;
        }
        // Linear search by exact timeStr match; -1 means the playing date is not cached.
        int foundIndex = -1;
        for (int i = 0; i < timeLines.size(); i++) {
            HairBallTvModel.TimeLine timeLine = timeLines.get(i);
            String timeStr = timeLine.getTimeStr();
            if (timeStr.equals(lastPlayKeyDate)) {
                foundIndex = i;
                break;
            }
        }

        // Goes to the network when the playing timeline is missing or is the last cached one.
        // Example: with 3 cached timelines, index 2 fetches (2 >= 2), while index 0 moves on to
        // cached index 1.
        if (foundIndex == -1 || foundIndex >= timeLines.size() - 1) {
            addSubscription(HairballApi.getTimeLine(tagId, lastPlayKeyDate, false, new ErrorHandlingSubscriber<ListResponse<HairBallTVTimeLineBean>>(self) {
                @Override
                public void onNext(ListResponse<HairBallTVTimeLineBean> response) {
                    super.onNext(response);
                    if (response != null && response.getList() != null) {
                        List<HairBallTVTimeLineBean> list = response.getList();

                        // An empty list means there is no later timeline. The done overlay appears
                        // only for a manual request.
                        if (list.size() == 0) {  //已经是最后一个被选中的timeLine了,没有新的timeLine了
                            if (!autoPlay) {
                                videoView.setPlayDoneVisible(true);
                            }
                            return;
                        }
                        HairBallTvModel.CategoryTag category = model.getPlayingCategory();
                        if (category != null) {
                            model.addTimeLineResponse(response, category, false);
                        }
                        // Only the first returned timeline is loaded, by its date key, keeping the
                        // caller's autoplay flag.
                        HairBallTVTimeLineBean bean = list.get(0);
                        loadTimeRange(tagId, bean.getDatekey(), autoPlay);

                    } else {
                        showError(false, "", true);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    showError(false, "", true);
                }
            }));
        } else {
            // The next cached timeline either still needs its videos loaded or starts at video
            // index 0. notifyForceRefresh is sent only for non-autoplay calls.
            HairBallTvModel.TimeLine timeLine = timeLines.get(foundIndex + 1);
            ArrayList<HairBallTvModel.VideoInfo> videos = timeLine.getVideoList();
            if (videos == null || videos.isEmpty()) {
                loadTimeRange(tagId, timeLine.getTimeStr(), autoPlay);
            } else {
                model.setPrePlayIndex(tagId, timeLine.getTimeStr(), 0);
                if (!autoPlay) {
                    model.notifyForceRefresh();
                }
            }
        }
    }

    /**
     * Disables landscape while an overlay is shown; hideError re-enables it. The retry button
     * comes from the overlay's tag, set in initView. Only the high overlay shows a message.
     */
    private void showError(boolean isHigh, String error, boolean needRetry) {

        videoView.setLandEnable(false);
        if (isHigh) {
            errorHighLayout.setVisibility(View.VISIBLE);
            errorHintText.setText(error);
            ((View) errorHighLayout.getTag()).setVisibility(needRetry ? View.VISIBLE : View.GONE);
        } else {
            errorLowLayout.setVisibility(View.VISIBLE);
            ((View) errorLowLayout.getTag()).setVisibility(needRetry ? View.VISIBLE : View.GONE);
        }
    }

    //显示点赞动画，
    //itemCount=-1代表是长按点赞功能,则需要FloatView进行不间断点赞
    //其他值代表单次点赞动画
    private void showLikeAnim(int itemCount) {
        // The start point is the button's horizontal centre, at its top offset by its end padding;
        // the target is 350dp straight above. Example: button at (100,800), width 60, end padding
        // 10 gives start (130,810); at density 3 the target is y = 810 - 1050 = -240.
        collectButton.getLocationOnScreen(locationBuffer);
        locationBuffer[0] += (collectButton.getWidth() / 2);
        locationBuffer[1] += collectButton.getPaddingEnd();
        int targetY = (int) (locationBuffer[1] - AppUtils.dpToPx(350f));
        likeAnimView.setPoints(new Point(locationBuffer[0], locationBuffer[1]),
                new Point(locationBuffer[0], targetY),
                locationBuffer[0]);

        // -1 starts a continuous stream that runs until likeAnimView.stop() in onLongPressEnd; any
        // other value spawns that many items once.
        if (itemCount != -1) {
            likeAnimView.spawnItems(0, itemCount);
        } else {//长按点赞
            likeAnimView.startAnimation(0);
        }
    }

    // 点赞或取消点赞当前视频
    private void toggleLike() {
        // Needs a network connection, a current video and a logged-in user, in that order, each
        // failing with its own toast.
        if (!NetworkStateUtils.isConnected(self)) {
            ToastUtils.showToast("请检查网络");
            return;
        }
        if (currentVideo == null) {
            ToastUtils.showToast("无法点赞");
            return;
        }
        if (!UserSession.isLoggedIn()) {
            ToastUtils.showToast("请先登录");
            return;
        }
        boolean like = currentVideo.isLike();
        // The icon and the local like flag change straight away, before the request answers. The
        // float animation plays only when liking.
        if (like) {
            collectButton.setImageResource(R.drawable.ic_tv_un_like);
            addSubscription(HairballApi.unlikeVideo(currentVideo.getId(), new ErrorHandlingSubscriber<String>(self)));
        } else {
            collectButton.setImageResource(R.drawable.ic_tv_like);
            addSubscription(HairballApi.likeVideo(currentVideo.getId(), new ErrorHandlingSubscriber<String>(self)));
            showLikeAnim(3);
        }
        currentVideo.setLike(!like);
    }

    private void initVideoView() {
        // 视频绑定数据
        videoView.setTvModel(model);
        // Scheduled 500 ms after setup and held through addSubscription. Until it runs,
        // orientationUtils stays null and the fullscreen button is not wired.
        addSubscription(TaskScheduler.scheduleDelayedOnMain(() -> {
            orientationUtils = new g(HairBallTvActivity.this, videoView);
            orientationUtils.a(false);
            orientationUtils.b(true);
            videoView.getFullscreenButton().setEnabled(false);
            videoView.getFullscreenButton().setOnClickListener(v -> {
                orientationUtils.a();
                videoView.a(HairBallTvActivity.this, false, true);
            });

        }, 500L));

        videoView.setRotateViewAuto(false);
        videoView.setLockLand(false);
        videoView.setShowFullAnimation(false);
        videoView.setNeedLockFull(false);
        videoView.e(false);
        videoView.c(false);
        videoView.setShowShareButton(false);
        videoView.setThumbPlay(false);
        videoView.setStandardVideoAllCallBack(new com.allaren.hairball.utils.helper.NoOpLogger() {
            @Override
            public void a(String url, Object... objects) {
                super.a(url, objects);
                onBackPressed();
            }

            @Override
            public void a(String url, boolean isPortrait) {
                super.a(url, isPortrait);
                orientationUtils.a(!isPortrait);
            }

            @Override
            public void a(String url) {
                // Acts only when the view's current state equals 2.
                if (videoView.getCurrentState() == 2) {
                    videoView.j();
                }
            }
        });
        videoView.setAlpha(1.0f);

        videoView.initPlayer();

        // The controls start shifted down by the tag list height, matching tagListExpanded = true,
        // so the first toggle slides them up into view.
        tagListHeight = (int) AppUtils.dpToPx(116f);
        videoView.setControlsTranslationY(tagListHeight);
    }

    /**
     * Undoes showError: restores landscape and hides both overlays.
     */
    private void hideError() {
        videoView.setLandEnable(true);
        errorHighLayout.setVisibility(View.GONE);
        errorLowLayout.setVisibility(View.GONE);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        videoView = findViewCached(R.id.video_view);
        tagRecyclerView = findViewCached(R.id.rcy_tag);//存放标签列表
        collapseButton = findViewCached(R.id.btn_collapsing);//滑动收缩按钮
        shareButton = findViewCached(R.id.btn_share);
        collectButton = findViewCached(R.id.btn_collect);//点赞功能按钮
        timelineButton = findViewCached(R.id.btn_timeline);
        btnGroupLayout = findViewCached(R.id.layout_btn_group);
        rootView = findViewCached(R.id.root_view);
        // The root background colour animation runs until the first video plays.
        startHighlightAnim(rootView);

        errorLowLayout = findViewCached(R.id.layout_error_low);
        errorHighLayout = findViewCached(R.id.layout_error_hight);
        // Each overlay keeps its retry button in its own tag so showError can show or hide it
        // without another lookup.
        View lowRetryButton = errorLowLayout.findViewById(R.id.btn_tv_retry);
        errorLowLayout.setTag(lowRetryButton);

        // The low retry reloads the playing tag at its playing date key.
        lowRetryButton.setOnClickListener(v -> {
            if (!NetworkStateUtils.isConnected(this)) {
                ToastUtils.showToast("请打开网络重试");
                return;
            }

            hideError();
            loadTimeRange(model.getPlayingTagId(), model.getPlayingKeyDateStr(), false);
        });

        View highRetryButton = errorHighLayout.findViewById(R.id.btn_tv_retry);
        errorHighLayout.setTag(highRetryButton);

        // The high retry repeats the initial full load.
        highRetryButton.setOnClickListener(v -> {
            if (!NetworkStateUtils.isConnected(this)) {
                ToastUtils.showToast("请打开网络重试");
                return;
            }

            hideError();
            loadTimeRange(-1, "", false);
        });

        errorHintText = errorHighLayout.findViewById(R.id.tv_hint_error);
        likeAnimView = findViewById(R.id.layout_like_anim);

        // Share, collapse and timeline clicks go through onClick. The like button uses its own
        // gesture listener below.
        setClickListeners(this, R.id.btn_share, R.id.btn_collapsing, R.id.btn_timeline);
        collectButton.setWrapListener(new com.allaren.hairball.widget.video.ClickView.ClickListener() {
            @Override
            public void onSingleClick() {
                toggleLike();
            }

            // A multi-tap can only like, never unlike, and always plays a single-item burst.
            @Override
            public void onMultiClick(int pointerCount) {
                if (currentVideo == null || currentVideo.isLike()) {
                } else {
                    toggleLike();
                }

                showLikeAnim(1);
            }

            @Override
            public void onLongPress(int pointerCount) {
                showLikeAnim(-1);
            }

            @Override
            public void onLongPressEnd() {
                // Ending a long press likes the video if it isn't liked yet, then stops the
                // continuous animation started in onLongPress.
                if (currentVideo != null && !currentVideo.isLike()) {
                    toggleLike();
                }
                likeAnimView.stop();
            }
        });
    }

    // 网络状态变化时暂停或恢复播放
    public void onToggleEvent(ToggleEvent toggleEvent) {
        // A false flag means the network dropped: playback is paused through the view and a toast
        // is shown.
        if (!toggleEvent.flag) {
            videoView.onNetworkDisconnected();
            ToastUtils.showToast("请检查网络");
        } else {
            videoView.onNetworkConnected();
        }
    }

    private void startHighlightAnim(View view) {
        if (view != null) {
            // The animator is cached in the view's tag and restarted on later calls. It animates
            // the background between two opaque ARGB colours over 2000 ms, reversing forever.
            Object tag = view.getTag();
            if (tag instanceof ObjectAnimator) {
                ((ObjectAnimator) tag).start();
            } else {
                ObjectAnimator animator = ObjectAnimator.ofInt(view, "backgroundColor",
                        0xFFFFA022, 0xFFFFA0DD);
                animator.setDuration(2000);
                animator.setEvaluator(new ArgbEvaluator());
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setRepeatMode(ValueAnimator.REVERSE);
                animator.start();
                view.setTag(animator);
            }
        }
    }

    private void stopHighlightAnim(View view) {
        if (view != null) {
            Object tag = view.getTag();
            // Cancels only a running animator and leaves it in the tag, so startHighlightAnim can
            // reuse it.
            if (tag instanceof ObjectAnimator && ((ObjectAnimator) tag).isRunning()) {
                ((ObjectAnimator) tag).cancel();
            }
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        registerHeadsetReceiver();

        // Every notification hides loading. Non-Integer values only toast. The value 5 clears the
        // current video and shows the low overlay.
        model.addObserver((observable, o) -> {
            hideLoading();
            if (!(o instanceof Integer)) {
                ToastUtils.showToast("未知类型, Activity接收");
                return;
            }

            int state = (int) o;
            if (state == 5) {
                currentVideo = null;
                showError(false, "", true);
            }
        });

        tagAdapter = new TvTagAdapter(self, tagRecyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(self);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        RecyclerView.ItemDecoration itemDecoration = new DividerDecoration.Builder(self)
                .setSize((int) AppUtils.dpToPx(self, 5)) //设置分割条的粗细
                .setColor(0)
                .build();

        tagRecyclerView.addItemDecoration(itemDecoration);
        tagRecyclerView.setLayoutManager(layoutManager);
        tagRecyclerView.setAdapter(tagAdapter);
        // The selected tag position starts at 0 and is read by scrollAndClickTag.
        tagRecyclerView.setTag(0);

        tagAdapter.setOnItemClickListener((item, view, position) -> {
            // Every tag click first clears pending subscriptions and cancels all calls on the
            // shared HTTP client, so responses for the old category cannot land. This happens even
            // when the item is not an Integer.
            subscriptions.clear();
            NetworkClient.getCachedClient().dispatcher().cancelAll();
            if (!(item instanceof Integer)) {
                return;
            }
            videoView.releasePlayer();
            videoView.resetControls();
            hideError();
            videoView.setPlayDoneVisible(false);
            videoView.setPlayErrorVisible(false);
            videoView.resetProgress();
            videoView.resetPlayingState();
            // The position is stored before the tagId check, so a negative id still moves the
            // selection.
            tagRecyclerView.setTag(position);
            int tagId = (Integer) item;
            if (tagId < 0) {
                return;
            }

            HairBallTvModel.CategoryTag tagCategory = model.getPlayingCategory();
            if (tagCategory != null) {
                // Saves the playback position of the category being left so it can resume there
                // later.
                tagCategory.setLastPlayTimeDuration(videoView.getCurrentPositionWhenPlaying());
            }

            HairBallTvModel.CategoryTag category = model.findTagCategory(tagId);
            // With no cached timelines, the category loads from scratch. Because tagId is not -1,
            // loadTimeRange only merges and does not rebuild the tag list.
            if (category == null || category.getTimeLines() == null || category.getTimeLines().size() == 0) {
                loadTimeRange((Integer) item, "", false);
            } else {
                //根据上一次播放的记录计算开始播放的index
                String lastKeyDate = category.getLastPlayVideoKeyDate();
                boolean find = false;
                int i = 0;
                // Resumes only if the last-played date is still cached with at least one video;
                // otherwise the category reloads.
                for (; i < category.getTimeLines().size(); i++) {
                    HairBallTvModel.TimeLine timeLine = category.getTimeLines().get(i);
                    if (timeLine.getTimeStr().equals(lastKeyDate) && timeLine.getVideoList().size() > 0) {
                        find = true;
                        break;
                    }
                }

                if (find) {
                    model.notifyPlayInfoChange(tagId);
                } else {
                    loadTimeRange((Integer) item, "", false);
                }
            }
            if (category != null) {
                // Analytics is reported only for categories already in the model.
                AnalyticsEvent event = AnalyticsEvent.TV_TAG_PLAY_COUNT;
                event.setLabel(category.getTagName());
                EventReporter.report(App.appContext, event);
            }

        });

        // The view is bound to the model before the first load so the data can drive playback.
        initVideoView();

        //请求timerange
        loadTimeRange(-1, "", false);

        // End of a list advances the timeline. Each new video stops the highlight, clears the
        // overlays and syncs the like icon. onPlayNext moves to a neighbouring tag.
        videoView.setTvPlayListener(new HairBallTVView.TvPlayListener() {
            @Override
            public void onPlayListEnd(boolean autoPlay) {
                playNextTimeLine(autoPlay);

            }

            @Override
            public void onVideoPlay(int actionType, String title, HairBallTvModel.VideoInfo videoInfo) {
                stopHighlightAnim(rootView);
                hideError();
                currentVideo = videoInfo;
                if (currentVideo != null) {
                    boolean like = currentVideo.isLike();
                    collectButton.setImageResource(like ? R.drawable.ic_tv_like : R.drawable.ic_tv_un_like);
                }
            }

            @Override
            public void onLookNew() {
                loadLatestTimeLine();
            }

            @Override
            public void onPlayNext() {
                scrollAndClickTag();
            }
        });

        // Network toggle events from RxBus go to onToggleEvent until onDestroy unsubscribes.
        eventSubscription = RxBus.getInstance().toObservable(ToggleEvent.class)
                .subscribe(this::onToggleEvent);
    }

    // 滚动到上一个或者下一个，并且触发点击事件
    private void scrollAndClickTag() {
        // Reads the position stored by the tag click listener. The click is posted through
        // TaskScheduler so the scrolled list has laid out its views. A null view means nothing
        // happens.
        Object indexObject = tagRecyclerView.getTag();
        if (indexObject instanceof Integer) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) tagRecyclerView.getLayoutManager();
            Integer currentPosition = (Integer) indexObject;
            if (tagAdapter.getItemCount() > 0) {
                // On the last tag it clicks the previous one; otherwise it clicks the next.
                // Example: with 4 tags, position 3 clicks 2 and position 1 clicks 2. With a single
                // tag, the target is -1, no view is found and nothing is clicked.
                if (currentPosition == tagAdapter.getItemCount() - 1) {
                    layoutManager.scrollToPosition(currentPosition);
                    TaskScheduler.schedule(() -> {
                        View target = layoutManager.findViewByPosition(currentPosition - 1);
                        if (target != null) {
                            target.performClick();
                        }
                    });
                    return;
                }

                layoutManager.scrollToPosition(currentPosition);
                TaskScheduler.schedule(() -> {
                    View target = layoutManager.findViewByPosition(currentPosition + 1);
                    if (target != null) {
                        target.performClick();
                    }
                });
            }
        }
    }

    @Override
    protected boolean isTitleBarEnabled() {
        // Makes the status bar transparent as a side effect of the base class's query.
        StatusBarUtils.setTransparentStatusBar(this);
        return super.isTitleBarEnabled();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_tv;
    }

    @Override
    public void onBackPressed() {
        // 优先判断是否是全屏模式
        if (orientationUtils != null && orientationUtils.b() > 0) {
            if (com.c.a.d.b_2.b(this)) {
                return;
            }
        }

        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View v) {
        // Repeated taps are guarded. A tap that only hides the video's detail title is consumed
        // here.
        UiUtils.preventRepeatedClick(v);
        if (videoView.hideDetailTitleAnimated()) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_collapsing:
                if (model.getTagList() == null || model.getTagList().size() == 0) {
                    ToastUtils.showToast("暂无标签可以选择");
                    return;
                }

                toggleTagList();
                break;
            case R.id.btn_timeline:
                // The timeline picker needs a playing tag id of 0 or more and a hidden low
                // overlay.
                if (model.getPlayingTagId() < 0 || errorLowLayout.getVisibility() == View.VISIBLE) {
                    ToastUtils.showToast("获取失败, 请切换频道重试");
                    return;
                }
                timelineDialog = new TimeLineDialog(self, model);
                // A chosen date saves the current position, then either loads that timeline's
                // range or resumes it at its own last play index.
                timelineDialog.setSelectListener(selectedTime -> {
                    videoView.resetPlayingState();
                    HairBallTvModel.CategoryTag category = model.getPlayingCategory();
                    if (category != null) {
                        category.setLastPlayTimeDuration(videoView.getCurrentPositionWhenPlaying());
                    }
                    HairBallTvModel.TimeLine timeLine = model.findTimeLineBean(model.getPlayingTagId(), selectedTime);
                    if (timeLine != null) {
                        ArrayList<HairBallTvModel.VideoInfo> videos = timeLine.getVideoList();
                        if (videos == null || videos.isEmpty()) {
                            loadTimeRange(model.getPlayingTagId(), selectedTime, false);
                        } else {
                            model.setPrePlayIndex(model.getPlayingTagId(), selectedTime, timeLine.getLastPlayIndex());
                            model.notifyForceRefresh();
                        }
                    } else {
                        ToastUtils.showToast("时间线数据没有找到");
                    }
                });
                timelineDialog.show();
                break;
            case R.id.btn_share:
                HairBallTvModel.VideoInfo videoInfo = model.getCurPlayVideoInfo();
                if (videoInfo == null) {
                    ToastUtils.showToast("视频信息获取失败");
                    return;
                }

                if (TextUtils.isEmpty(videoInfo.getShareUrl())) {
                    ToastUtils.showToast("分享地址为空");
                    return;
                }

                // Sharing needs either a media bean or a cover URL for the thumbnail.
                if (videoInfo.getVideoMediaBean() == null && TextUtils.isEmpty(videoInfo.getCoverUrl())) {
                    ToastUtils.showToast("分享缩略图获取失败");
                    return;
                }

                ShareDialogHelper.ShareParams params = ShareDialogHelper.ShareParams.fromMedia(videoInfo.getShareUrl(),
                        videoInfo.getVideoMediaBean(), videoInfo.getName(), "毛球TV");

                if (params == null || self == null) {
                    return;
                }
                // Kept in a field so onConfigurationChanged can dismiss it and reopen it later.
                shareDialog = ShareDialogHelper.getInstance().createShareDialog(self, params, new NoOpShareListener());
                EventReporter.report(self, AnalyticsEvent.SHARE_BALL_TV);
                break;
        }
    }

    //当页面方向旋转的时候，
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //如果旋转了就全屏
        super.onConfigurationChanged(newConfig);
        // Does nothing until the delayed setup in initVideoView has created orientationUtils.
        if (orientationUtils != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the timeline button is disabled. Only on the transition into
                // fullscreen does it record which dialog was open (share is checked first) and
                // dismiss it.
                timelineButton.setEnabled(false);
                if (!videoView.isIfCurrentIsFullscreen()) {
                    // 如果当前存在活动的对话框, 全屏横屏时回收掉
                    if (shareDialog != null && shareDialog.isShowing()) {
                        restoreDialogState = 1;
                        shareDialog.dismiss();
                    } else if (timelineDialog != null && timelineDialog.isShowing()) {
                        restoreDialogState = 2;
                        timelineDialog.dismiss();
                    } else {
                        restoreDialogState = 0;
                    }

                    videoView.a(this, false, true);
                    videoView.setIfCurrentIsFullscreen(true);
                }
            } else {
                timelineButton.setEnabled(true);
                // Leaving fullscreen reopens the recorded dialog through performClick, so
                // onClick's checks run again before it appears.
                if (videoView.isIfCurrentIsFullscreen()) {

                    com.c.a.d.b_2.b(this);

                    // 判断是否需要重新启动dialog
                    if (restoreDialogState == 1) {
                        shareButton.performClick();
                    } else if (restoreDialogState == 2) {
                        timelineButton.performClick();
                    }
                    videoView.setIfCurrentIsFullscreen(false);
                }
                if (orientationUtils != null) {
                    orientationUtils.a(true);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the bitmap cache, stops the highlight, unregisters the receiver, detaches model
        // observers and releases the player and orientationUtils before saving.
        TvTagView.clearBitmapCache();
        stopHighlightAnim(rootView);
        unregisterHeadsetReceiver();
        model.deleteObservers();
        videoView.releasePlayer();
        com.c.a.b_2.a().i();
        if (orientationUtils != null) {
            orientationUtils.c();
            orientationUtils = null;
        }
        // Persists model.getDog() in the disk cache under the "ball_tv" key.
        DiskCache.getInstance()
                .put("ball_tv", model.getDog());
        if (eventSubscription != null) {
            eventSubscription.unsubscribe();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // 回到前台时恢复在后台暂停的播放
    @Override
    protected void onStart() {
        super.onStart();
        // Resumes playback only if onStop paused it. Any exception is printed and the flag is
        // still cleared.
        videoView.setVisibility(View.VISIBLE);

        //处理播放到后台停止
        if (wasPlayingOnStop) {
            try {
                com.c.a.b_2.k();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        wasPlayingOnStop = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses only when a player exists and is playing. The flag is set before the pause call,
        // so onStart will try to resume even if that call threw.
        videoView.setVisibility(View.INVISIBLE);
        //处理播放到后台停止
        AbstractMediaPlayer mediaPlayer = com.c.a.b_2.a().l();
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            return;
        }
        try {
            wasPlayingOnStop = true;
            com.c.a.b_2.j();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
