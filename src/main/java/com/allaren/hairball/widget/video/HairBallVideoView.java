/*
 * Plays a muted video, looping by default, from a Uri into this TextureView through an
 * IjkMediaPlayer. Player work is posted to the handler from MediaHandler, and listener callbacks
 * go through TaskScheduler.schedule. Calls such as loadVideo and play post initPlayer, which sets
 * playRequested, registers the view as its own SurfaceTextureListener and builds a fresh player on
 * a Surface over the current texture. After that, texture callbacks and visibility changes drive
 * the lifecycle: an available texture rebuilds, a destroyed one releases, hiding pauses and
 * showing resumes. savedPosition carries the playback point across these pauses and rebuilds.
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
import com.shuyu.gsyvideoplayer.c_2;

import com.allaren.base.util.ErrorReporter;
import com.allaren.hairball.component.media.MediaHandler;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 基于 IjkMediaPlayer 的静音视频播放控件
 */
public class HairBallVideoView extends TextureView implements TextureView.SurfaceTextureListener {

	/**
	 * Wraps the current SurfaceTexture for the player; each initPlayer releases it and creates a
	 * new one.
	 */
	private Surface surface;
	private IjkMediaPlayer mediaPlayer;

	private Uri videoUri;
	private boolean looping = true;

	/**
	 * Set by initPlayer and cleared on a Uri change; surface-available and becoming-visible only
	 * restart playback while this is true.
	 */
	private boolean playRequested;
	/**
	 * Becomes true only when the player reports its first rendered frame; hiding, releasing or a
	 * new Uri set it back to false.
	 */
	private boolean rendering;

	/**
	 * Position captured on pause or release and reapplied on resume or prepare, so a rebuilt
	 * player continues where the old one stopped; 0 means start from the beginning.
	 */
	private long savedPosition;

	private PlaybackListener listener;
	private ImageScaleType scalableType = ImageScaleType.NONE;
	private Matrix transformMatrix;

	private int videoWidth, videoHeight;

	public HairBallVideoView(Context context) {
		this(context, null);
	}

	public HairBallVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public HairBallVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// Attribute index 0 holds the ordinal of a ImageScaleType, so the order of the enum
		// constants must match the XML attribute's values.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.HairBallVideoView, 0, 0);
		if (ta != null) {
			int scalableTypeIndex = ta.getInt(R.styleable.HairBallVideoView_videoScaleType, ImageScaleType.NONE.ordinal());
			ta.recycle();

			// An attribute value outside the enum's range would throw here, since the index is
			// used without a check.
			this.scalableType = ImageScaleType.values()[scalableTypeIndex];
		}
	}

	public HairBallVideoView setListener(PlaybackListener listener) {
		this.listener = listener;
		return this;
	}

	public void setScalableType(ImageScaleType scalableType) {
		this.scalableType = scalableType;

		// Uses the last reported video size, so changing the type during playback takes effect at
		// once.
		updateTransform(getVideoWidth(), getVideoHeight());
	}

	private void updateTransform(int videoWidth, int videoHeight) {
		// Until the player reports a size, both dimensions are 0, so setImageScaleType only stores
		// the type and the matrix is built on the first size report.
		if (videoWidth == 0 || videoHeight == 0) {
			return;
		}

		Size viewSize = new Size(getWidth(), getHeight());
		Size videoSize = new Size(videoWidth, videoHeight);
		Matrix matrix = new MatrixCalculator(viewSize, videoSize).matrixFor(scalableType);
		// A null matrix leaves the previously applied transform in place.
		if (matrix != null) {
			this.transformMatrix = matrix;
			setTransform(matrix);
		}
	}

	@Override
	public Matrix getMatrix() {
		// Reports the scaling matrix once one has been built, otherwise the View's own matrix.
		return this.transformMatrix == null ? super.getMatrix() : this.transformMatrix;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public HairBallVideoView setVideoUri(Uri uri) {
		// Setting the same Uri again keeps the saved position and flags, while a null or different
		// Uri resets them; playback itself only starts through play.
		if (uri == null || !uri.equals(videoUri)) {
			savedPosition = 0;
			playRequested = false;
			rendering = false;
		}

		this.videoUri = uri;
		return this;
	}

	public void play() {
		if (videoUri != null) {
			getVideoHandler().post(this::initPlayer);
		}
	}

	public Uri getVideoUri() {
		return videoUri;
	}

	public void loadAndPlay(Uri uri) {
		loadVideo(uri, false);
	}

	public void loadVideo(Uri uri, boolean forcePlay) {
		// A new Uri, or forcePlay, restarts from position 0 with a new player; the same Uri
		// rebuilds only when no player exists or it is not playing.
		if (!uri.equals(videoUri) || forcePlay) {
			this.videoUri = uri;
			savedPosition = 0;

			playRequested = false;
			rendering = false;

			getVideoHandler().post(this::initPlayer);

		} else {
			getVideoHandler().post(() -> {
				try {
					if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
						initPlayer();
					}
				} catch (Exception e) {
					ErrorReporter.report(e);

					// If isPlaying throws, the player is rebuilt anyway.
					initPlayer();
				}
			});
		}
	}

	public Handler getVideoHandler() {
		return MediaHandler.getInstance().getHandler();
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// Clearing rendering here lets the visible branch below post a resume later.
		if (visibility != VISIBLE) {
			rendering = false;

			if (mediaPlayer != null) {
				getVideoHandler().post(this::pausePlayback);
			}

		} else if (playRequested && mediaPlayer != null && getSurfaceTexture() != null) {
			if (!rendering) {
				getVideoHandler().post(this::resumePlayback);
			}
		}
	}

	private void resumePlayback() {
		if (mediaPlayer == null) {
			return;
		}
		if (savedPosition > 0) {
			mediaPlayer.seekTo(savedPosition);
		}
		mediaPlayer.start();
	}

	private void pausePlayback() {
		if (mediaPlayer == null) {
			return;
		}
		try {
			// If reading the position fails, the old savedPosition is kept and the pause still
			// goes ahead.
			savedPosition = mediaPlayer.getCurrentPosition();
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
		mediaPlayer.pause();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// Covers the case where initPlayer returned early because no texture existed yet, and also
		// a player that never rendered.
		if (playRequested && (mediaPlayer == null || !rendering)) {
			getVideoHandler().post(this::initPlayer);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		if (mediaPlayer != null) {
			getVideoHandler().post(this::releasePlayer);
		}
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}

	private void initPlayer() {
		if (videoUri == null) {
			return;
		}

		// The texture callbacks only arrive after this first registration, which is what lets a
		// call made before the texture exists be retried.
		setSurfaceTextureListener(this);

		playRequested = true;

		// Any previous player is stopped and released first, so at most one exists at a time.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (surface != null) {
			surface.release();
		}

		SurfaceTexture surfaceTexture = getSurfaceTexture();
		if (surfaceTexture == null) {
			return;
		}

		surface = new Surface(surfaceTexture);

		try {
			mediaPlayer = new IjkMediaPlayer();

			mediaPlayer.setOnErrorListener((mp, what, extra) -> {
				TaskScheduler.schedule(() -> {
					if (listener != null) {
						listener.onError(mp, what, extra);
					}
				});

				return false;
			});
			mediaPlayer.setOnInfoListener((mp, what, extra) -> {
				if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
					TaskScheduler.schedule(() -> {
						if (listener != null) {
							listener.onRenderingStart();
						}

						rendering = true;
					});
				}

				return false;
			});
			mediaPlayer.setOnCompletionListener(mp -> TaskScheduler.schedule(() -> {
				if (listener != null) {
					listener.onCompletion(mp);
				}
			}));
			// Once preparation finishes, the player seeks to the saved position before starting,
			// so a rebuild resumes in place.
			mediaPlayer.setOnPreparedListener(mp -> {
				if (mp != null) {
					try {
						if (savedPosition > 0) {
							mp.seekTo(savedPosition);
						}
						mp.start();
					} catch (IllegalStateException e) {
						ErrorReporter.report(e);
					}
				}

				TaskScheduler.schedule(() -> {
					if (listener != null) {
						listener.onPrepared(mp);
					}
				});
			});
			// The size is stored before the transform is recomputed, because setScalableType also
			// relies on the stored values.
			mediaPlayer.setOnVideoSizeChangedListener((mp, width, height, sar_num, sar_den) -> {
				this.videoHeight = mp.getVideoHeight();
				this.videoWidth = mp.getVideoWidth();

				TaskScheduler.schedule(() -> updateTransform(videoWidth, videoHeight));
			});

			mediaPlayer.setLooping(looping);
			mediaPlayer.setDataSource(getContext(), videoUri, c_2.a());
			mediaPlayer.setSurface(surface);

			// prepareAsync returns at once and playback starts in the prepared listener; zero
			// volume on both channels keeps the video muted.
			mediaPlayer.prepareAsync();
			mediaPlayer.setVolume(0, 0);

		} catch (Exception e) {
			ErrorReporter.report(e);

			// The failed player is released and cleared so later calls see no player; the listener
			// still receives it, possibly null, with MEDIA_ERROR_UNKNOWN.
			final IjkMediaPlayer failedPlayer = mediaPlayer;
			mediaPlayer = null;
			if (failedPlayer != null) {
				failedPlayer.release();
			}
			TaskScheduler.schedule(() -> {
				if (listener != null) {
					listener.onError(failedPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				}
			});
		}
	}

	@WorkerThread
	private void releasePlayer() {
		rendering = false;

		if (mediaPlayer != null) {
			try {
				// The position is captured before stopping so the next initPlayer can resume; if
				// reading it fails, playback restarts from 0.
				savedPosition = mediaPlayer.getCurrentPosition();
			} catch (Exception e) {
				ErrorReporter.report(e);

				savedPosition = 0;
			}
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (surface != null) {
			surface.release();
			surface = null;
		}

		TaskScheduler.schedule(() -> {
			if (listener != null) {
				listener.onSurfaceReleased();
			}
		});
	}

	public void seekTo(long time) {
		getVideoHandler().post(() -> {
			if (mediaPlayer != null) {
				try {
					mediaPlayer.seekTo(time);
				} catch (IllegalStateException e) {
					ErrorReporter.report(e);
				}
			}
		});
	}

	public boolean isRendering() {
		return rendering;
	}

	/**
	 * Returns 0 whenever the player is absent, paused or failing, not the saved position.
	 */
	public long getCurrentPosition() {
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isPlaying()) {
					return mediaPlayer.getCurrentPosition();
				}

			} catch (Exception e) {
				ErrorReporter.report(e);
			}
		}

		return 0;
	}

	/**
	 * Every callback from this view reaches the listener through TaskScheduler.schedule.
	 */
	public interface PlaybackListener extends IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener,
			IMediaPlayer.OnPreparedListener {

		void onRenderingStart();

		void onSurfaceReleased();
	}

	/**
	 * No-op implementation, so callers can override only the callbacks they need.
	 */
	public static class EmptyPlaybackListener implements PlaybackListener {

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
		public void onRenderingStart() {
		}

		@Override
		public void onSurfaceReleased() {
		}
	}
}
