/*
 * Stand-in for cropiwa's CropIwaView (com.steelkiwi.cropiwa; not served on Maven Central). A small
 * crop view: it shows the loaded bitmap scaled to cover a centred frame of the configured aspect
 * ratio, dims what lies outside the frame, and on a(saveConfig) cuts the frame's region out of the
 * bitmap, scales it to fit the configured size and writes it to the destination URI. No gestures.
 */
package com.steelkiwi.cropiwa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import fq.d_2;

/**
 * Unlike the library's CropIwaView, which is a FrameLayout whose image can be dragged and zoomed
 * by touch, this stub is an ImageView that draws a fixed frame centred in the view.
 */
public class CropIwaView extends ImageView {

    public interface CropSaveCompleteListener {
        void onCroppedRegionSaved(Uri bitmapUri);
    }

    public interface ErrorListener {
        void onError(Throwable e);
    }

    private final OverlayConfig overlayConfig = new OverlayConfig();
    private final ImageConfig imageConfig = new ImageConfig();
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RectF frame = new RectF();
    private final Matrix imageMatrix = new Matrix();
    private Bitmap bitmap;
    private CropSaveCompleteListener saveListener;
    private ErrorListener errorListener;

    public CropIwaView(Context context) {
        this(context, null);
    }

    public CropIwaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        dimPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * The stub decodes the whole image at full size on the calling thread. The library instead
     * loads the image in the background and scales it down to fit the view.
     */
    public void setImageUri(Uri uri) {
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            bitmap = null;
        }
        if (bitmap == null) {
            notifyError(new IllegalArgumentException("cannot decode " + uri));
            return;
        }
        setImageBitmap(bitmap);
        layoutImage();
    }

    public void setCropSaveCompleteListener(CropSaveCompleteListener listener) {
        this.saveListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    /** Overlay (frame) configuration. */
    public OverlayConfig a() {
        return overlayConfig;
    }

    /** Image configuration. */
    public ImageConfig b() {
        return imageConfig;
    }

    /** crop: writes the framed region as the save config says, off the main thread. */
    public void a(final d_2 config) {
        final Bitmap source = bitmap;
        if (source == null || frame.isEmpty()) {
            notifyError(new IllegalStateException("no image to crop"));
            return;
        }
        Matrix inverse = new Matrix();
        imageMatrix.invert(inverse);
        final RectF region = new RectF(frame);
        inverse.mapRect(region);
        new Thread(() -> {
            try {
                int left = Math.max(0, Math.round(region.left));
                int top = Math.max(0, Math.round(region.top));
                int right = Math.min(source.getWidth(), Math.round(region.right));
                int bottom = Math.min(source.getHeight(), Math.round(region.bottom));
                Bitmap cropped = Bitmap.createBitmap(source, left, top, Math.max(1, right - left), Math.max(1, bottom - top));
                if (config.width > 0 && config.height > 0
                        && (cropped.getWidth() > config.width || cropped.getHeight() > config.height)) {
                    float scale = Math.min((float) config.width / cropped.getWidth(), (float) config.height / cropped.getHeight());
                    cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                            Math.max(1, Math.round(cropped.getHeight() * scale)), true);
                }
                OutputStream out = "file".equals(config.dstUri.getScheme())
                        ? new FileOutputStream(new File(config.dstUri.getPath()))
                        : getContext().getContentResolver().openOutputStream(config.dstUri);
                try {
                    cropped.compress(config.format, config.quality, out);
                } finally {
                    out.close();
                }
                mainHandler.post(() -> {
                    if (saveListener != null) saveListener.onCroppedRegionSaved(config.dstUri);
                });
            } catch (Exception e) {
                notifyError(e);
            }
        }).start();
    }

    private void notifyError(Throwable e) {
        mainHandler.post(() -> {
            if (errorListener != null) errorListener.onError(e);
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    /** Places the frame in the middle of the view and scales the image to cover it. */
    private void layoutImage() {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        float inset = Math.min(w, h) * 0.05f;
        float availW = w - 2 * inset;
        float availH = h - 2 * inset;
        float ratio = overlayConfig.ratio.ratio();
        float fw = availW;
        float fh = fw / ratio;
        if (fh > availH) {
            fh = availH;
            fw = fh * ratio;
        }
        frame.set((w - fw) / 2f, (h - fh) / 2f, (w + fw) / 2f, (h + fh) / 2f);
        imageMatrix.reset();
        if (bitmap != null) {
            float scale = Math.max(fw / bitmap.getWidth(), fh / bitmap.getHeight());
            imageMatrix.setScale(scale, scale);
            imageMatrix.postTranslate(frame.centerX() - bitmap.getWidth() * scale / 2f,
                    frame.centerY() - bitmap.getHeight() * scale / 2f);
        }
        setImageMatrix(imageMatrix);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame.isEmpty()) {
            return;
        }
        Path outside = new Path();
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        outside.addRect(frame, Path.Direction.CCW);
        canvas.drawPath(outside, dimPaint);
        canvas.drawRect(frame, framePaint);
    }

    /** CropIwaOverlayConfig: frame aspect ratio and whether the frame may be resized. */
    public class OverlayConfig {

        a_2 ratio = new a_2(1, 1);
        boolean dynamicCrop = true;

        /** setAspectRatio. */
        public OverlayConfig a(a_2 ratio) {
            this.ratio = ratio;
            return this;
        }

        /** setDynamicCrop (the frame here is always fixed). */
        public OverlayConfig b(boolean dynamic) {
            this.dynamicCrop = dynamic;
            return this;
        }

        /** apply. */
        public void o() {
            layoutImage();
        }
    }

    /** CropIwaImageViewConfig: scale limits (kept; no gestures here to apply them). */
    public class ImageConfig {

        float minScale;
        float maxScale;

        /** setMinScale. */
        public ImageConfig a(float minScale) {
            this.minScale = minScale;
            return this;
        }

        /** setMaxScale. */
        public ImageConfig c(float maxScale) {
            this.maxScale = maxScale;
            return this;
        }

        /** apply. */
        public void h() {
            layoutImage();
        }
    }
}
