package com.allaren.image.cache;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Keeps unused mutable bitmaps for reuse, bounded by bytes. A bitmap is taken out again only for
 * the same size and config.
 */
public class BitmapPool {

    private final int maxBytes;
    private final LinkedList<Bitmap> bitmaps = new LinkedList<>();
    private int bytes;

    public BitmapPool(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    /**
     * Keeps the bitmap when it is mutable and fits; returns false when it was not kept.
     */
    public synchronized boolean put(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
            return false;
        }
        int size = bitmap.getAllocationByteCount();
        if (size > maxBytes) {
            return false;
        }
        bitmaps.addFirst(bitmap);
        bytes += size;
        while (bytes > maxBytes && !bitmaps.isEmpty()) {
            Bitmap last = bitmaps.removeLast();
            bytes -= last.getAllocationByteCount();
            last.recycle();
        }
        return true;
    }

    /**
     * A pooled bitmap of this size and config, cleared, or null.
     */
    public synchronized Bitmap get(int width, int height, Bitmap.Config config) {
        Iterator<Bitmap> iterator = bitmaps.iterator();
        while (iterator.hasNext()) {
            Bitmap bitmap = iterator.next();
            if (bitmap.isRecycled()) {
                iterator.remove();
                continue;
            }
            if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config) {
                iterator.remove();
                bytes -= bitmap.getAllocationByteCount();
                bitmap.eraseColor(Color.TRANSPARENT);
                return bitmap;
            }
        }
        return null;
    }

    public Bitmap getOrMake(int width, int height, Bitmap.Config config) {
        Bitmap bitmap = get(width, height, config);
        return bitmap != null ? bitmap : Bitmap.createBitmap(width, height, config);
    }

    public synchronized int getSize() {
        return bytes;
    }

    public int getMaxSize() {
        return maxBytes;
    }

    public synchronized void clear() {
        for (Bitmap bitmap : bitmaps) {
            bitmap.recycle();
        }
        bitmaps.clear();
        bytes = 0;
    }
}
