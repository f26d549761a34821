package com.allaren.hairball.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.allaren.base.util.ErrorReporter;
import com.allaren.hairball.data.storage.FileCacheHelper;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.imageformat.ImageFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * App-side bitmap helpers: image bounds, preparing picked images for publishing, share
 * thumbnails, saving. Decoding, pooling and recompressing go through
 * {@link com.allaren.bitmap.BitmapUtils}.
 */
public class BitmapUtils {

    /** Longest side of a share image after {@link #compressBitmap(Bitmap)}. */
    private static final int SHARE_IMAGE_MAX_SIDE = 200;
    /** Shorter side an image picked for publishing is brought down to. */
    private static final int PUBLISH_IMAGE_MAX_LEN = 1080;
    private static final int PUBLISH_IMAGE_QUALITY = 90;

    /**
     * Width and height read from the file header only. An unreadable file gives an empty rect.
     */
    public static Rect getImageBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Rect(0, 0, Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /**
     * Fills file type, size and size in pixels (upright, after the EXIF rotation) of a local
     * image from its origin file, which also serves as its cache file. False when the file is
     * not a readable image.
     */
    @WorkerThread
    public static boolean fillBitmapInfo(Context context, PublishMediaBean media) {
        String path = media.getOriginFilePath();
        if (FileUtils.isInvalidFilePath(path)) {
            return false;
        }
        File file = new File(path);
        ImageFormat format;
        try {
            format = FileTypeUtils.getFileType(file);
        } catch (IOException e) {
            ErrorReporter.report(e);
            return false;
        }
        Rect bounds = getImageBounds(path);
        if (bounds.isEmpty()) {
            return false;
        }
        int rotation = com.allaren.bitmap.BitmapUtils.getExifRotation(path);
        boolean swap = rotation == 90 || rotation == 270;
        media.setFileType(format == ImageFormat.GIF ? MediaBean.GIF : MediaBean.JPG);
        media.setWidth(swap ? bounds.height() : bounds.width());
        media.setHeight(swap ? bounds.width() : bounds.height());
        media.setSize(file.length());
        if (TextUtils.isEmpty(media.getCacheFilePath())) {
            media.setCacheFilePath(path);
        }
        return true;
    }

    /**
     * Prepares a picked image for publishing: a GIF is used as it is, any other image is
     * recompressed (shorter side at most 1080, upright) into a cache file, and the item gets that
     * file's path, size and dimensions. False when the image can't be read or written.
     */
    @WorkerThread
    public static boolean processImage(Context context, PublishMediaBean media) {
        if (!fillBitmapInfo(context, media)) {
            return false;
        }
        if (media.isGif()) {
            media.setCacheFilePath(media.getOriginFilePath());
            return true;
        }
        String cachePath = FileCacheHelper.getJpgPath(context, media.getOriginFilePath());
        if (!com.allaren.bitmap.BitmapUtils.compressImage(new File(media.getOriginFilePath()), cachePath,
                PUBLISH_IMAGE_MAX_LEN, PUBLISH_IMAGE_QUALITY)) {
            return false;
        }
        Rect bounds = getImageBounds(cachePath);
        if (bounds.isEmpty()) {
            return false;
        }
        media.setCacheFilePath(cachePath);
        media.setWidth(bounds.width());
        media.setHeight(bounds.height());
        media.setSize(FileUtils.getFileSize(cachePath));
        return true;
    }

    /**
     * Decodes a local image file into a drawable; null when it can't be decoded.
     */
    @Nullable
    public static Drawable loadDrawable(Context context, File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Scales a share image down to fit 200x200, keeping its aspect ratio. Smaller images and null
     * come back as they are.
     */
    public static Bitmap compressBitmap(Bitmap bitmap) {
        if (bitmap == null || (bitmap.getWidth() <= SHARE_IMAGE_MAX_SIDE && bitmap.getHeight() <= SHARE_IMAGE_MAX_SIDE)) {
            return bitmap;
        }
        float scale = Math.min((float) SHARE_IMAGE_MAX_SIDE / bitmap.getWidth(), (float) SHARE_IMAGE_MAX_SIDE / bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Encodes a bitmap as JPEG (quality 100), recycling it afterwards when asked.
     */
    public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        if (needRecycle) {
            bitmap.recycle();
        }
        return output.toByteArray();
    }

    public static Bitmap decodeResource(Context context, @DrawableRes int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * Thumbnail of a local image file whose longer side is at most size; null when the file
     * can't be decoded.
     */
    @Nullable
    public static Bitmap createThumbnail(String path, int size) {
        Rect bounds = getImageBounds(path);
        if (bounds.isEmpty()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int longer = Math.max(bounds.width(), bounds.height());
        while (longer / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        if (thumb != bitmap) {
            bitmap.recycle();
        }
        return thumb;
    }

    @Nullable
    public static Bitmap loadThumbnail(String path, int size) {
        return createThumbnail(path, size);
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return com.allaren.bitmap.BitmapUtils.getOrMakeBitmap(width, height, config);
    }

    public static void recycle(Bitmap bitmap) {
        com.allaren.bitmap.BitmapUtils.freeBitmapToPool(bitmap);
    }

    /**
     * Writes the bitmap to the file; false when it can't be written.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null || file == null) {
            return false;
        }
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            boolean result = bitmap.compress(format, quality, output);
            output.flush();
            return result;
        } catch (IOException e) {
            ErrorReporter.report(e);
            return false;
        } finally {
            com.allaren.base.util.AppUtils.closeQuietly(output);
        }
    }
}
