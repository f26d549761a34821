/*
 * Draws a sharper copy of the visible part of a zoomed-in, down-sampled image. update() maps the
 * drawable's bounds through the image matrix and intersects them with the view. It then converts
 * that area into source-file pixels and decodes it with BitmapRegionDecoder on AsyncTask's thread
 * pool. The result is drawn by onDraw() over the same view rectangle. onMatrixChanged() cancels
 * the pending decode and drops the region whenever the image moves, so a region is only shown for
 * the matrix it was decoded for. Pausing or changing the source does the same.
 */
package com.allaren.image.feature.large;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Sharpens a zoomed-in large image: the part on screen is decoded again from the source file at
 * the zoom's resolution and drawn over the sampled image. Paused, it draws nothing new.
 */
public class LargeImageViewer {

    private final ImageView imageView;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private String path;
    private int sourceWidth;
    private int sourceHeight;
    private boolean paused;
    /**
     * The decoded sharp region and the view rectangle it covers. regionRect is the visible area
     * captured when the decode started.
     */
    private Bitmap region;
    private final RectF regionRect = new RectF();
    private AsyncTask<Void, Void, Bitmap> task;

    public LargeImageViewer(ImageView imageView) {
        this.imageView = imageView;
    }

    /**
     * The file the shown image was decoded from and its full size; null path turns this off.
     */
    public void setSource(String path, int sourceWidth, int sourceHeight) {
        this.path = path;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        // A new source makes any region from the old file wrong, so the region is dropped and the
        // view redrawn.
        clear();
    }

    public void setPause(boolean paused) {
        this.paused = paused;
        if (paused) {
            clear();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    private void clear() {
        // Cancels the decode and frees the region, then invalidates so the sampled image shows
        // alone again.
        onMatrixChanged();
        imageView.invalidate();
    }

    /**
     * Called when the zoom settles: decodes the visible part when the image is shown larger than
     * it was decoded.
     */
    public void update(Matrix imageMatrix, int drawableWidth, int drawableHeight) {
        // Does nothing when paused, when there is no source, or when the source is no wider than
        // the decoded drawable. In that last case a re-decode would not be any sharper.
        if (paused || path == null || drawableWidth <= 0 || sourceWidth <= drawableWidth) {
            return;
        }
        RectF drawn = new RectF(0, 0, drawableWidth, drawableHeight);
        imageMatrix.mapRect(drawn);
        final RectF visible = new RectF(0, 0, imageView.getWidth(), imageView.getHeight());
        // intersect trims visible to the on-screen part of the image. If the image is fully off
        // screen, there is nothing to decode.
        if (!visible.intersect(drawn)) {
            return;
        }
        // toSource converts view pixels to source pixels. For example, a 4000 px wide source drawn
        // 2000 px wide gives 2, so a visible edge 100 px inside the drawn image maps to source x
        // 200. The edges are clamped to the source bounds.
        float toSource = (float) sourceWidth / drawn.width();
        final Rect sourceRect = new Rect(
                Math.max(0, (int) ((visible.left - drawn.left) * toSource)),
                Math.max(0, (int) ((visible.top - drawn.top) * toSource)),
                Math.min(sourceWidth, (int) ((visible.right - drawn.left) * toSource)),
                Math.min(sourceHeight, (int) ((visible.bottom - drawn.top) * toSource)));
        if (sourceRect.isEmpty()) {
            return;
        }
        int sample = 1;
        // Doubles the sample size while the sampled region would still be at least as wide as the
        // view. For example, a 4000 px region in a 1000 px view gives 4: 4000/4 = 1000 still
        // passes, and 4000/8 = 500 does not. The decoded bitmap is then about view-sized.
        while (sourceRect.width() / (sample * 2) >= visible.width()) {
            sample *= 2;
        }
        final int inSampleSize = sample;
        final String source = path;
        // Only the latest settle is decoded, so an older decode still running is cancelled.
        if (task != null) {
            task.cancel(true);
        }
        task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(source, false);
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = inSampleSize;
                        return decoder.decodeRegion(sourceRect, options);
                    } finally {
                        decoder.recycle();
                    }
                } catch (IOException | RuntimeException e) {
                    // A failed decode yields no region, and the sampled image simply stays as it
                    // is.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A decode that finishes after pausing is dropped, so a paused viewer never shows
                // a new region.
                if (paused || bitmap == null) {
                    return;
                }
                if (region != null) {
                    // The previous region is recycled before being replaced, so only one region
                    // bitmap is held at a time.
                    region.recycle();
                }
                region = bitmap;
                regionRect.set(visible);
                imageView.invalidate();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Drops the sharp part when the image moves; the next settle decodes it again.
     */
    public void onMatrixChanged() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        if (region != null) {
            region.recycle();
            region = null;
        }
    }

    public void onDraw(Canvas canvas) {
        // The isRecycled check stops drawing a bitmap that was recycled after the region was
        // stored.
        if (!paused && region != null && !region.isRecycled()) {
            canvas.drawBitmap(region, null, regionRect, paint);
        }
    }
}
