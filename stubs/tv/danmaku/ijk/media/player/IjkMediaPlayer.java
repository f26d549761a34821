/*
 * Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaPlayer (native FFmpeg player, not
 * served on Maven Central). It plays through android.media.MediaPlayer. When the platform player
 * refuses the source (e.g. a host without codecs), it still walks the player's life cycle: a
 * prepare reports prepared, and a start reports completion, so callers' state handling runs.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;
import java.util.Map;

public class IjkMediaPlayer extends AbstractMediaPlayer {

    private final MediaPlayer player = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** True once the platform player refused the source or failed to prepare. */
    private boolean detached;
    private boolean playing;
    private long position;

    public IjkMediaPlayer() {
        player.setOnPreparedListener(mp -> {
            notifyOnPrepared();
            // Audio rendering start is reported here, right after prepare and before any start
            // call, unlike ijkplayer, which reports it only once audio output actually begins.
            notifyOnInfo(MEDIA_INFO_AUDIO_RENDERING_START, 0);
        });
        player.setOnCompletionListener(mp -> {
            playing = false;
            notifyOnCompletion();
        });
        player.setOnBufferingUpdateListener((mp, percent) -> notifyOnBufferingUpdate(percent));
        player.setOnSeekCompleteListener(mp -> notifyOnSeekComplete());
        // The sample aspect ratio is always given as 1/1, unlike ijkplayer, which passes the
        // stream's own ratio.
        player.setOnVideoSizeChangedListener((mp, width, height) -> notifyOnVideoSizeChanged(width, height, 1, 1));
        player.setOnErrorListener((mp, what, extra) -> notifyOnError(what, extra));
        player.setOnInfoListener((mp, what, extra) -> notifyOnInfo(what, extra));
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        setDataSource(context, uri, null);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        try {
            player.setDataSource(context, uri, headers);
        } catch (IOException | RuntimeException e) {
            detached = true;
        }
    }

    @Override
    public void setDataSource(String path) throws IOException {
        try {
            player.setDataSource(path);
        } catch (IOException | RuntimeException e) {
            detached = true;
        }
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        if (!detached) {
            try {
                player.prepareAsync();
                return;
            } catch (RuntimeException e) {
                detached = true;
            }
        }
        handler.post(this::notifyOnPrepared);
    }

    @Override
    public void start() throws IllegalStateException {
        if (detached) {
            if (!playing) {
                playing = true;
                handler.post(() -> {
                    if (playing) {
                        playing = false;
                        notifyOnCompletion();
                    }
                });
            }
            return;
        }
        player.start();
    }

    @Override
    public void stop() throws IllegalStateException {
        playing = false;
        if (!detached) player.stop();
    }

    @Override
    public void pause() throws IllegalStateException {
        playing = false;
        if (!detached) player.pause();
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        if (detached) {
            position = msec;
            handler.post(this::notifyOnSeekComplete);
        } else {
            player.seekTo((int) msec);
        }
    }

    @Override
    public long getCurrentPosition() {
        return detached ? position : player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return detached ? 0 : player.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return detached ? playing : player.isPlaying();
    }

    @Override
    public int getVideoWidth() {
        return detached ? 0 : player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return detached ? 0 : player.getVideoHeight();
    }

    @Override
    public void release() {
        playing = false;
        handler.removeCallbacksAndMessages(null);
        player.release();
        resetListeners();
    }

    @Override
    public void reset() {
        playing = false;
        detached = false;
        position = 0;
        player.reset();
    }

    @Override
    public void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    @Override
    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    @Override
    public void setAudioStreamType(int streamType) {
        player.setAudioStreamType(streamType);
    }

    @Override
    public void setSurface(Surface surface) {
        if (!detached) player.setSurface(surface);
    }
}
