/*
 * Plays a GIF through android.graphics.Movie, keeping its own play position from the system uptime
 * clock instead of the movie's. draw() brings the position up to date and renders the frame scaled
 * to the bounds. While running, draw() schedules run() 16 ms later, and run() invalidates the
 * drawable, which leads back to draw(); that cycle is the frame loop. start(), stop() and seekTo()
 * move startUptime so that the elapsed time equals the position. With loopCount above 0,
 * updatePosition halts on the last millisecond once that many loops have played.
 */
package com.allaren.image.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A GIF, played with android.graphics.Movie. Keeps its own play position, so it can be paused,
 * sought and looped a set number of times (0 loops forever).
 */
public class AnimatedDrawable extends Drawable implements Animatable, SizedDrawable, Runnable {

    private static final int FRAME_DELAY = 16;
    private static final int DEFAULT_FRAME_MS = 100;

    private final Movie movie;
    private final String key;
    private final ImageAttrs attrs;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int duration;

    private boolean running;
    private long startUptime;
    private int position;
    private int loopCount;
    private int loopsDone;

    public AnimatedDrawable(Movie movie, String key, ImageAttrs attrs) {
        this.movie = movie;
        this.key = key;
        this.attrs = attrs;
        // A movie that reports no duration is given 100 ms. This keeps the divisions and
        // remainders by duration below from dividing by zero.
        this.duration = movie.duration() > 0 ? movie.duration() : DEFAULT_FRAME_MS;
    }

    public String getKey() {
        return key;
    }

    public ImageAttrs getAttrs() {
        return attrs;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * The play position in milliseconds within one loop.
     */
    public int getCurrentPosition() {
        updatePosition();
        return position;
    }

    public void seekTo(int positionMs) {
        // Negative positions become 0, and larger values wrap within one loop. For example, 1250
        // with a 1000 ms duration becomes 250. startUptime is moved back by the same amount, so a
        // running animation carries on from the new spot.
        position = Math.max(0, positionMs) % duration;
        startUptime = SystemClock.uptimeMillis() - position;
        invalidateSelf();
    }

    /**
     * Shows the frame at index, taken as a position of index * 100 ms as GIF frames carry no index
     * in Movie.
     */
    public void setFrameIndex(int index) {
        seekTo(index * DEFAULT_FRAME_MS);
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = Math.max(0, loopCount);
        this.loopsDone = 0;
    }

    /**
     * Plays when both autoPlay and play are set, else stops at the current frame.
     */
    public void updatePlayState(boolean autoPlay, boolean play) {
        if (autoPlay && play) {
            start();
        } else {
            stop();
        }
    }

    /**
     * Derives the position from elapsed uptime and counts whole loops passed. For example, with a
     * duration of 1000 and an elapsed time of 2500 and no loop limit, loopsDone grows by 2,
     * startUptime advances 2000 and the position becomes 500. With loopCount 3 and loopsDone
     * already 1, those 2 loops reach the limit, so playback stops at 999.
     */
    private void updatePosition() {
        if (!running) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - startUptime;
        int loops = (int) (elapsed / duration);
        if (loopCount > 0 && loopsDone + loops >= loopCount) {
            position = duration - 1;
            loopsDone = loopCount;
            running = false;
            unscheduleSelf(this);
            return;
        }
        if (loops > 0) {
            loopsDone += loops;
            // Moving the start forward by the whole loops keeps the elapsed time small, so the
            // next division counts only new loops.
            startUptime += (long) loops * duration;
        }
        position = (int) (elapsed % duration);
    }

    @Override
    public void draw(Canvas canvas) {
        updatePosition();
        movie.setTime(position);
        Rect bounds = getBounds();
        int w = movie.width();
        int h = movie.height();
        canvas.save();
        // A movie with no size is drawn unscaled at the canvas origin instead of dividing by zero.
        if (w > 0 && h > 0) {
            canvas.translate(bounds.left, bounds.top);
            canvas.scale((float) bounds.width() / w, (float) bounds.height() / h);
        }
        movie.draw(canvas, 0, 0, paint);
        canvas.restore();
        // Only a running animation schedules the next frame. After stop() or the loop limit,
        // drawing stops after one frame.
        if (running) {
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
        }
    }

    @Override
    public void run() {
        invalidateSelf();
    }

    @Override
    public void start() {
        if (running) {
            return;
        }
        // A finished loop count is reset, so start() after the last loop plays it all again.
        if (loopCount > 0 && loopsDone >= loopCount) {
            loopsDone = 0;
        }
        running = true;
        // Resumes from the stored position instead of jumping to the start.
        startUptime = SystemClock.uptimeMillis() - position;
        invalidateSelf();
    }

    @Override
    public void stop() {
        if (!running) {
            return;
        }
        // The position is brought up to date before running is cleared, so the paused frame is the
        // one being shown now.
        updatePosition();
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public int getIntrinsicWidth() {
        return movie.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie.height();
    }

    @Override
    public int getOriginWidth() {
        // Reports the source image's size when attributes are present, and otherwise the movie's
        // own size.
        return attrs != null ? attrs.getOriginWidth() : movie.width();
    }

    @Override
    public int getOriginHeight() {
        return attrs != null ? attrs.getOriginHeight() : movie.height();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
