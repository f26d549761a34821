/*
 * Wraps an LruCache of bitmaps keyed by string and sized by each bitmap's allocation bytes instead
 * of entry count, so the limit is a byte budget.
 */
package com.allaren.image.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Keeps decoded bitmaps by request key, bounded by bytes, least recently used first out.
 */
public class MemoryCache {

    private final LruCache<String, Bitmap> cache;

    public MemoryCache(int maxBytes) {
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The full backing allocation, which can exceed width × height × bytes per pixel
                // for a reused bitmap.
                return value.getAllocationByteCount();
            }
        };
    }

    public Bitmap get(String key) {
        Bitmap bitmap = cache.get(key);
        // A bitmap recycled elsewhere is dropped from the cache and reported as a miss.
        if (bitmap != null && bitmap.isRecycled()) {
            cache.remove(key);
            return null;
        }
        return bitmap;
    }

    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null && !bitmap.isRecycled()) {
            cache.put(key, bitmap);
        }
    }

    public Bitmap remove(String key) {
        return cache.remove(key);
    }

    public int getSize() {
        return cache.size();
    }

    public int getMaxSize() {
        return cache.maxSize();
    }

    public void clear() {
        cache.evictAll();
    }
}
