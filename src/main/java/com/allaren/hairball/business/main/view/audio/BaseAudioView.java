/*
 * Binds one MediaBean to the shared PlaybackManager and redraws the view from the player's integer
 * state code. Subclasses supply five visual hooks, and applyState picks among them. A state
 * arrives in two ways: it is read from the manager when a media is set or the view attaches, and
 * it comes from RxBus MediaPayloadBuilder events while the view is attached. Attaching registers
 * the view as a foreground listener and subscribes it to the bus, and detaching undoes both, so
 * the view reacts to playback only while it is in a window. A click toggles playback unless a
 * ClickInterceptor consumes it.
 */
package com.allaren.hairball.business.main.view.audio;

import android.content.Context;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.allaren.base.AppTaskManager;
import com.allaren.base.util.Dispatcher;
import com.allaren.base.util.RxBus;
import com.allaren.hairball.App;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.component.playback.PlaybackManager;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.event.media.MediaPayloadBuilder;

import rx.Subscription;

public abstract class BaseAudioView extends FrameLayout implements View.OnClickListener, AppTaskManager.ForegroundListener {

    private boolean stopOnDetach = false;//view回收时是否停止音频播放
    private boolean resumeOnPlay = false;//返回前台时是否自动唤醒已暂停音频

    /**
     * Bus subscription for playback events; it is created on attach, then unsubscribed and nulled
     * on detach so events stop reaching a detached view.
     */
    private Subscription eventSubscription;

    private boolean circleBean;

    private MediaBean audioMedia;

    /**
     * When true, a click during state code 2 stops playback instead of pausing it.
     */
    private boolean clickStop=false;

    /**
     * Optional hook asked before each click; a true result swallows the click.
     */
    private ClickInterceptor clickInterceptor;

    public BaseAudioView(Context context) {
        this(context, null);
    }

    public BaseAudioView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public BaseAudioView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The view listens to its own clicks, and onClick acts only when the clicked view is this
        // one.
        setOnClickListener(this);
    }

    // maps the player's state code to the matching view state
    private void applyState(int state) {
        // Example: code 2 or 4 goes to onPlaying. Codes outside 0 to 7 match no case and leave the
        // view unchanged.
        switch (state) {
            case 0:
            case 5:
                onIdle();
                break;
            case 2:
            case 4:
                onPlaying();
                break;
            case 1:
            case 3:
                onLoading();
                break;
            case 6:
                onComplete();
                break;
            case 7:
                onError();
                break;
        }
    }

    private void onAudioEvent(MediaPayloadBuilder payloadBuilder) {
        int state = payloadBuilder.getMediaType();
        // Every playback event on the bus reaches every attached view, so only events whose media
        // equals this view's media update it; getMediaType carries the state code here.
        if (audioMedia != null && audioMedia.equals(payloadBuilder.getMedia())) {
            applyState(state);
        }
    }

    private boolean isCurrentAudio() {
        // True only when this view has a media with a URL and the shared player's current media
        // equals it; the playback decisions below depend on this.
        return audioMedia != null && audioMedia.getUrl() != null && audioMedia.equals(PlaybackManager.getInstance().getCurrentMedia());
    }

    public BaseAudioView setAudioMedia(MediaBean media) {

        Dispatcher.log("setAudioUrl %s %s", hashCode(), media);

        this.audioMedia = media;

        // A null media, or one with an empty URL, leaves the visuals unchanged. Otherwise a
        // rebound view shows the live state if its media is the one playing, and idle (code 0) if
        // not.
        if (media != null && !TextUtils.isEmpty(media.getUrl())) {
            if (isCurrentAudio()) {
                applyState(PlaybackManager.getInstance().getState());
            } else {
                applyState(0);
            }
        }

        return this;
    }

    @Override
    public void onForegroundChanged(boolean foreground) {
        // Views bound to other media ignore the foreground change.
        if (isCurrentAudio()) {
            int state = PlaybackManager.getInstance().getState();
            if (!foreground) {
                // Going to the background pauses for codes 1, 2 and 3; other states are left
                // alone.
                if (state == 2 || state == 3 || state == 1) {
                    PlaybackManager.getInstance().pause();
                }
            } else {
                // Coming back resumes only when resumeOnPlay is set and the code is 5, then clears
                // the flag so it resumes once.
                if (resumeOnPlay && state == 5) {
                    PlaybackManager.getInstance().resume();

                    resumeOnPlay = false;
                }
            }
        }
    }

    public boolean isCircleBean() {
        return circleBean;
    }

    public void togglePlayback() {

        int state = PlaybackManager.getInstance().getState();

        // A different media, or code 6, 0 or 7 for this media, starts this view's media; code 5
        // resumes; code 2 pauses or stops depending on clickStop; codes 1, 3 and 4 do nothing.
        if (!isCurrentAudio() || state == 6 || state == 0 || state == 7) {
            startPlayback();
        } else if (state == 5) {
            PlaybackManager.getInstance().resume();
        } else if (state == 2) {
            if(clickStop){
                PlaybackManager.getInstance().stop();
                int newState = PlaybackManager.getInstance().getState();
                // Posts the state read after the stop, with count -1, so every view bound to the
                // current media gets it through onAudioEvent.
                RxBus.getInstance().post(new MediaPayloadBuilder().setTypeAndCount(newState, -1).setMedia(PlaybackManager.getInstance().getCurrentMedia()));
            }else {
                PlaybackManager.getInstance().pause();
            }
        }
    }

    public void startPlayback() {
        // An analytics event is reported for each start.
        PlaybackManager.getInstance().play(audioMedia);
        EventReporter.report(App.appContext, AnalyticsEvent.AUDIO_START_PLAY);
    }

    protected abstract void onComplete();

    protected abstract void onPlaying();

    protected abstract void onIdle();

    protected abstract void onError();

    @Nullable
    public MediaBean getAudioMedia() {
        return audioMedia;
    }

    @NonNull
    public String getAudioUrl() {
        // Never null: returns an empty string when there is no media or no URL.
        return audioMedia != null && audioMedia.getUrl() != null ? audioMedia.getUrl() : "";
    }

    protected abstract void onLoading();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // In the layout editor the view only shows its idle state and skips the task manager, bus
        // and player.
        if (isInEditMode()) {
            applyState(0);
            return;
        }

        // Unregisters before registering, so any earlier registration of this view is dropped
        // before it is added again.
        AppTaskManager.getInstance().unregister(this);
        AppTaskManager.getInstance().register(this);

        // Subscribes only when there is no live subscription, so repeated attaches add no
        // duplicate handlers.
        if (eventSubscription == null || eventSubscription.isUnsubscribed()) {
            eventSubscription = RxBus.getInstance().toObservable(MediaPayloadBuilder.class)
                    .subscribe(this::onAudioEvent);
        }

        // Bus events are not received while detached, so the view syncs to the live player state
        // on attach.
        if (isCurrentAudio()) {
            applyState(PlaybackManager.getInstance().getState());
        } else {
            onIdle();
        }
    }

    @Override
    public void onClick(View v) {
        // 是否拦截点击事件
        if (clickInterceptor!=null && clickInterceptor.intercept()){
            return;
        }
        if (v == this) {
            togglePlayback();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Dropping the reference lets the next attach create a fresh subscription.
        if (eventSubscription != null && !eventSubscription.isUnsubscribed()) {
            eventSubscription.unsubscribe();
            eventSubscription = null;
        }

        AppTaskManager.getInstance().unregister(this);

        if (isCurrentAudio() && stopOnDetach) {
            PlaybackManager.getInstance().stop();
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @Nullable
    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    public void setCircleBean(boolean isCircle){
        circleBean = isCircle;
    }


    public void setClickStop(boolean clickStop){
        this.clickStop = clickStop;
    }
    /**
     * 拦截器
     */
    public interface ClickInterceptor {
        boolean intercept();
    }

    /**
     * Replaces any earlier interceptor.
     */
    public void setListener(ClickInterceptor listener){
        clickInterceptor = listener;
    }
}
