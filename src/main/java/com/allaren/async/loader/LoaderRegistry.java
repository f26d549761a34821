package com.allaren.async.loader;

import android.support.annotation.MainThread;
import android.util.SparseArray;

import com.allaren.async.loader.api.DataLoader;
import com.allaren.async.loader.api.LoadCallback;
import com.allaren.base.util.Dispatcher;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Runs registered loaders ahead of need. register starts the loader on an I/O thread at once and
 * returns its id; load hands the result to a callback on the main thread, at once when it is
 * already there, otherwise when it arrives. Every result is kept until destroy or clear, so later
 * callbacks get the same one. Call from the main thread.
 */
public class LoaderRegistry {

    private static final SparseArray<Entry> entries = new SparseArray<>();
    private static int nextId = 0;

    private static class Entry {
        Object result;
        boolean done;
        Subscription subscription;
        final List<LoadCallback> callbacks = new ArrayList<>();
    }

    @MainThread
    public static <E> int register(DataLoader<E> loader) {
        final int id = nextId++;
        final Entry entry = new Entry();
        entries.put(id, entry);
        entry.subscription = Observable.fromCallable(loader::load)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> deliver(entry, result), error -> {
                    Dispatcher.error("loader " + id + " failed: " + error);
                    deliver(entry, null);
                });
        return id;
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Entry entry, Object result) {
        entry.result = result;
        entry.done = true;
        List<LoadCallback> waiting = new ArrayList<>(entry.callbacks);
        entry.callbacks.clear();
        for (LoadCallback callback : waiting) {
            callback.onLoaded(result);
        }
    }

    /**
     * False when no loader is registered under this id.
     */
    @MainThread
    @SuppressWarnings("unchecked")
    public static <E> boolean load(int id, LoadCallback<E> callback) {
        Entry entry = entries.get(id);
        if (entry == null) {
            return false;
        }
        if (entry.done) {
            callback.onLoaded((E) entry.result);
        } else {
            entry.callbacks.add(callback);
        }
        return true;
    }

    @MainThread
    public static boolean isActive(int id) {
        return entries.get(id) != null;
    }

    /**
     * Stops the loader if it still runs and forgets its result and waiting callbacks. False when
     * no loader is registered under this id.
     */
    @MainThread
    public static boolean destroy(int id) {
        Entry entry = entries.get(id);
        if (entry == null) {
            return false;
        }
        entries.remove(id);
        if (entry.subscription != null) {
            entry.subscription.unsubscribe();
        }
        entry.callbacks.clear();
        return true;
    }

    @MainThread
    public static void clear() {
        while (entries.size() > 0) {
            destroy(entries.keyAt(0));
        }
    }
}
