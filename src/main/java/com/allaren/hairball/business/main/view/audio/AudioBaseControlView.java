/*
 * Abstract play control that binds one media item to the shared MediaPlayerManager and maps player
 * state codes onto five abstract render hooks. While attached it subscribes to AudioPlayEvent on
 * the EventBus and registers as an audio-focus listener, dropping both on detach; events for other
 * media are ignored. Setting media or re-attaching resyncs with the player's current state when
 * this media is the one loaded, otherwise resets to idle. Clicks toggle playback unless a
 * PlaybackInterceptListener consumes them.
 */
package com.allaren.hairball.business.main.view.audio;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import eventbus.EventBus;

import com.allaren.base.AppActivityManager;
import com.allaren.hairball.App;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.AnalyticsUtil;
import com.allaren.hairball.model.entity.ListTopMediaBean;
import com.allaren.hairball.model.entity.MediaBean;

import mediaplayer.MediaPlayerManager;

import log.LogUtil;

import event.Event;

import playevent.AudioPlayEvent;

/**
 * 播放模块统一播放View
 */
public abstract class AudioBaseControlView extends FrameLayout implements View.OnClickListener, AppActivityManager.AudioFocusListener {

    /**
     * 播放前的回调, 拦截播放事件
     */
    public interface PlaybackInterceptListener {

        /**
         * 拦截播放事件, 详见使用的地方
         */
        boolean intercept();

    }

    /**
     * When true, a click in state 2 stops the player and posts a state event instead of pausing.
     */
    private boolean clickStop = false;
    private boolean circleBean;

    public AudioBaseControlView(Context context) {
        this(context, null);
    }

    public AudioBaseControlView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public AudioBaseControlView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The view is its own click listener, so a tap anywhere on it reaches onClick with v ==
        // this.
        setOnClickListener(this);
    }

    //用户可以手动控制是否在detach的时候停止播放
    private boolean stopOnDetach = false;

    /**
     * Unlike setMedia, media that is not already loaded is reset to idle and played at once; null
     * or an empty URL only stores the value and leaves the display as it was.
     */
    public AudioBaseControlView setListTopMedia(ListTopMediaBean listTopMedia) {
        this.media = listTopMedia;
        if (media == null || TextUtils.isEmpty(media.getUrl())) {
            return this;
        }
        if (isCurrentAudio()) {
            //如果是当前音频, 应该是改状态的view再次加入到了窗口, 手动触发一次状态
            dispatchPlayState(MediaPlayerManager.getInstance().getState());
        } else {
            //重置为初始状态
            dispatchPlayState(0);
            //开始播放
            startPlay();
        }
        return this;
    }

    public AudioBaseControlView setMedia(MediaBean media) {
        LogUtil.debug("setAudioUrl %s %s", hashCode(), media);
        this.media = media;

        if (media == null || TextUtils.isEmpty(media.getUrl())) {
            return this;
        }
        if (isCurrentAudio()) {
            //如果是当前音频, 应该是改状态的view再次加入到了窗口, 手动触发一次状态
            dispatchPlayState(MediaPlayerManager.getInstance().getState());
        } else {
            //重置为初始状态
            dispatchPlayState(0);
        }
        return this;
    }

    public void setClickStop(boolean clickStop) {
        this.clickStop = clickStop;
    }

    // 设置true,则在detach时,会主动停止播放

    /**
     * 默认不在detach的时候停止。
     *
     * @param stopOnDetach 是否在detach时停止播放
     * @return 当前view
     */
    public AudioBaseControlView setStopOnDetach(boolean stopOnDetach) {
        this.stopOnDetach = stopOnDetach;
        return this;
    }

    private Event busSubscription;

    private void onPlayEvent(AudioPlayEvent event) {
        int state = event.getState();
        // The bus carries events for every media item, so only those whose media equals this
        // view's are rendered.
        if (media != null && media.equals(event.getMedia())) {
            dispatchPlayState(state);
        }
    }

    private void dispatchPlayState(int state) {
        // Codes map as 7 complete, 6 error, 0 and 5 idle, 1 and 3 loading, 2 and 4 pause; any
        // other code changes nothing.
        switch (state) {
            default:
                break;

            case 7:
                onCompleteState();
                break;

            case 6:
                onErrorState();
                break;

            case 0:
            case 5:
                onIdleState();
                break;

            case 1:
            case 3:
                onLoadingState();
                break;

            case 2:
            case 4:
                onPauseState();
                break;
        }
    }

    /**
     * 是否已经是当前的音频
     *
     * @return 是否为播放器当前的音频
     */
    private boolean isCurrentAudio() {
        // Matching uses MediaBean.equals against the player's current media, and media without a
        // URL never counts as current.
        return media != null && media.getUrl() != null && media.equals(MediaPlayerManager.getInstance().getCurrentMedia());
    }


    /**
     * Cleared only by a focus-driven resume, so it can stay set if the state changes in between.
     */
    private boolean pausedByFocus;

    @Override
    public void onAudioFocusChanged(boolean gain) {
        // Only reacts when this view's media is loaded; on loss it pauses in states 1, 2 or 3 and
        // sets pausedByFocus, and on regain it resumes only if that flag is set and the state is
        // 5.
        if (isCurrentAudio()) {
            int state = MediaPlayerManager.getInstance().getState();
            if (!gain) {
                if (state == 2 ||
                        state == 3 ||
                        state == 1) {
                    MediaPlayerManager.getInstance().pause();
                    pausedByFocus = true;
                }
            } else {
                if (pausedByFocus && state == 5) {
                    MediaPlayerManager.getInstance().resume();
                    pausedByFocus = false;
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Layout previews show the idle look without touching the player, bus or focus registry.
        if (isInEditMode()) {
            dispatchPlayState(0);
            return;
        }
        // Removing first keeps a repeated attach from registering this view twice.
        AppActivityManager.getInstance().removeAudioFocusListener(this);
        AppActivityManager.getInstance().addAudioFocusListener(this);
        // Subscribes at most once per attach; detach unsubscribes and nulls the field so the next
        // attach makes a fresh subscription.
        if (busSubscription == null || busSubscription.isUnsubscribed()) {
            busSubscription = EventBus.getInstance().toObservable(AudioPlayEvent.class)
                    .subscribe(event -> {
                        onPlayEvent(event);
                    });
        }
        if (isCurrentAudio()) {
            //如果是当前音频, 应该是改状态的view再次加入到了窗口, 手动触发一次状态
            dispatchPlayState(MediaPlayerManager.getInstance().getState());
        } else {
            //重置为初始状态
            onIdleState();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (busSubscription != null && !busSubscription.isUnsubscribed()) {
            busSubscription.unsubscribe();
            busSubscription = null;
        }
        AppActivityManager.getInstance().removeAudioFocusListener(this);
        // Stopping on detach is opt-in and applies only when this view's media is the one loaded.
        if (isCurrentAudio() && stopOnDetach) {
            MediaPlayerManager.getInstance().stop();
        }
    }


    protected abstract void onErrorState();

    protected abstract void onPauseState();

    protected abstract void onIdleState();

    protected abstract void onCompleteState();

    protected abstract void onLoadingState();

    private AudioBaseControlView.PlaybackInterceptListener listener;

    public void setListener(AudioBaseControlView.PlaybackInterceptListener listener) {
        this.listener = listener;
    }

    public boolean isCircleBean() {
        return circleBean;
    }

    public void setCircleBean(boolean circleBean) {
        this.circleBean = circleBean;
    }

    /**
     * 和点击播放事件处理相关
     *
     * @param v trigger view
     */
    @Override
    public void onClick(View v) {
        // A listener returning true consumes the click before any playback change.
        if (listener != null && listener.intercept()) {
            return;
        }

        if (v == this) {
            togglePlayback();
        }
    }

    private MediaBean media;

    /**
     * 根据当前的状态: 暂停或播放
     */
    public void togglePlayback() {
        // Other media, or states 6, 0 or 7, start playback; 5 resumes; 2 pauses or stops; states
        // 1, 3 and 4 of this media leave the player unchanged.
        int state = MediaPlayerManager.getInstance().getState();

        // while state == error, complete or idle, need do play
        if (!isCurrentAudio() || state == 6 || state == 0 || state == 7) {
            startPlay();
        } else if (state == 5) {
            //恢复
            MediaPlayerManager.getInstance().resume();
        } else if (state == 2) {
            if (clickStop) {
                // After stopping, an event is posted by hand with the state read after stop and
                // the player's current media, so views bound to that media re-render.
                MediaPlayerManager.getInstance().stop();
                //发送事件，播放状态已经停止
                EventBus.getInstance().post(
                        new AudioPlayEvent().setState(MediaPlayerManager.getInstance().getState(), -1).setMedia(MediaPlayerManager.getInstance().getCurrentMedia()));
            } else {
                //暂停
                MediaPlayerManager.getInstance().pause();
            }
        }
    }

    @NonNull
    public String getAudioUrl() {
        return media != null && media.getUrl() != null ? media.getUrl() : "";
    }

    @Nullable
    public MediaBean getAudioMedia() {
        return media;
    }

    /**
     * Plays this view's media through the shared player and records a start-play analytics event
     * on every call.
     */
    public void startPlay() {
        MediaPlayerManager.getInstance().play(media);
        AnalyticsUtil.trackEvent(App.appContext, AnalyticsEvent.AUDIO_START_PLAY);
    }

    /**
     * Parcels the super state followed by one ListTopMediaBean via writeValue; the Parcel
     * constructor reads them back in that same order with this class's loader.
     */
    private static class SavedState extends BaseSavedState {

        ListTopMediaBean listTopMedia;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            listTopMedia = (ListTopMediaBean) in.readValue(getClass().getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(listTopMedia);
        }
    }

    @Override
    @Nullable
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

}
