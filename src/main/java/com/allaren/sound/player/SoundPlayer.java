/*
 * Holds at most one IjkMediaPlayer and its listener in a process-wide singleton. play and release
 * are synchronized, and play begins by releasing the previous player, so the old session receives
 * onRelease before the new one opens. The player callbacks capture the listener passed to play,
 * not the field, so they keep reaching that session's listener.
 */
package com.allaren.sound.player;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The app's single audio player. play() releases the previous session, then opens the configured
 * source and prepares it asynchronously; the caller starts playback when prepared. Player events
 * reach the session's PlayerListener, and release() ends the session with onRelease.
 */
public class SoundPlayer {

    private static final SoundPlayer INSTANCE = new SoundPlayer();

    private IjkMediaPlayer mediaPlayer;
    private PlayerListener listener;

    public static SoundPlayer getInstance() {
        return INSTANCE;
    }

    public synchronized boolean play(PlayConfig config, PlayerListener listener) {
        // Runs even when the config proves invalid, so a failed play still stops the current
        // sound.
        release();
        if (config == null || config.uri == null) {
            return false;
        }
        IjkMediaPlayer player = new IjkMediaPlayer();
        try {
            // A config with a context opens the URI through the context overload; a file config
            // passes the plain path.
            if (config.context != null) {
                player.setDataSource(config.context, config.uri);
            } else {
                player.setDataSource(config.uri.getPath());
            }
            player.setAudioStreamType(config.streamType);
        } catch (Exception e) {
            player.release();
            return false;
        }
        this.listener = listener;
        this.mediaPlayer = player;
        player.setOnPreparedListener(mp -> {
            if (listener != null) listener.onPrepared();
        });
        player.setOnBufferingUpdateListener((mp, percent) -> {
            if (listener != null) listener.onBufferingUpdate(percent);
        });
        player.setOnCompletionListener(mp -> {
            if (listener != null) listener.onCompletion();
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (listener != null) listener.onError(what, extra);
            // Returning true reports the error to the player as handled.
            return true;
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (listener != null) listener.onInfo(what, extra);
            return true;
        });
        player.setOnSeekCompleteListener(mp -> {
            if (listener != null) listener.onSeekComplete();
        });
        try {
            player.prepareAsync();
        } catch (IllegalStateException e) {
            // The fields are already set at this point, so the listener hears onRelease before
            // false is returned.
            release();
            return false;
        }
        return true;
    }

    public IjkMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public long getCurrentPosition() {
        // Reads the field once into a local because this method is not synchronized and release
        // may null the field meanwhile.
        IjkMediaPlayer player = mediaPlayer;
        if (player == null) {
            return 0;
        }
        try {
            return player.getCurrentPosition();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public synchronized void release() {
        IjkMediaPlayer player = mediaPlayer;
        PlayerListener old = listener;
        mediaPlayer = null;
        listener = null;
        // The listener hears onRelease only when a player existed.
        if (player != null) {
            player.release();
            if (old != null) {
                old.onRelease();
            }
        }
    }
}
