/*
 * Holds two lazily built image cache stores sized from free external storage, and moves media
 * files into the image loader's disk cache. getDiskCache and getThumbCache share one class lock
 * and volatile fields, so each store is built once per process and later calls reuse it.
 * clearExpiredCache runs on the IO scheduler and prunes day-old temp files and stale APKs.
 * cacheMedia picks a path by media type. For GIFs and images it hands the local file to
 * cacheUrlToFile, which copies it into the disk cache under the URL key and deletes the source on
 * success.
 */
package com.allaren.hairball.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.support.annotation.WorkerThread;

import com.video.cache.VideoCacheLoader;
import com.allaren.base.ServerClock;
import com.allaren.base.util.ErrorReporter;
import com.allaren.base.util.TaskScheduler;
import com.allaren.component.versionupdate.VersionUpdateManager;
import com.allaren.hairball.App;
import com.allaren.hairball.component.imageloader.ImageUrlBuilder;
import com.allaren.hairball.data.storage.FileCacheHelper;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.FileUtils;
import com.allaren.image.ImageConfiguration;
import com.allaren.image.ImageLoader;
import com.allaren.image.cache.DiskCache;
import com.allaren.image.cache.ImageCacheStore;
import com.allaren.image.util.DiskUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.locks.ReentrantLock;

public class MediaCache {

    /**
     * Both stores are created on first use under the MediaCache class lock; volatile lets the
     * unlocked null check see a fully built store.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile ImageCacheStore diskCache;
    @SuppressLint("StaticFieldLeak")
    private static volatile ImageCacheStore thumbCache;

    public MediaCache() {
    }

    /**
     * Limits a cache size to the free space on external storage, bounded below by min and above by
     * max. With 150 MB free, max 300 MB and min 80 MB, the result is 150 MB; with 50 MB free it is
     * raised to 80 MB. When storage is not mounted or the query throws, available stays
     * Long.MAX_VALUE and max is returned.
     */
    private static long clampCacheSize(long max, long min) {
        long available = Long.MAX_VALUE;
        if (FileCacheHelper.isExternalStorageMounted()) {
            try {
                available = DiskUtils.getAvailableSpace(Environment.getExternalStorageDirectory());
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        return Math.max(Math.min(available, max), min);
    }

    public static ImageCacheStore getThumbCache(Context context) {
        if (thumbCache == null) {
            // The second null check inside the lock keeps two racing callers from building two
            // stores.
            synchronized (MediaCache.class) {
                if (thumbCache == null) {
                    // Built without an image configuration and with a 300 MB ceiling; with min
                    // below max the clamped size never exceeds max, so the int cast cannot
                    // overflow.
                    thumbCache = new ImageCacheStore(
                            AppUtils.toApplicationContext(context),
                            null,
                            1,
                            (int) clampCacheSize(300 * 1024 * 1024, 80 * 1024 * 1024L),
                            "other");
                }
            }
        }

        return thumbCache;
    }

    public static ImageCacheStore getDiskCache(Context context) {
        if (diskCache == null) {
            synchronized (MediaCache.class) {
                if (diskCache == null) {
                    // Unlike the thumbnail store, this one takes the image loader's configuration
                    // and has a 400 MB ceiling.
                    ImageConfiguration configuration = ImageLoader
                            .with(AppUtils.toApplicationContext(context))
                            .getConfiguration();

                    diskCache = new ImageCacheStore(
                            AppUtils.toApplicationContext(context),
                            configuration,
                            3,
                            (int) clampCacheSize(400 * 1024 * 1024, 80 * 1024 * 1024L));
                }
            }
        }

        return diskCache;
    }

    public static void clearExpiredCache() {
        // Runs on the IO scheduler after a 1000 ms delay, so the caller returns at once.
        TaskScheduler.scheduleDelayedOnIo(() -> {

            // A temp entry is deleted when its last-modified time is more than 86400000 ms (one
            // day) behind server time, so the age check follows the server clock rather than the
            // device clock.
            try {
                // 清理 temp
                FileCacheHelper.deleteFiles(
                        FileCacheHelper.getTempDir(App.appContext),
                        (dir, name) -> ServerClock.getInstance().getServerTime() - (new File
                                (dir, name).lastModified()) > 86400000L);

                // Reached only if the temp cleanup did not throw; an exception there skips this
                // step and is printed and reported.
                VersionUpdateManager.deleteStaleApks();
            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.report(e);
            }

        }, 1000);
    }

    @WorkerThread
    public static void cacheMedia(PublishMediaBean media) {
        // The file is derived before the path check; nothing is done when the path is invalid.
        File file = FileUtils.toFile(media.getCacheFilePath());

        if (FileUtils.isInvalidFilePath(media.getCacheFilePath())) {
            return;
        }

        if (media.isVideo()) {
            // Videos are fetched by VideoCacheLoader into the target file; a failed download
            // removes the file at the cache path so no broken copy stays behind.
            boolean downloaded = VideoCacheLoader.getInstance().downloadTo(App
                    .appContext, media
                    .getUrl(), file);

            if (!downloaded) {
                FileUtils.deleteFileByPath(media.getCacheFilePath());
            }
        } else if (media.isGif()) {
            // GIFs are stored under their original URL, and the local file is deleted once the
            // copy commits.
            cacheUrlToFile(App.appContext, media.getUrl(), file, true);
        } else {
            if (media.isImage()) {
                // Images are keyed by a URL rebuilt with the media's width and height and no
                // thumbnail, so the cache entry matches that sized request.
                String url = new ImageUrlBuilder(media.getUrl())
                        .setRawUrl(media.isGif())
                        .setRequestSize(media.getWidth(), media.getHeight())
                        .setSkipThumbnail(true)
                        .toUrl();

                cacheUrlToFile(App.appContext, url, file, true);
            } else {
                // Media that is neither a video, a GIF nor an image has its cache file removed.
                FileUtils.deleteFile(file);
            }
        }
    }

    /**
     * Copies targetFile into the image loader's disk cache under url. It returns false without
     * copying when url is already cached or targetFile is empty. It returns true only when
     * deleteFileOnSucceed is set, the copy was committed and the file was deleted. The per-URL
     * lock, when the cache supplies one, is taken before edit and released in the finally block.
     */
    @WorkerThread
    public static boolean cacheUrlToFile(Context context, String url, File targetFile, boolean
            deleteFileOnSucceed) {
        boolean result = false;

        DiskCache imageDiskCache = ImageLoader.with(context).getConfiguration()
                .getDiskCache();

        if (imageDiskCache.contains(url)) {
            return result;
        }

        if (FileUtils.isEmptyFile(targetFile)) {
            return result;
        }

        ReentrantLock lock = imageDiskCache.getLock(url);

        if (lock != null) {
            lock.lock();
        }

        // A null editor means nothing is written and false is returned.
        DiskCache.Editor editor = imageDiskCache.edit(url);

        try {
            if (editor != null) {

                FileInputStream in = null;
                try {
                    in = new FileInputStream(targetFile);
                    boolean copyResult = FileUtils.copyStream(in,
                            editor.newOutputStream());

                    // The edit is committed only after a full copy; a failed copy or an exception
                    // aborts it so no partial entry stays under the url.
                    if (copyResult) {
                        editor.commit();

                        if (deleteFileOnSucceed) {
                            result = targetFile.delete();
                        }
                    } else {
                        editor.abort();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.closeQuietly(in);
                    editor.abort();
                }
            }
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }

        return result;
    }

}
