/*
 * Plays a muted IjkMediaPlayer video into this TextureView's surface and scales it with
 * MatrixCalculator according to an ImageScaleType. Opening, pausing, resuming and releasing the
 * player are posted onto the shared MediaHandler handler, while VideoListener callbacks pass
 * through TaskScheduler.schedule. The fields player, surface, savedPosition, needsPrepare and
 * renderStarted let playback restart where it stopped: pausing or releasing stores the position,
 * and the next resume or open seeks back to it. Callers set a listener and then call loadVideo or
 * playVideo; if no SurfaceTexture exists yet, onSurfaceTextureAvailable opens the player later.
 */
package com.allaren.hairball.widget.video;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.WorkerThread;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.R;
import com.allaren.hairball.component.media.MediaHandler;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * No-op VideoListener for callers that need only some callbacks; onError returns false.
     */
    public static class EmptyVideoListener implements VideoListener {

        @Override
        public void onRenderStart() {

        }

        @Override
        public void onCompletion(IMediaPlayer mp) {

        }

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            return false;
        }

        @Override
        public void onPrepared(IMediaPlayer mp) {

        }

        @Override
        public void onReleased() {

        }
    }

    /**
     * Joins three player listener interfaces with render-start and release notifications, all
     * delivered by this view through TaskScheduler.schedule.
     */
    public interface VideoListener extends IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnPreparedListener {

        void onRenderStart();

        void onReleased();
    }

    public VideoTextureView(Context context) {
        this(context, null);
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public VideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HairBallVideoView, 0, 0);
        if (a != null) {
            // The attribute is read as an ordinal into ImageScaleType.values(), so its integer
            // values must follow the enum's declaration order; NONE is used when it is absent.
            int index = a.getInt(R.styleable.HairBallVideoView_videoScaleType, ImageScaleType.NONE.ordinal());
            a.recycle();

            this.scaleType = ImageScaleType.values()[index];
        }
    }

    /**
     * Applied only when openPlayer builds a player, so a change takes effect on the next open.
     */
    private boolean looping = true;

    private ImageScaleType scaleType = ImageScaleType.NONE;

    private void updateTransform(int videoWidth, int videoHeight) {
        // A zero size means the video size is not known yet; returning here also keeps
        // MatrixCalculator from dividing by zero.
        if (videoWidth == 0 || videoHeight == 0) {
            return;
        }

        Size viewSize = new Size(getWidth(), getHeight());
        Size contentSize = new Size(videoWidth, videoHeight);
        Matrix matrix = new MatrixCalculator(viewSize, contentSize).matrixFor(scaleType);
        if (matrix != null) {
            // Stored so that getMatrix reports the transform actually in use.
            transformMatrix = matrix;
            setTransform(matrix);
        }
    }

    private Matrix transformMatrix;

    private IjkMediaPlayer player;

    private Uri videoUri;

    private Surface surface;

    private VideoListener listener;

    /**
     * Set once an open is requested; lets onSurfaceTextureAvailable and onVisibilityChanged reopen
     * or resume, and is cleared when a new URI is set.
     */
    private boolean needsPrepare;

    /**
     * True once the player reports rendering start; cleared on release, on hide and on a URI
     * change.
     */
    private boolean renderStarted;

    private int videoWidth;

    private int videoHeight;

    /**
     * Position in ms saved by pause or release; a value above 0 is sought to before the next
     * start.
     */
    private long savedPosition;

    private void resumePlayback() {
        if (player != null) {
            if (savedPosition > 0) {
                player.seekTo(savedPosition);
            }

            player.start();
        }
    }

    private void pausePlayback() {
        if (player != null) {
            try {
                // If reading the position throws, the earlier saved position is kept and the pause
                // still runs.
                savedPosition = player.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player.pause();
        }
    }

    private void openPlayer() {
        if (videoUri == null) {
            return;
        }

        //设置 Listener
        setSurfaceTextureListener(this);

        // Set before the surface check so that, when no SurfaceTexture exists yet,
        // onSurfaceTextureAvailable retries this method.
        needsPrepare = true;

        // Any previous player is stopped and released so that only one player writes to the
        // surface.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        if (surface != null) {
            surface.release();
        }

        SurfaceTexture surfaceTexture = getSurfaceTexture();
        // With no SurfaceTexture the call ends with no player and waits for
        // onSurfaceTextureAvailable.
        if (surfaceTexture == null) {
            return;
        }

        surface = new Surface(surfaceTexture);

        IjkMediaPlayer ijkMediaPlayer;

        try {
            ijkMediaPlayer = player = new IjkMediaPlayer();

            ijkMediaPlayer.setOnErrorListener((mp, what, extra) -> {
                TaskScheduler.schedule(() -> {
                    if (listener != null) {
                        listener.onError(mp, what, extra);
                    }
                });

                return false;
            });

            ijkMediaPlayer.setOnInfoListener((mp, what, extra) -> {
                if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    TaskScheduler.schedule(() -> {
                        if (listener != null) {
                            listener.onRenderStart();
                        }

                        // Set inside the scheduled task, after the listener has been told.
                        renderStarted = true;
                    });
                }

                return false;
            });

            ijkMediaPlayer.setOnCompletionListener(mp -> {
                TaskScheduler.schedule(() -> {
                    if (listener != null) {
                        listener.onCompletion(mp);
                    }
                });
            });

            ijkMediaPlayer.setOnPreparedListener(mp -> {
                // Seek and start run directly in the player callback, so playback does not wait
                // for the listener; an IllegalStateException is only logged.
                if (mp != null) {
                    try {
                        if (savedPosition > 0) {
                            mp.seekTo(savedPosition);
                        }
                        mp.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

                TaskScheduler.schedule(() -> {
                    if (listener != null) {
                        listener.onPrepared(mp);
                    }
                });
            });

            ijkMediaPlayer.setOnVideoSizeChangedListener((mp, width, height, sar_num, sar_den) -> {
                // Reads the size from the player rather than the callback arguments, keeps it for
                // getVideoWidth and getVideoHeight, then applies the transform through
                // TaskScheduler.schedule.
                videoHeight = mp.getVideoHeight();
                videoWidth = mp.getVideoWidth();

                TaskScheduler.schedule(() -> updateTransform(videoWidth, videoHeight));
            });

            ijkMediaPlayer.setLooping(looping);
            ijkMediaPlayer.setDataSource(getContext(), videoUri);
            ijkMediaPlayer.setSurface(surface);
            // Preparation is asynchronous; playback starts in the prepared callback above.
            ijkMediaPlayer.prepareAsync();

            // Volume 0 on both channels keeps the video muted.
            ijkMediaPlayer.setVolume(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            // player is still null if the constructor itself threw; the listener then gets a null
            // player with MEDIA_ERROR_UNKNOWN.
            final IjkMediaPlayer failed = player;
            player = null;
            if (failed != null) {
                failed.release();
            }
            TaskScheduler.schedule(() -> {
                if (listener != null) {
                    listener.onError(failed, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    @WorkerThread
    private void releasePlayer() {
        // Runs on the video handler; the saved position (0 if it cannot be read) lets the next
        // openPlayer resume there before player and surface are freed.
        renderStarted = false;

        if (player != null) {
            try {
                savedPosition = player.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
                savedPosition = 0;
            }

            player.stop();
            player.release();
            player = null;
        }

        if (surface != null) {
            surface.release();
            surface = null;
        }

        TaskScheduler.schedule(() -> {
            if (listener != null) {
                listener.onReleased();
            }
        });
    }

    public VideoTextureView setVideoUri(Uri uri) {
        // State is reset only for a new or null URI, so setting the same URI keeps the saved
        // position; nothing is opened here.
        if (uri == null || !uri.equals(videoUri)) {
            savedPosition = 0;
            needsPrepare = false;
            renderStarted = false;
        }

        videoUri = uri;
        return this;
    }

    public VideoTextureView setListener(VideoListener listener) {
        this.listener = listener;
        return this;
    }

    public void seekTo(long pos) {
        IjkMediaPlayer current = player;
        if (current != null) {
            try {
                current.seekTo(pos);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void loadVideo(Uri uri, boolean force) {
        // A new URI or force restarts from position 0; the same URI reopens only when there is no
        // player or it is not playing, and an exception from isPlaying also leads to a reopen.
        if (!uri.equals(videoUri) || force) {
            videoUri = uri;
            savedPosition = 0;
            needsPrepare = false;
            renderStarted = false;

            getVideoHandler().post(this::openPlayer);
        } else {
            getVideoHandler().post(() -> {
                try {
                    if (player == null || !player.isPlaying()) {
                        openPlayer();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    openPlayer();
                }
            });
        }
    }

    public boolean isRendered() {
        return renderStarted;
    }

    public void playVideo(Uri uri) {
        loadVideo(uri, false);
    }

    public long getCurrentPosition() {
        // Returns 0 whenever nothing is playing, not the saved position.
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    return player.getCurrentPosition();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * Returns the last applied video transform instead of the view's own matrix once one has been
     * set.
     */
    @Override
    public Matrix getMatrix() {
        return transformMatrix == null ? super.getMatrix() : transformMatrix;
    }

    /**
     * Shared handler from the MediaHandler singleton; work posted to it runs one task at a time in
     * order, so open, pause, resume and release do not overlap.
     */
    public Handler getVideoHandler() {
        return MediaHandler.getInstance().getHandler();
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Reopens only if an open was requested and there is no player or it never rendered, e.g.
        // after releasePlayer cleared both.
        if (needsPrepare && (player == null || !renderStarted)) {
            getVideoHandler().post(this::openPlayer);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (player != null) {
            getVideoHandler().post(this::releasePlayer);
        }
        // Returning true lets the TextureView release the SurfaceTexture itself; the player is
        // released on the video handler.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Hiding pauses and saves the position; showing resumes only when a player exists, a
        // SurfaceTexture is available and nothing has rendered since the hide.
        if (visibility != View.VISIBLE) {
            renderStarted = false;

            if (player != null) {
                getVideoHandler().post(this::pausePlayback);
            }
        } else if (needsPrepare && player != null
                && getSurfaceTexture() != null && !renderStarted) {
            getVideoHandler().post(VideoTextureView.this::resumePlayback);
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setScalableType(ImageScaleType scaleType) {
        // Applied at once using the last known video size; before the first size report it does
        // nothing, and the size callback applies it later.
        this.scaleType = scaleType;
        updateTransform(getVideoWidth(), getVideoHeight());
    }
}
