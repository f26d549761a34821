/*
 * Describes one playback as an immutable value. fromUri or fromFile fixes the source, the Builder
 * can change the stream type from its STREAM_MUSIC default, and build copies the values into
 * package-private fields that SoundPlayer reads.
 */
package com.allaren.sound.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import java.io.File;

/**
 * What SoundPlayer plays: a content or network URI (with the context that resolves it) or a local
 * file, and the audio stream type.
 */
public class PlayConfig {

    final Context context;
    final Uri uri;
    final int streamType;

    private PlayConfig(Builder builder) {
        this.context = builder.context;
        this.uri = builder.uri;
        this.streamType = builder.streamType;
    }

    public static Builder fromUri(Context context, Uri uri) {
        return new Builder(context, uri);
    }

    public static Builder fromFile(File file) {
        // No context is given here; SoundPlayer takes a null context as the cue to pass the URI's
        // path directly.
        return new Builder(null, Uri.fromFile(file));
    }

    public static class Builder {

        private final Context context;
        private final Uri uri;
        private int streamType = AudioManager.STREAM_MUSIC;

        Builder(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        public PlayConfig build() {
            return new PlayConfig(this);
        }
    }
}
