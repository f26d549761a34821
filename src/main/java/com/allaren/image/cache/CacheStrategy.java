package com.allaren.image.cache;

/**
 * Which caches a load may read and fill. The shared instance uses both.
 */
public class CacheStrategy {

    private static final CacheStrategy INSTANCE = new CacheStrategy(true, true);

    private final boolean memoryCache;
    private final boolean diskCache;

    public CacheStrategy(boolean memoryCache, boolean diskCache) {
        this.memoryCache = memoryCache;
        this.diskCache = diskCache;
    }

    public static CacheStrategy getInstance() {
        return INSTANCE;
    }

    public boolean isMemoryCache() {
        return memoryCache;
    }

    public boolean isDiskCache() {
        return diskCache;
    }
}
