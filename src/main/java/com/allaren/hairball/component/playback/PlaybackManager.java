/*
 * Controls one process-wide audio player built on SoundPlayer. play posts the request to the
 * MediaHandler thread, where playInternal stops any current playback, builds a PlayConfig from a
 * MediaBean and starts SoundPlayer with the inner playerListener. That listener's callbacks drive
 * an integer state machine through setState, which notifies the weakly held PlaybackListener and,
 * while currentMedia is set, posts a MediaPayloadBuilder on RxBus. Audio focus is requested when a
 * loading track starts or a paused one resumes, and abandoned on pause, completion, error and
 * stop; losing focus pauses playback. Remote URLs are routed through the lazily created proxyCache
 * object, which releaseIfIdle drops only while stopped.
 */
package com.allaren.hairball.component.playback;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CheckResult;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.a.a.b_2;
import com.a.a.f;
import com.allaren.base.util.RxBus;
import com.allaren.hairball.App;
import com.allaren.hairball.component.media.MediaHandler;
import com.allaren.hairball.data.storage.FileCacheHelper;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.event.media.MediaPayloadBuilder;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.sound.player.PlayConfig;
import com.allaren.sound.player.PlayerListener;
import com.allaren.sound.player.SoundPlayer;

import java.io.File;
import java.lang.ref.WeakReference;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PlaybackManager implements b_2 {

    private static PlaybackManager instance;

    /**
     * Set true once the player is prepared and false by playInternal and reset; onInfo changes
     * state around buffering only while it is true.
     */
    private boolean autoResume = true;

    /**
     * State saved when buffering starts, restored when buffering ends; -1 means no buffering
     * period is pending.
     */
    private int stateBeforeBuffering = -1;

    private AudioManager audioManager;

    /**
     * Holds "noPlay" after reset, so stopIfSameUrl can tell that nothing replaced the stopped
     * track.
     */
    private String playingUrl;

    /**
     * Held weakly so this singleton does not keep a screen's listener alive; cleared on error,
     * completion and reset so callbacks stop reaching it.
     */
    private WeakReference<PlaybackListener> listener;

    private MediaBean currentMedia;

    private f proxyCache;


    private long pausedPosition;

    /**
     * Percentage written by a(File, String, int); onBufferingUpdate reports the larger of this
     * value and the player's own figure.
     */
    private int bufferedPosition = 0;

    /**
     * Every kind of focus loss, including transient and duckable loss, pauses playback; regaining
     * focus does nothing, so playback stays paused until resume is called.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                pause();
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                break;
        }
    };

    private int state = PlaybackState.STOP;

    private PlayerListener playerListener = new PlayerListener() {

        @Override
        public void onPrepared() {
            super.onPrepared();

            PlaybackListener listener = getListener();
            if (listener != null) {
                listener.onPrepared();
            }

            autoResume = true;

            // Starts playback only if the state is still LOADING; if pause ran while loading
            // (state PAUSED), the player is instead held paused so a late prepare does not start
            // the sound.
            if (state == PlaybackState.LOADING) {
                requestAudioFocus();

                IjkMediaPlayer player = SoundPlayer.getInstance().getMediaPlayer();
                if (player != null) {
                    player.start();
                }

            } else if (state == PlaybackState.PAUSED) {

                IjkMediaPlayer player = SoundPlayer.getInstance().getMediaPlayer();
                if (player != null && player.isPlaying()) {
                    player.pause();
                }

            }

        }

        @Override
        public void onBufferingUpdate(int extra) {
            super.onBufferingUpdate(extra);

            PlaybackListener listener = getListener();
            if (listener != null) {
                // Example: the player reports 30 while the proxy reported 80, so the listener
                // receives 80.
                listener.onBufferingUpdate(Math.max(extra, bufferedPosition));
            }
        }

        @Override
        public void onError(int what, int extra) {
            super.onError(what, extra);
            // The state changes before the listener's onError, so it first gets onStateChanged to
            // ERROR; clearing the listener afterwards blocks any later callbacks.
            setState(PlaybackState.ERROR);

            PlaybackListener listener = getListener();
            if (listener != null) {
                listener.onError(what, extra);
            }

            abandonAudioFocus();

            clearListener();
        }

        @Override
        public void onCompletion() {
            super.onCompletion();

            abandonAudioFocus();

            setState(PlaybackState.COMPLETE);

            PlaybackListener listener = getListener();
            if (listener != null) {
                listener.onCompletion();
            }

            clearListener();
        }

        @Override
        public void onInfo(int what, int extra) {
            super.onInfo(what, extra);

            PlaybackListener listener = getListener();
            if (listener != null) {
                listener.onInfo(what, extra);
            }

            if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {//暂停等待 缓存数据
                stateBeforeBuffering = state;
                // Any state past STOP other than LOADING moves to PAUSED_FOR_BUFFERING; buffering
                // during LOADING leaves the state alone but still saves it.
                if (autoResume && state != PlaybackState.LOADING && state > PlaybackState.STOP) {
                    setState(PlaybackState.PAUSED_FOR_BUFFERING);
                }

            } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {//缓存完毕 恢复

                if (stateBeforeBuffering != -1) {

                    if (autoResume && state > PlaybackState.STOP) {
                        // When buffering began during LOADING there is no earlier state to
                        // restore, so the real player decides: if playing, PLAYING, else PAUSED.
                        // Example: saved 1, player playing, state becomes 2.
                        if (stateBeforeBuffering != PlaybackState.LOADING) {
                            setState(stateBeforeBuffering);
                        } else {
                            AbstractMediaPlayer player = SoundPlayer.getInstance().getMediaPlayer();
                            if (player != null && player.isPlaying()) {
                                setState(PlaybackState.PLAYING);
                            } else {
                                setState(PlaybackState.PAUSED);
                            }
                        }
                    }

                    // Cleared even when no restore happened, so a repeated buffering-end without a
                    // new start changes nothing.
                    stateBeforeBuffering = -1;
                }
            } else if (what == IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START) {//渲染开始 已经见效
                // setState turns RENDERING_START straight into PLAYING, so this state is never
                // left standing.
                setState(PlaybackState.RENDERING_START);
            }

        }

        @Override
        public void onRelease() {
            super.onRelease();

            PlaybackListener listener = getListener();
            if (listener != null) {
                listener.onRelease();
            }

            // A release that follows completion or error keeps that final state so observers still
            // see it; any other release resets to STOP.
            if (state != PlaybackState.COMPLETE && state != PlaybackState.ERROR) {
                abandonAudioFocus();
                reset();
            }
        }

        @Override
        public void onSeekComplete() {
            super.onSeekComplete();

            PlaybackListener listener = getListener();
            if (listener != null) {
                listener.onSeekComplete();
            }

        }
    };

    private PlaybackManager() {
        audioManager = (AudioManager) App.appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Creates the object on first use and stores it on the singleton, so later calls reuse it
     * until releaseIfIdle clears it.
     */
    private static f getProxyCache(Context context) {
        f proxyCache = getInstance().proxyCache;
        if (proxyCache == null) {
            getInstance().proxyCache = createProxyCache(context);
            proxyCache = getInstance().proxyCache;
        }
        return proxyCache;

    }

    /**
     * Double-checked locking so concurrent first calls build only one instance.
     */
    public static PlaybackManager getInstance() {
        if (instance == null) {
            synchronized (PlaybackManager.class) {
                if (instance == null) {
                    instance = new PlaybackManager();
                }
            }
        }

        return instance;
    }

    /**
     * Converts to the application context before building, then passes 50 * 1024 * 1024 =
     * 52,428,800 and the audio directory from FileCacheHelper to the builder.
     */
    private static f createProxyCache(Context context) {

        context = AppUtils.toApplicationContext(context);
        f.a_2 builder = new f.a_2(context);
        builder.a(50 * 1024 * 1024L);
        builder.a(FileCacheHelper.getAudioCacheDir(context));

        return builder.a();
    }

    /**
     * Returns null for null media, non-audio media or a null URL, and playInternal reports that as
     * an error.
     */
    @Nullable
    private PlayConfig buildPlayConfig(MediaBean media) {
        PlayConfig config = null;
        if (media != null && media.isAudio()) {

            String originUrl = media.getUrl();
            if (originUrl != null) {
                PlayConfig.Builder builder;
                // URLs not starting with "http" are treated as file paths; "https" also matches
                // here.
                if (originUrl.startsWith("http")) {

                    if (originUrl.contains("127.0.0.1") || originUrl.contains(".m3u8")) {
                        builder = PlayConfig.fromUri(App.appContext, Uri.parse(originUrl));
                    } else {
                        f proxyCache = getProxyCache(App.appContext);
                        String newUrl = proxyCache.a(originUrl);
                        builder = PlayConfig.fromUri(App.appContext, Uri.parse(newUrl));
                        proxyCache.a(this, originUrl);
                    }
                } else {
                    builder = PlayConfig.fromFile(new File(originUrl));
                }

                config = builder.setStreamType(AudioManager.STREAM_MUSIC).build();
            }

        }
        return config;
    }

    /**
     * Returns true whenever the state is STOP, even if no proxyCache existed. The field is cleared
     * before a() is called on the old object, so the next remote track builds a new one.
     */
    public static boolean releaseIfIdle() {
        boolean release = false;
        if (getInstance().getState() == PlaybackState.STOP) {
            f proxyCache = getInstance().proxyCache;
            getInstance().proxyCache = null;

            if (proxyCache != null) {
                proxyCache.a();
            }

            release = true;
        }

        return release;
    }

    private PlaybackListener getListener() {
        return listener == null ? null : listener.get();
    }

    private void clearListener() {
        listener = null;
    }


    /**
     * Both focus helpers return AUDIOFOCUS_REQUEST_FAILED when no AudioManager was obtained,
     * instead of throwing.
     */
    private int abandonAudioFocus() {
        return audioManager == null ? AudioManager.AUDIOFOCUS_REQUEST_FAILED : audioManager.abandonAudioFocus(audioFocusListener);
    }

    private int requestAudioFocus() {
        // Asks for transient focus on the music stream, matching the stream type set in
        // buildPlayConfig.
        return audioManager == null ? AudioManager.AUDIOFOCUS_REQUEST_FAILED : audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    private void reset() {
        // Runs before clearing the listener and currentMedia, so both the listener and RxBus
        // subscribers still get the change to STOP.
        setState(PlaybackState.STOP);
        clearListener();

        if (proxyCache != null) {
            proxyCache.a(this);
        }

        // The "noPlay" marker is set rather than null, so getPlayingUrl does not fill it in again
        // from old media.
        playingUrl = "noPlay";
        currentMedia = null;

        pausedPosition = 0;
        bufferedPosition = 0;

        autoResume = false;
    }

    private Handler getHandler() {
        return MediaHandler.getInstance().getHandler();
    }

    public PlaybackManager setListener(PlaybackListener listener) {
        this.listener = new WeakReference<>(listener);

        return this;
    }

    /**
     * The listener hears only real changes, but RxBus gets a payload on every call while
     * currentMedia is set, even when the state repeats. The field is updated after both, so they
     * see the old value.
     */
    public void setState(int state) {

        if (this.state != state) {
            PlaybackListener listener = getListener();
            if (listener != null) {
                listener.onStateChanged(this.state, state);
            }
        }

        if (currentMedia != null) {
            MediaPayloadBuilder builder = new MediaPayloadBuilder()
                    .setStates(this.state, state)
                    .setUrl(getPlayingUrl())
                    .setMedia(currentMedia);

            RxBus.getInstance().post(builder);
        }

        this.state = state;

        // Recursive step: going from 1 to 4 posts (1,4), then (4,2), leaving the state at PLAYING.
        if (this.state == PlaybackState.RENDERING_START) {
            setState(PlaybackState.PLAYING);
        }
    }

    public void play(MediaBean media) {
        play(media, null);
    }

    /**
     * Returns at once; playback runs on the MediaHandler thread, which keeps play requests in
     * order.
     */
    public void play(MediaBean media, PlaybackListener listener) {
        getHandler().post(() -> playInternal(media, listener));
    }

    @Override
    public void a(File file, String url, int percentsAvailable) {
        // The percentage is stored as given and read only by onBufferingUpdate.
        bufferedPosition = percentsAvailable;
    }

    public int getState() {
        return this.state;
    }

    /**
     * Runs on the handler thread, so stop takes its direct branch and releases the previous player
     * before the new one starts.
     */
    @WorkerThread
    public void playInternal(MediaBean media, PlaybackListener listener) {
        stop();

        autoResume = false;
        stateBeforeBuffering = -1;

        setListener(listener);

        currentMedia = media;
        PlayConfig config = buildPlayConfig(media);
        boolean result = config != null && SoundPlayer.getInstance().play(config, this.playerListener);

        // On failure, the error state is posted while currentMedia is still set, so RxBus
        // subscribers learn which media failed before it is cleared.
        if (!result) {
            if (listener != null) {
                listener.onError(-1, -1);
            }

            setState(PlaybackState.ERROR);
            clearListener();
            currentMedia = null;

        } else {

            if (SoundPlayer.getInstance().getMediaPlayer() != null) {
                playingUrl = media.getUrl();
            }

            // Moves to LOADING only from STOP; onPrepared then starts the player only if the state
            // is still LOADING.
            if (state == PlaybackState.STOP) {
                setState(PlaybackState.LOADING);
            }

        }
    }


    @CheckResult
    public long getPosition() {
        return SoundPlayer.getInstance().getCurrentPosition();
    }

    @CheckResult
    public
    @Nullable
    String getPlayingUrl() {

        // Fills the field only while it is null, which holds only before the first reset.
        if (playingUrl == null && currentMedia != null) {

            if (SoundPlayer.getInstance().getMediaPlayer() != null) {
                playingUrl = currentMedia.getUrl();
            } else {
                playingUrl = "noPlay";
            }

        }

        return playingUrl;
    }

    public MediaBean getCurrentMedia() {
        return currentMedia;
    }

    public boolean pause() {
        boolean pause = false;

        IjkMediaPlayer player = SoundPlayer.getInstance().getMediaPlayer();
        if (player != null) {

            // The state and onPlayPause change before the player is paused; if pausing throws
            // IllegalStateException, the state stays PAUSED but false is returned.
            setState(PlaybackState.PAUSED);

            PlaybackListener listener = getListener();
            if (listener != null) {
                listener.onPlayPause();
            }

            try {
                pausedPosition = getPosition();
                player.pause();
                abandonAudioFocus();
                pause = true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }

        return pause;
    }

    public boolean resume() {
        boolean resume = false;

        IjkMediaPlayer player = SoundPlayer.getInstance().getMediaPlayer();
        // Resumes only from PAUSED; PAUSED_FOR_BUFFERING and other states return false.
        if (state == PlaybackState.PAUSED && player != null) {
            pausedPosition = 0;
            setState(PlaybackState.PLAYING);

            PlaybackListener listener = getListener();
            if (listener != null) {
                listener.onPlayResume();
            }

            try {
                player.start();
                requestAudioFocus();
                resume = true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }

        return resume;
    }

    public void stop() {

        // On the handler thread, stop resets and releases at once; from other threads it defers
        // the release through stopIfSameUrl.
        if (Looper.myLooper() == getHandler().getLooper()) {
            reset();
            SoundPlayer.getInstance().release();
            abandonAudioFocus();
        } else {
            stopIfSameUrl();
        }

    }

    public void stopIfSameUrl() {

        // The URL is captured before reset replaces it with "noPlay".
        String stoppedUrl = getPlayingUrl();

        reset();

        getHandler().post(() -> {

            String currentUrl = getPlayingUrl();
            // Releases only if the player still has the stopped URL or nothing new. Example: stop
            // A, then play B posted first; B's URL differs, so B keeps playing.
            if (SoundPlayer.getInstance().getMediaPlayer() != null && (TextUtils.equals(stoppedUrl, currentUrl) || "noPlay".equals(currentUrl))) {
                SoundPlayer.getInstance().release();
                abandonAudioFocus();
            }
        });
    }

    // 播放状态值
    private static final class PlaybackState {
        static final int STOP = 0;
        static final int LOADING = 1;
        static final int PLAYING = 2;
        static final int PAUSED_FOR_BUFFERING = 3;
        static final int RENDERING_START = 4;
        static final int PAUSED = 5;
        static final int COMPLETE = 6;
        static final int ERROR = 7;
    }

    /**
     * Empty defaults, so callers override only what they need; it also receives the PlayerListener
     * callbacks forwarded from playerListener.
     */
    public static class PlaybackListener extends PlayerListener {

        /***
         * 暂停
         */
        public void onPlayPause() {

        }

        /***
         * 恢复
         */
        public void onPlayResume() {

        }

        /**
         * Called with the old and new PlaybackState values, only when they differ.
         */
        public void onStateChanged(int oldState, int newState) {

        }
    }

}
