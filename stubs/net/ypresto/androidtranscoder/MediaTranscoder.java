/*
 * Stand-in for android-transcoder's net.ypresto.androidtranscoder.MediaTranscoder (not served on
 * Maven Central). Only the members the app calls. It transcodes nothing: every request reports
 * onTranscodeFailed to its listener, so callers take their failure path.
 */
package net.ypresto.androidtranscoder;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class MediaTranscoder {

    private static final MediaTranscoder INSTANCE = new MediaTranscoder();

    public static MediaTranscoder getInstance() {
        return INSTANCE;
    }

    public Future<Void> transcodeVideo(String inPath, String outPath, MediaFormatStrategy outFormatStrategy,
            Listener listener) throws IOException {
        listener.onTranscodeFailed(new IOException("video transcoding is not available in this build"));
        return CompletableFuture.completedFuture(null);
    }

    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }
}
