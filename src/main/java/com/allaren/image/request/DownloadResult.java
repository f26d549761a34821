package com.allaren.image.request;

import com.allaren.image.cache.DiskCache;

/**
 * A finished download: the disk cache entry holding the data.
 */
public class DownloadResult {

    private final DiskCache.Entry cacheEntry;
    private final ImageFrom from;

    public DownloadResult(DiskCache.Entry cacheEntry, ImageFrom from) {
        this.cacheEntry = cacheEntry;
        this.from = from;
    }

    public DiskCache.Entry getCacheEntry() {
        return cacheEntry;
    }

    public ImageFrom getImageFrom() {
        return from;
    }
}
