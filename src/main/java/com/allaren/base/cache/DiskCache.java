/*
 * Stores objects on disk as JSON strings in a single shared DiskLruCache, with a 40 MB limit and
 * one value per entry. The cache sits in a "file/object" folder under the external cache
 * directory, or under the internal one when external storage is not suitable. Writes go put →
 * putString → getEditor → commit, and reads go getStream → getString → fastjson parsing. Every
 * caller key is MD5-hashed before it reaches the cache. The async variants run the read or write
 * through TaskScheduler.scheduleOnIo, and read results are then handed to TaskScheduler.schedule
 * to reach the ResultCallback.
 */
package com.allaren.base.cache;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.allaren.base.AppGlobal;
import com.allaren.base.util.AppUtils;
import com.allaren.base.util.Dispatcher;
import com.allaren.base.util.Md5Utils;
import com.allaren.base.util.TaskScheduler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.List;

import rx.Subscription;

public class DiskCache {

    /**
     * Read once, when the class loads, from AppGlobal.appContext, and passed to DiskLruCache.open
     * as the cache's version.
     */
    private static final int appVersionCode = AppUtils.getVersionCode(AppGlobal.appContext);
    /**
     * Volatile so that the double-checked creation in getInstance never publishes a partly built
     * instance.
     */
    private static volatile DiskCache instance;
    /**
     * Stays null when AppGlobal.appContext was null or opening failed; each accessor then returns
     * null or false, or does nothing.
     */
    private DiskLruCache diskLruCache;

    private DiskCache() {
        initDiskCache();
    }

    /**
     * After creating the singleton, it reopens the cache under the same lock if the cache is null
     * or closed, so getInstance after close() returns a usable cache again.
     */
    public static DiskCache getInstance() {
        if (instance == null) {
            synchronized (DiskCache.class) {
                if (instance == null) {
                    instance = new DiskCache();
                }
            }
        }
        // This block runs on every call, so each getInstance takes the class lock once even after
        // the instance exists.
        synchronized (DiskCache.class) {
            if (instance.diskLruCache == null || instance.diskLruCache.isClosed()) {
                instance.initDiskCache();
            }
        }
        return instance;
    }

    private DiskLruCache openDiskLruCache(Context context, String uniqueName, int size) throws IOException {
        // A value count of 1 means each entry holds a single value, which is why putString and
        // getStream both use index 0.
        return DiskLruCache.open(getCacheFile(context, uniqueName), appVersionCode, 1, size);
    }

    /**
     * For example, when non-removable external storage is mounted the result is
     * <externalCacheDir>/file/object, otherwise <cacheDir>/file/object; only the "file" parent
     * directory is created here.
     */
    private File getCacheFile(Context context, String uniqueName) {
        final String cachePath;
        if (isExternalStorageMounted() && !Environment.isExternalStorageRemovable()) {
            final File externalCacheDir = context.getExternalCacheDir();
            // getExternalCacheDir can return null even when storage reports mounted, so it falls
            // back to internal storage.
            cachePath = externalCacheDir != null ? externalCacheDir.getPath() : context.getCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }

        File cacheFile = new File(cachePath + File.separator + "file");
        cacheFile.mkdirs();
        return new File(cacheFile.getAbsolutePath() + File.separator + uniqueName);
    }

    private static void deliverList(ResultCallback callback, List list) {
        callback.onDataResult(list);
    }

    /**
     * Runs on the IO scheduler for the Type overload of getObjectAsync; parsing happens here, and
     * only delivery of the result is rescheduled.
     */
    private void deliverObjectByType(String key, Type type, ResultCallback callback) {
        Object object = getObject(key, type);
        TaskScheduler.schedule(() -> deliverObject(callback, object));
    }

    private void initDiskCache() {
        Context context = AppGlobal.appContext;
        if (context != null) {
            try {
                // 40 * 1024 * 1024 = 41,943,040 bytes; an IOException leaves diskLruCache null,
                // and getInstance retries opening on its next call.
                this.diskLruCache = openDiskLruCache(context, "object", 40 * 1024 * 1024);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void deliverObject(ResultCallback callback, Object o) {
        callback.onDataResult(o);
    }

    /**
     * The list counterpart of asyncGetObject: it reads and parses on the calling IO thread, then
     * schedules only the callback.
     */
    final void asyncGetList(String key, Class itemClass, ResultCallback callback) {
        List list = getList(key, itemClass);
        TaskScheduler.schedule(() -> deliverList(callback, list));
    }

    /**
     * Lambda target for putAsync, so serialization and the disk write both happen off the calling
     * thread.
     */
    private void putObject(String key, Object o) {
        put(key, o);
    }

    static void deliverResult(ResultCallback callback, Object o) {
        callback.onDataResult(o);
    }

    /**
     * Invoked on the IO scheduler by the Class overload of getObjectAsync.
     */
    final void asyncGetObject(String key, Class cls, ResultCallback callback) {
        Object object = getObject(key, cls);
        TaskScheduler.schedule(() -> deliverResult(callback, object));
    }

    /**
     * Any exception from the state query counts as "removed", so storage selection falls back to
     * internal cache.
     */
    private static boolean isExternalStorageMounted() {
        String state = "removed";
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {
        }
        return "mounted".equals(state);
    }

    /**
     * Every key lookup in this class goes through here, so one caller key always maps to the same
     * disk entry whatever characters it contains.
     */
    private String hashKey(@NonNull String key) {
        return Md5Utils.md5OfString(key);
    }

    /**
     * Returns null when the cache is unavailable, the key is absent, or the JSON does not parse
     * into cls; parse errors are printed and swallowed.
     */
    @Nullable
    public <T> T getObject(@NonNull String key, @NonNull Class<T> cls) {
        String json = getString(key);
        if (json != null) {
            try {
                return JSON.parseObject(json, cls);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Nullable
    public <T> T getObject(@NonNull String key, @NonNull Type type) {
        String json = getString(key);
        if (json != null) {
            try {
                return JSON.parseObject(json, type, new Feature[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * The returned Subscription can be passed to BasePresenter.addSubscription so it is
     * unsubscribed when the presenter is destroyed.
     */
    public <T> Subscription getObjectAsync(@NonNull String key, @NonNull Class<T> cls, @NonNull ResultCallback<T> callback) {
        return TaskScheduler.scheduleOnIo(() -> asyncGetObject(key, cls, callback));
    }

    public <T> Subscription getObjectAsync(@NonNull String key, @NonNull Type type, @NonNull ResultCallback<T> callback) {
        return TaskScheduler.scheduleOnIo(() -> deliverObjectByType(key, type, callback));
    }


    /**
     * Serializes with fastjson, so a stored list can be read back with getList and a single object
     * with getObject.
     */
    public void put(@NonNull String key, @NonNull Object o) {
        String json = JSON.toJSONString(o);
        putString(key, json);
    }

    /**
     * A null editor means the cache is unavailable or the entry is already being edited, and the
     * value is then dropped without error; an IOException while writing aborts the edit.
     */
    public void putString(@NonNull String key, @NonNull String value) {
        DiskLruCache.Editor editor = null;
        BufferedWriter writer = null;

        try {
            editor = getEditor(key);

            if (editor == null) {
                return;
            }

            OutputStream outputStream = editor.newOutputStream(0);
            writer = new BufferedWriter(new OutputStreamWriter(outputStream));
            writer.write(value);
            // Flushing before commit pushes buffered characters into the entry stream; committing
            // without it could store a truncated value.
            writer.flush();
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                editor.abort();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            } catch (DiskLruCache.StateException stateException) {
                stateException.printStackTrace();
            } catch (DiskLruCache.SnapshotException snapshotException) {
                snapshotException.printStackTrace();
            }
        } catch (DiskLruCache.StateException stateException) {
            stateException.printStackTrace();
        } catch (DiskLruCache.SnapshotException snapshotException) {
            snapshotException.printStackTrace();
        } catch (DiskLruCache.EntryException entryException) {
            entryException.printStackTrace();
        } finally {
            AppUtils.closeQuietly(writer);
        }
    }


    /**
     * Returns false both when the entry is absent and when the cache is unavailable or the lookup
     * throws.
     */
    public boolean contains(@NonNull String key) {
        boolean result = false;
        try {
            if (diskLruCache == null) {
                return result;
            }

            String diskKey = hashKey(key);
            result = diskLruCache.containsKey(diskKey);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DiskLruCache.EntryException entryException) {
            entryException.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the whole value at index 0 as text in the cache's charset and always closes the
     * stream; it returns null when there is no entry or reading fails.
     */
    @Nullable
    public String getString(@NonNull String key) {
        String v = null;
        InputStream stream = getStream(key);
        if (stream != null) {
            try {
                v = DiskLruCache.Util.readFully(new InputStreamReader(stream, DiskLruCache.Util.CHARSET));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                AppUtils.closeQuietly(stream);
            }
        }

        return v;
    }

    /**
     * Expects a JSON array; a missing entry or a value that is not an array of cls yields null.
     */
    @Nullable
    public <T> List<T> getList(@NonNull String key, @NonNull Class<T> cls) {
        String json = getString(key);
        if (json != null) {
            try {
                return JSON.parseArray(json, cls);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public <T> Subscription getListAsync(@NonNull String key, @NonNull Class<T> cls, @NonNull ResultCallback<List<T>> callback) {
        return TaskScheduler.scheduleOnIo(() -> asyncGetList(key, cls, callback));
    }

    /**
     * No callback reports completion or failure of the write.
     */
    public Subscription putAsync(@NonNull String key, @NonNull Object o) {
        return TaskScheduler.scheduleOnIo(() -> putObject(key, o));
    }


    /**
     * The field keeps the closed cache, and the next getInstance call sees isClosed() and reopens
     * it.
     */
    public void close() {
        try {
            if (diskLruCache != null) {
                diskLruCache.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DiskLruCache.EntryException entryException) {
            entryException.printStackTrace();
        }
    }

    /**
     * Returns null when the cache is unavailable, a lookup throws, or the entry is already being
     * edited; a non-null editor must be committed or aborted by the caller.
     */
    public DiskLruCache.Editor getEditor(@NonNull String key) {
        DiskLruCache.Editor editor = null;

        String diskKey = null;
        try {
            if (diskLruCache == null) {
                return editor;
            }

            diskKey = hashKey(key);
            editor = diskLruCache.edit(diskKey);

            if (editor == null) {
                Dispatcher.warn("the entry spcified key:" + diskKey + " is editing by other . ");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DiskLruCache.EntryException entryException) {
            entryException.printStackTrace();
        }

        return editor;
    }

    /**
     * Ownership of the returned stream passes to the caller, who must close it, as getString does.
     */
    @Nullable
    public InputStream getStream(@NonNull String key) {
        InputStream in = null;

        try {
            if (diskLruCache == null) {
                return in;
            }

            String diskKey = hashKey(key);
            DiskLruCache.Snapshot snapshot = diskLruCache.get(diskKey);

            if (snapshot == null) {
                Dispatcher.debug("not find entry , or entry.readable = false");
                return in;
            }

            in = snapshot.getInputStream(0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DiskLruCache.EntryException entryException) {
            entryException.printStackTrace();
        }

        return in;
    }

    /**
     * Receives null when the key is absent, the cache is unavailable, or parsing failed.
     */
    public interface ResultCallback<T> {

        void onDataResult(@Nullable T t);

    }
}
