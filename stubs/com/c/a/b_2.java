/*
 * Stand-in for GSYVideoPlayer's GSYVideoManager (obfuscated in this tree as com.c.a.b_2; not served
 * on Maven Central): one process-wide media player (the ijkplayer stand-in, which plays through
 * android.media.MediaPlayer) and the view that currently owns it. Player events are handed to
 * that view on the main thread.
 */
package com.c.a;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.c.a.d.a.d;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class b_2 {

    /** URL given to entries that cannot be played; an empty URL ends in the error state. */
    public static final String c_3 = "";

    private static b_2 instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context appContext;
    private IjkMediaPlayer player;
    private com.c.a.a.a_2 listener;
    private com.c.a.a.a_2 lastListener;
    private Surface surface;
    private int videoWidth;
    private int videoHeight;
    private int videoRotation;

    /** instance. */
    public static synchronized b_2 a() {
        if (instance == null) {
            instance = new b_2();
        }
        return instance;
    }

    /** init with the application. */
    public void a(Context context) {
        appContext = context.getApplicationContext();
    }

    /** setListener. */
    public void a(com.c.a.a.a_2 listener) {
        this.listener = listener;
    }

    /** listener. */
    public com.c.a.a.a_2 d() {
        return listener;
    }

    /** lastListener (the small view while a full-screen copy plays). */
    public com.c.a.a.a_2 e() {
        return lastListener;
    }

    public void setLastListener(com.c.a.a.a_2 lastListener) {
        this.lastListener = lastListener;
    }

    /** Opens url in a new player and prepares it; the old player is released. */
    public void prepare(Context context, String url, boolean looping) {
        i();
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        final IjkMediaPlayer mp = new IjkMediaPlayer();
        player = mp;
        if (url == null || url.isEmpty()) {
            post(mp, () -> listener.a(-1, -1));
            return;
        }
        mp.setOnPreparedListener(p -> post(mp, () -> listener.q()));
        mp.setOnCompletionListener(p -> post(mp, () -> listener.r()));
        mp.setOnErrorListener((p, what, extra) -> {
            post(mp, () -> listener.a(what, extra));
            return true;
        });
        mp.setOnVideoSizeChangedListener((p, width, height, sarNum, sarDen) -> {
            videoWidth = width;
            videoHeight = height;
            post(mp, () -> listener.k());
        });
        try {
            mp.setLooping(looping);
            mp.setDataSource(appContext, Uri.parse(url), com.shuyu.gsyvideoplayer.c_2.a());
            if (surface != null) {
                mp.setSurface(surface);
            }
            mp.prepareAsync();
        } catch (Exception e) {
            post(mp, () -> listener.a(-1, -1));
        }
    }

    private void post(IjkMediaPlayer mp, Runnable event) {
        mainHandler.post(() -> {
            if (mp == player && listener != null) {
                event.run();
            }
        });
    }

    public void setDisplay(Surface surface) {
        this.surface = surface;
        if (player != null) {
            player.setSurface(surface);
        }
    }

    /** releaseMediaPlayer. */
    public void i() {
        if (player != null) {
            player.release();
            player = null;
        }
        videoWidth = 0;
        videoHeight = 0;
        videoRotation = 0;
    }

    /** onPause: pauses the playing view. */
    public static void j() {
        com.c.a.a.a_2 l = a().listener;
        if (l instanceof d) {
            ((d) l).y();
        }
    }

    /** onResume: resumes the paused view. */
    public static void k() {
        com.c.a.a.a_2 l = a().listener;
        if (l instanceof d) {
            ((d) l).resume();
        }
    }

    /** getMediaPlayer. */
    public AbstractMediaPlayer l() {
        return player;
    }

    /** getCurrentVideoWidth. */
    public int m() {
        return videoWidth;
    }

    /** getCurrentVideoHeight. */
    public int n() {
        return videoHeight;
    }

    /** getVideoRotation. */
    public int o() {
        return videoRotation;
    }
}
