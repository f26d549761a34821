package com.allaren.async.loader.api;

import android.support.annotation.MainThread;

/**
 * Receives a DataLoader's result on the main thread (null when the loader failed).
 */
public interface LoadCallback<E> {

    @MainThread
    void onLoaded(E result);
}
