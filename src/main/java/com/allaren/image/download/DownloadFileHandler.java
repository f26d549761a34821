package com.allaren.image.download;

import com.allaren.image.cache.DiskCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lets a download go to a file of the app's choosing first (e.g. a temp file that survives an
 * interrupted download) instead of straight into the disk cache. By default every download goes
 * straight into the cache.
 */
public class DownloadFileHandler {

    private DiskCache diskCache;

    void setDiskCache(DiskCache diskCache) {
        this.diskCache = diskCache;
    }

    protected DiskCache getDiskCache() {
        return diskCache;
    }

    /**
     * The file to download url to on this attempt, or null to write into the disk cache.
     */
    protected File getDownloadFile(String url, int retryCount) {
        return null;
    }

    /**
     * Called after a download into a file from getDownloadFile: copies the file into the disk
     * cache under cacheKey. The file is left in place.
     */
    protected void onDownloadComplete(File file, String cacheKey) {
        DiskCache cache = diskCache;
        if (cache == null || file == null || !file.exists()) {
            return;
        }
        ReentrantLock lock = cache.getLock(cacheKey);
        lock.lock();
        try {
            DiskCache.Editor editor = cache.edit(cacheKey);
            if (editor == null) {
                return;
            }
            try (InputStream in = new FileInputStream(file)) {
                OutputStream out = editor.newOutputStream();
                byte[] buffer = new byte[8 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                editor.commit();
            } catch (IOException e) {
                e.printStackTrace();
                editor.abort();
            }
        } finally {
            lock.unlock();
        }
    }
}
