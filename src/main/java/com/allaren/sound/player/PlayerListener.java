package com.allaren.sound.player;

/**
 * Callbacks of one SoundPlayer session. Every method is an empty default; override what is needed.
 */
public class PlayerListener {

    public void onPrepared() {
    }

    public void onBufferingUpdate(int percent) {
    }

    public void onError(int what, int extra) {
    }

    public void onCompletion() {
    }

    public void onInfo(int what, int extra) {
    }

    public void onRelease() {
    }

    public void onSeekComplete() {
    }
}
