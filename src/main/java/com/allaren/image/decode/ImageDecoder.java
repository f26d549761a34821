/*
 * Turns an image from a reopenable source into a bitmap or, for a GIF when the options allow it,
 * an animated drawable. decode() reads the data in several passes: one for bounds only, one for
 * the GIF bytes or the EXIF orientation, and one for pixels, plus a retry if a pooled bitmap is
 * refused. The sample size comes from calculateSampleSize() and the configured SizeCalculator,
 * measured on the upright size. The bitmap is then rotated, resized, processed and shaped, and
 * each step recycles the bitmap it replaced. Failures surface as DecodeException with an
 * ErrorCause.
 */
package com.allaren.image.decode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.allaren.image.ImageConfiguration;
import com.allaren.image.cache.BitmapPoolUtils;
import com.allaren.image.drawable.AnimatedDrawable;
import com.allaren.image.drawable.ImageAttrs;
import com.allaren.image.request.DisplayOptions;
import com.allaren.image.request.ErrorCause;
import com.allaren.image.request.Resize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes image data within the requested size (sampling with inSampleSize), turns it upright by
 * its EXIF orientation, resizes it, then runs the processor and the shaper.
 */
public class ImageDecoder {

    /**
     * Gives a fresh stream over the same data each time.
     */
    public interface DataSource {
        /**
         * Called once per pass; each call must start at the first byte, since every pass closes
         * its stream.
         */
        InputStream open() throws IOException;
    }

    /**
     * A decoded image: a bitmap, or an animated drawable for a GIF.
     */
    public static class Result {
        /**
         * decode() sets exactly one of bitmap and animated.
         */
        public final Bitmap bitmap;
        public final AnimatedDrawable animated;
        /**
         * The sizes are upright, after EXIF rotation; for a GIF they are the raw bounds.
         */
        public final ImageAttrs attrs;

        Result(Bitmap bitmap, AnimatedDrawable animated, ImageAttrs attrs) {
            this.bitmap = bitmap;
            this.animated = animated;
            this.attrs = attrs;
        }
    }

    private final ImageConfiguration configuration;

    public ImageDecoder(ImageConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * @param viewWidth  the view's size, used when the options give no size; 0 if unknown
     * @param viewHeight the view's size; 0 if unknown
     */
    public Result decode(Context context, String uri, DataSource source, DisplayOptions options, int viewWidth,
                         int viewHeight, String key) throws DecodeException {
        // Bounds-only pass: no pixels are allocated, but outWidth, outHeight and outMimeType are
        // filled.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = source.open()) {
            BitmapFactory.decodeStream(in, null, bounds);
        } catch (IOException e) {
            throw new DecodeException("can't read " + uri + ": " + e, ErrorCause.DECODE_FAIL);
        }
        // The sizes stay non-positive when the data is not a recognised image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new DecodeException("no image bounds in " + uri, ErrorCause.DECODE_BOUNDS_ERROR);
        }
        String mimeType = bounds.outMimeType;

        if (options.isDecodeGifImage() && "image/gif".equals(mimeType)) {
            ImageAttrs attrs = new ImageAttrs(uri, mimeType, bounds.outWidth, bounds.outHeight, ExifInterface.ORIENTATION_UNDEFINED);
            Movie movie;
            try (InputStream in = source.open()) {
                // Movie needs all the bytes in memory, so the whole file is read into an array.
                byte[] data = readAll(in);
                movie = Movie.decodeByteArray(data, 0, data.length);
            } catch (IOException e) {
                throw new DecodeException("can't read gif " + uri + ": " + e, ErrorCause.DECODE_FAIL);
            }
            if (movie != null && movie.width() > 0 && movie.height() > 0) {
                return new Result(null, new AnimatedDrawable(movie, key, attrs), attrs);
            }
            // Not playable: fall through and show its first frame.
        }

        int orientation = ExifInterface.ORIENTATION_UNDEFINED;
        // EXIF is read only for JPEG; any read or parse error leaves the orientation undefined,
        // which means no turn.
        if (options.isCorrectImageOrientation() && "image/jpeg".equals(mimeType)) {
            try (InputStream in = source.open()) {
                orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException | RuntimeException e) {
                orientation = ExifInterface.ORIENTATION_UNDEFINED;
            }
        }
        int degrees = rotationOf(orientation);
        // Upright sizes, as the caller sees the image.
        int width = degrees % 180 == 0 ? bounds.outWidth : bounds.outHeight;
        int height = degrees % 180 == 0 ? bounds.outHeight : bounds.outWidth;
        ImageAttrs attrs = new ImageAttrs(uri, mimeType, width, height, orientation);

        // The sample size uses the upright size, so a 4000×3000 photo tagged ROTATE_90 is measured
        // as 3000×4000 against the target.
        int sample = calculateSampleSize(context, options, width, height, viewWidth, viewHeight);

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sample;
        Bitmap.Config config = options.getBitmapConfig();
        if (config == null) {
            // RGB_565 halves the bytes per pixel and drops alpha, so low quality applies only to
            // JPEG, which has no transparency.
            config = options.isLowQualityImage() && "image/jpeg".equals(mimeType) ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        }
        decodeOptions.inPreferredConfig = config;
        decodeOptions.inPreferQualityOverSpeed = options.isPreferQualityOverSpeed();
        // The pool lookup uses the raw, unrotated bounds, because pixels are decoded before
        // rotation; 4000×3000 with sample 4 asks for a 1000×750 bitmap.
        BitmapPoolUtils.setInBitmapFromPool(decodeOptions, bounds.outWidth, bounds.outHeight, mimeType,
                configuration.getBitmapPool());

        // decodeBitmap turns the IllegalArgumentException thrown when inBitmap can't be reused
        // into null, which triggers the retry below.
        Bitmap bitmap = decodeBitmap(source, decodeOptions, uri);
        if (bitmap == null && decodeOptions.inBitmap != null) {
            // The pooled bitmap did not fit; decode into a new one.
            decodeOptions.inBitmap = null;
            bitmap = decodeBitmap(source, decodeOptions, uri);
        }
        if (bitmap == null) {
            throw new DecodeException("can't decode " + uri, ErrorCause.DECODE_FAIL);
        }

        // rotate returns the same bitmap when no turn or flip is needed, and replace then recycles
        // nothing.
        bitmap = replace(bitmap, rotate(bitmap, orientation));
        if (options.getResize() != null) {
            bitmap = replace(bitmap, resize(bitmap, options.getResize()));
        }
        // The processor and shaper are supplied by the options, so their runtime errors and
        // out-of-memory errors become PROCESS_FAIL.
        try {
            if (options.getProcessor() != null) {
                bitmap = replace(bitmap, options.getProcessor().process(context, bitmap));
            }
            if (options.getShaper() != null) {
                bitmap = replace(bitmap, options.getShaper().shape(bitmap));
            }
        } catch (RuntimeException | OutOfMemoryError e) {
            throw new DecodeException("can't process " + uri + ": " + e, ErrorCause.PROCESS_FAIL);
        }
        if (bitmap == null) {
            throw new DecodeException("processing gave no bitmap for " + uri, ErrorCause.PROCESS_FAIL);
        }
        return new Result(bitmap, null, attrs);
    }

    /**
     * The sample size for an image of this upright size: a thumbnail-mode resize is covered; else
     * the image fits the max size, or the view, or the screen. Long images keep their short side.
     */
    public int calculateSampleSize(Context context, DisplayOptions options, int width, int height, int viewWidth, int viewHeight) {
        // Targets are chosen in order: thumbnail resize, max size, view size, screen. smaller=true
        // means the image must fit inside the target; false means it must cover it.
        SizeCalculator calculator = configuration.getSizeCalculator();
        Resize resize = options.getResize();
        int targetWidth;
        int targetHeight;
        boolean smaller;
        if (resize != null && options.isThumbnailMode()) {
            targetWidth = resize.getWidth();
            targetHeight = resize.getHeight();
            smaller = false;
        } else if (options.getMaxWidth() > 0 || options.getMaxHeight() > 0) {
            targetWidth = options.getMaxWidth();
            targetHeight = options.getMaxHeight();
            smaller = true;
        } else if (viewWidth > 0 && viewHeight > 0) {
            targetWidth = viewWidth;
            targetHeight = viewHeight;
            smaller = false;
        } else {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            targetWidth = metrics.widthPixels;
            targetHeight = metrics.heightPixels;
            smaller = true;
        }
        // For a long image, the target on the long side becomes 0, meaning no limit. For 1000×9000
        // into a 1080×1920 view, the ratios 0.11 and 0.56 differ by more than 3×, so targetHeight
        // becomes 0 and covering width 1080 gives sample 1.
        if (calculator.isOverlongImage(width, height)
                || calculator.needsLongImageScale(width, height, targetWidth, targetHeight)) {
            // Only the short side is held to the target, so a long image stays readable.
            if (width < height) {
                targetHeight = 0;
            } else {
                targetWidth = 0;
            }
            smaller = false;
        }
        return calculator.calculateInSampleSize(width, height, targetWidth, targetHeight, smaller);
    }

    /**
     * Returns null on IllegalArgumentException so the caller can retry without inBitmap; read and
     * memory errors end the decode.
     */
    private static Bitmap decodeBitmap(DataSource source, BitmapFactory.Options options, String uri) throws DecodeException {
        try (InputStream in = source.open()) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IllegalArgumentException e) {
            return null;
        } catch (IOException e) {
            throw new DecodeException("can't read " + uri + ": " + e, ErrorCause.DECODE_FAIL);
        } catch (OutOfMemoryError e) {
            throw new DecodeException("out of memory decoding " + uri, ErrorCause.DECODE_FAIL);
        }
    }

    /**
     * Recycles the old bitmap only when a distinct, non-null replacement exists; a step that
     * returns null keeps the previous bitmap.
     */
    private static Bitmap replace(Bitmap old, Bitmap fresh) {
        if (fresh != old && old != null && fresh != null) {
            old.recycle();
        }
        return fresh != null ? fresh : old;
    }

    /**
     * Degrees needed to turn the image upright; each mirrored orientation shares its rotation with
     * a plain one, and rotate() adds the mirror.
     */
    public static int rotationOf(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 270;
            default:
                return 0;
        }
    }

    private static Bitmap rotate(Bitmap bitmap, int orientation) {
        int degrees = rotationOf(orientation);
        boolean flip = orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE;
        if (degrees == 0 && !flip) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        if (flip) {
            // Mirrors across the vertical axis; FLIP_VERTICAL becomes this mirror plus 180°.
            matrix.postScale(-1, 1);
        }
        // preRotate: the rotation applies before the mirror, so TRANSPOSE and TRANSVERSE land upright.
        matrix.preRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales and cuts the bitmap to the resize. FIT_XY stretches; FIT_* and CENTER_INSIDE fit the
     * whole image inside, keeping its ratio; the rest crop the centre.
     */
    public static Bitmap resize(Bitmap bitmap, Resize resize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int targetWidth = resize.getWidth();
        int targetHeight = resize.getHeight();
        // A zero or negative target side, or an exact size match, leaves the bitmap as is.
        if (targetWidth <= 0 || targetHeight <= 0 || (width == targetWidth && height == targetHeight)) {
            return bitmap;
        }
        ImageView.ScaleType scaleType = resize.getScaleType();
        Rect src = new Rect(0, 0, width, height);
        RectF dst;
        int outWidth = targetWidth;
        int outHeight = targetHeight;
        if (scaleType == ImageView.ScaleType.FIT_XY) {
            dst = new RectF(0, 0, targetWidth, targetHeight);
        } else if (scaleType == ImageView.ScaleType.FIT_CENTER || scaleType == ImageView.ScaleType.FIT_START
                || scaleType == ImageView.ScaleType.FIT_END || scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            // Fit: the smaller ratio keeps the whole image inside. 400×200 into 100×100 gives
            // scale 0.25 and a 100×50 bitmap.
            float scale = Math.min((float) targetWidth / width, (float) targetHeight / height);
            outWidth = Math.max(1, Math.round(width * scale));
            outHeight = Math.max(1, Math.round(height * scale));
            dst = new RectF(0, 0, outWidth, outHeight);
        } else {
            // Crop: the larger ratio covers the target, then a centred source window of target ÷
            // scale is drawn. 400×200 into 100×100 gives scale 0.5 and a 200×200 window starting
            // at left 100.
            float scale = Math.max((float) targetWidth / width, (float) targetHeight / height);
            int cropWidth = Math.round(targetWidth / scale);
            int cropHeight = Math.round(targetHeight / scale);
            int left = (width - cropWidth) / 2;
            int top = (height - cropHeight) / 2;
            src = new Rect(left, top, left + cropWidth, top + cropHeight);
            dst = new RectF(0, 0, targetWidth, targetHeight);
        }
        // getConfig() can be null for some bitmaps, so ARGB_8888 is used then.
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = Bitmap.createBitmap(outWidth, outHeight, config);
        // FILTER_BITMAP_FLAG turns on bilinear filtering while scaling.
        new Canvas(result).drawBitmap(bitmap, src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Reads to end of stream in 8 KB chunks; the caller closes the stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
