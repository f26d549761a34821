/*
 * Resolves the app's cache, files and media directories with fallbacks, derives file names from
 * URLs, serializes objects to disk, and measures and clears the caches. The directory getters try
 * external storage, then internal storage, then a fixed path built from the package name, and they
 * create the directory if it is missing. Hashing maps a URL to a stable file, while
 * generateFileName produces a time-stamped name for media saves. getTotalCacheSize and clearCache
 * walk the same locations with the same filters, so the size shown matches what clearing removes.
 */
package com.allaren.hairball.data.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.video.cache.storage.CacheDirProvider;
import com.allaren.base.ServerClock;
import com.allaren.base.cache.DiskCache;
import com.allaren.base.util.Dispatcher;
import com.allaren.base.util.ErrorReporter;
import com.allaren.base.util.Md5Utils;
import com.allaren.hairball.App;
import com.allaren.hairball.data.MediaCache;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileCacheHelper {

    public FileCacheHelper() {
    }

    /**
     * Sums file lengths under dir recursively and returns 0 for a null or unlistable dir. The
     * filter also applies to subdirectories, so a folder rejected by it is not entered. An
     * exception stops the walk at that level and keeps what was summed so far.
     */
    public static long getDirSize(File dir, FilenameFilter filenameFilter) {
        long size = 0L;
        if (dir == null) {
            return size;
        }

        try {
            File[] fileList = filenameFilter == null ? dir.listFiles() : dir.listFiles
                    (filenameFilter);
            if (fileList == null) {
                return size;
            }
            int count = fileList.length;

            for (int i = 0; i < count; ++i) {
                File f = fileList[i];
                if (f.isDirectory()) {
                    size += getDirSize(f, filenameFilter);
                } else {
                    size += f.length();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return size;
    }

    /**
     * Resolves a "file" subfolder of the cache directory, not of the files directory, so
     * clearCache and getTotalCacheSize cover it.
     */
    public static File getFilesDirectory(Context context) {
        return getCacheSubDir(context, "file");
    }

    /**
     * Uses the same fallback chain as getCacheSubDir but rooted at the files directory; an empty
     * subdir returns the root itself.
     */
    public static File getFilesSubDir(Context context, String subdir) {
        File appFilesDir = FileUtils.getExternalFilesDir(context);
        if (appFilesDir == null) {
            appFilesDir = context.getFilesDir();
        }

        if (appFilesDir == null) {
            String fallbackFilesDir = "/data/data/" + context.getPackageName() + "/files/";
            Dispatcher.warn("Can\'t define system files directory! \'" + fallbackFilesDir +
                    "%s\' will be used.");
            appFilesDir = new File(fallbackFilesDir);
        }

        if (!TextUtils.isEmpty(subdir)) {
            appFilesDir = new File(appFilesDir, subdir);
        }

        if (!appFilesDir.exists()) {
            appFilesDir.mkdirs();
        }

        return appFilesDir;
    }

    /**
     * Returns null for a null or missing file or any read failure. An InvalidClassException
     * deletes the file, so a record written by an incompatible class is not read again.
     */
    public static Serializable readSerializable(File file) {
        Serializable serializable = null;
        if (file == null) {
            return serializable;
        } else {
            if (file.exists()) {
                FileInputStream fis = null;
                ObjectInputStream ois = null;

                try {
                    fis = new FileInputStream(file);
                    ois = new ObjectInputStream(fis);
                    serializable = (Serializable) ois.readObject();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e instanceof InvalidClassException) {
                        file.delete();
                    }
                } finally {
                    // The object stream is closed before the file stream it wraps.
                    AppUtils.closeQuietly(ois);
                    AppUtils.closeQuietly(fis);
                }
            }

            return serializable;
        }
    }

    /**
     * Uses the external storage root when mounted and the internal cache dir otherwise; the
     * returned path has no trailing separator.
     */
    public static String getAppCachePath() {
        boolean isMounted = isExternalStorageMounted();
        File targetFile = isMounted ? Environment.getExternalStorageDirectory() : App
                .appContext.getCacheDir();
        File targetDir = new File(targetFile.getPath());
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        return targetDir.getAbsolutePath();
    }

    public static String getCachedFilePath(Context context, String url, String ext) {
        return getHashedFile(context, url, ext).getAbsolutePath();
    }

    /**
     * Hashes the key through Md5Utils with length 16 and lowercases the result, so the same URL
     * always gives the same name.
     */
    public static String md5Hex(String key) {
        return Md5Utils.md5OfStringWithLength(key, 16).toLowerCase();
    }

    @NonNull
    public static String generateFileName(String url, String defaultExtension) {
        // The extension comes from the URL. One ending in gifv is saved as .mp4, and a URL with
        // none falls back to defaultExtension, which must carry its own dot. For a URL ending in
        // a.png the result is hairball-<yyyyMMdd-HHmmss>.png, so two calls within the same second
        // give the same name.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (!TextUtils.isEmpty(extension)) {
            if (extension.endsWith("gifv")) {
                extension = ".mp4";
            } else {
                extension = "." + extension;
            }
        } else {
            extension = defaultExtension;
        }

        String fileName = "hairball-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA)
                .format(new Date());
        return fileName + extension;
    }

    /**
     * Returns true only after writeObject and flush succeed; null arguments or any exception give
     * false, and opened streams are closed either way.
     */
    public static boolean writeSerializable(Serializable object, File file) {
        boolean result = false;
        if (object != null && file != null) {
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;

            try {
                fos = new FileOutputStream(file);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(object);
                oos.flush();
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                AppUtils.closeQuietly(oos);
                AppUtils.closeQuietly(fos);
            }
        }

        return result;
    }

    public static File getTempDir(Context context) {
        return getCacheSubDir(context, "temp");
    }

    /**
     * The same url and ext always map to the same file in the "file" cache folder; for example,
     * getJpgPath gives <cache>/file/<hash>.jpg.
     */
    public static File getHashedFile(Context context, String url, String ext) {
        return new File(getFilesDirectory(context), md5Hex(url) + ext);
    }

    public static String getJpgPath(Context context, String url) {
        return getCachedFilePath(context, url, ".jpg");
    }

    public static boolean deleteFiles(File dir, FilenameFilter filter) {
        return FileUtils.deleteRecursively(dir, filter);
    }

    /**
     * Joins the media directory and a time-stamped name, using .jpg when the URL shows no
     * extension.
     */
    public static String buildImagePath(String originalUrl) {
        String fileName = generateFileName(originalUrl, ".jpg");
        return getMediaDirectory("hairball") + fileName;
    }

    public static boolean isExternalStorageMounted() {
        // Compares against the mounted state string that Environment reports.
        return "mounted".equals(FileUtils.getExternalStorageState());
    }

    public static File getAudioCacheDir(Context applicationContext) {
        return getCacheSubDir(applicationContext, "audio-cache");
    }

    /**
     * Tries the external cache, then the internal cache, then a fixed path built from the package
     * name, appends subdir when it is non-empty, and creates the folder if it is missing.
     */
    private static File getCacheSubDir(Context context, String subdir) {
        File appCacheDir = FileUtils.getExternalCacheDir(context);
        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }

        if (appCacheDir == null) {
            String fallbackCacheDir = "/data/data/" + context.getPackageName() + "/cache/";
            Dispatcher.warn("Can\'t define system cache directory! \'" + fallbackCacheDir +
                    "%s\' will be used.");
            appCacheDir = new File(fallbackCacheDir);
        }

        if (!TextUtils.isEmpty(subdir)) {
            appCacheDir = new File(appCacheDir, subdir);
        }

        if (!appCacheDir.exists()) {
            appCacheDir.mkdirs();
        }

        return appCacheDir;
    }

    /**
     * Finds the system image folder and returns a subDir folder inside it with a trailing
     * separator, or getAppCachePath when that lookup fails.
     */
    public static String getMediaDirectory(String subDir) {
        String path = "";
        Cursor cursor = null;

        try {
            String authority = "";
            if (TextUtils.isEmpty(authority)) {
                // A temporary media record reveals the system image directory; it is removed again
                ContentValues values = new ContentValues();
                values.put("title", authority);
                values.put("mime_type", "image/jpeg");
                ContentResolver cr = App.appContext.getContentResolver();
                Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values);
                if (uri != null) {
                    // The _data column of the inserted record holds its file path.
                    cursor = cr.query(uri, null, null, null, null);
                }

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                        if (!TextUtils.isEmpty(path)) {
                            // Keeps everything up to the last slash, so /a/b/c.jpg becomes /a/b/,
                            // and then /a/b/hairball/ for subDir hairball. A path that does not
                            // both start and end with a slash is discarded.
                            int index = path.lastIndexOf("/");
                            path = path.substring(0, index + 1);
                            if (!path.startsWith("/") || !path.endsWith("/")) {
                                path = "";
                            } else {
                                path = path + subDir + File.separator;
                            }
                        }
                    } else {
                        path = "";
                    }

                    cr.delete(uri, "", null);
                }
            }
        } catch (Exception ignore) {
        } finally {
            // The cursor is closed even when the insert or query threw; exceptions are swallowed,
            // and whatever path was already set is kept.
            if (cursor != null) {
                cursor.close();
            }

        }

        // A found folder is created if needed and returned as an absolute path with a trailing
        // separator.
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }

            path = file.getAbsolutePath() + File.separator;
        } else {
            path = getAppCachePath();
        }

        return path;
    }

    /**
     * Sums the locations clearCache empties, using the same filters, so the figure matches what a
     * clear would remove; getDiskCache and getThumbCache build their stores here if they do not
     * exist yet.
     */
    @WorkerThread
    public static long getTotalCacheSize(Context context) {
        // Files in the "file" folder count when they end in .cache, .thumb or .0, or when they are
        // more than a day older than server time.
        return getDirSize(getFilesDirectory(context), (dir, name) -> {
                    return name.endsWith(".cache")
                            || name.endsWith(".thumb")
                            || name.endsWith(".0")
                            || (ServerClock.getInstance().getServerTime() - (new File(dir, name))
                            .lastModified()) > 86400000L;
                })
                + getDirSize(getTempDir(context), (dir, name) -> {
                    // Temp files count only once they are more than 86400000 ms (one day) behind
                    // server time.
                    return (ServerClock.getInstance().getServerTime() - (new File(dir, name))
                            .lastModified()) > 86400000L;
                })
                + MediaCache.getDiskCache(context).getSize()
                + MediaCache.getThumbCache(context).getSize()
                + getDirSize(getAudioCacheDir(context), null)
                + getDirSize(CacheDirProvider.getVideoCacheDir(context), null);
    }

    @WorkerThread
    public static void clearCache(Context context) {
        try {
            // Closes the shared DiskCache instance before anything is deleted. An exception ends
            // the sequence, leaving later locations untouched, and is printed and reported.
            DiskCache.getInstance().close();

            MediaCache.getDiskCache(context).clear();
            MediaCache.getThumbCache(context).clear();

            deleteFiles(CacheDirProvider.getVideoCacheDir(context), null);
            deleteFiles(getAudioCacheDir(context), null);
            // Uses the same filter as getTotalCacheSize for this folder; keep the two in step if
            // either changes.
            deleteFiles(getFilesDirectory(context), (dir, name) -> {
                return name.endsWith(".cache")
                        || name.endsWith(".thumb")
                        || name.endsWith(".0")
                        || (ServerClock.getInstance().getServerTime() - (new File(dir, name))
                        .lastModified()) > 86400000L;
            });
            deleteFiles(getTempDir(context), (dir, name) -> {
                return (ServerClock.getInstance().getServerTime() - (new File(dir, name))
                        .lastModified()) > 86400000L;
            });

        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e);
        }
    }

}
