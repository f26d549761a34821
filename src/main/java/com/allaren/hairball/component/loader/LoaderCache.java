/*
 * Keeps one LoaderRegistry id per class so a loader is registered once and reused while the
 * registry reports it active. fetch looks the id up with findId, registers the loader when none is
 * usable, and loads through the registry; register always unregisters the class's old id first.
 */
package com.allaren.hairball.component.loader;

import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import com.allaren.async.loader.LoaderRegistry;
import com.allaren.async.loader.api.DataLoader;
import com.allaren.async.loader.api.LoadCallback;

public class LoaderCache {

    private static ArrayMap<Class, Integer> loaderIds = new ArrayMap<>();

    @MainThread
    private static void reset() {
        // TODO: 业务重置
    }

    @MainThread
    public static void clearAll() {
        loaderIds.clear();
        LoaderRegistry.clear();
        reset();
    }

    @MainThread
    @Nullable
    public static int findId(Class cls) {
        // A missing or negative id gives -1; an id the registry no longer reports active is
        // removed, so the next fetch registers again.
        Integer id = loaderIds.get(cls);
        if (id == null || id < 0) {
            return -1;
        }
        if (LoaderRegistry.isActive(id)) {
            return id;
        }

        loaderIds.remove(cls);
        return -1;
    }

    public static <E> boolean fetch(Class cls, LoadCallback<E> callback, DataLoader<E> loader) {
        int id = findId(cls);
        if (id < 0) {
            id = register(cls, loader);
        }
        // False when register refused a null class or loader.
        return id >= 0 ? LoaderRegistry.load(id, callback) : false;
    }

    public static <E> int register(Class cls, DataLoader<E> loader) {
        if (cls == null || loader == null) {
            return -1;
        }
        unregister(cls);
        int id = LoaderRegistry.register(loader);
        loaderIds.put(cls, id);
        return id;
    }

    public static void unregister(Class cls) {
        int id = findId(cls);
        if (id >= 0) {
            // The mapping is kept if the registry reports that destroy failed.
            if (LoaderRegistry.destroy(id)) {
                loaderIds.remove(cls);
            }
        } else {
            loaderIds.remove(cls);
        }
    }
}
