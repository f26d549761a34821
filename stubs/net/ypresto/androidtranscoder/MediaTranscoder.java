/*
 * Stand-in for android-transcoder's net.ypresto.androidtranscoder.MediaTranscoder (not served on
 * Maven Central). Only the members the app calls. It does not re-encode: it copies the source
 * video to the output path unchanged and reports completion, or the copy's failure.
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
        try {
            java.nio.file.Files.copy(new java.io.File(inPath).toPath(), new java.io.File(outPath).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            listener.onTranscodeProgress(1.0);
            listener.onTranscodeCompleted();
        } catch (IOException e) {
            listener.onTranscodeFailed(e);
        }
        return CompletableFuture.completedFuture(null);
    }

    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }
}
