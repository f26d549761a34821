package com.allaren.async.loader.api;

import android.support.annotation.WorkerThread;

/**
 * Produces one result; LoaderRegistry runs it on an I/O thread.
 */
public interface DataLoader<E> {

    @WorkerThread
    E load();
}
