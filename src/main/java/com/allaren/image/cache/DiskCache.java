package com.allaren.image.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A disk cache of files by key. Writes go through an Editor: nothing is visible under the key
 * until commit(), and abort() drops the partial file.
 */
public interface DiskCache {

    boolean contains(String key);

    /**
     * The committed entry for key, or null.
     */
    Entry get(String key);

    /**
     * One lock per key, for callers that check, edit and commit as one step.
     */
    ReentrantLock getLock(String key);

    /**
     * A new editor for key, or null when the cache cannot be written.
     */
    Editor edit(String key);

    File getDir();

    long getSize();

    long getMaxSize();

    void clear();

    interface Entry {

        String getKey();

        File getFile();

        InputStream newInputStream() throws IOException;

        boolean delete();
    }

    interface Editor {

        OutputStream newOutputStream() throws IOException;

        void commit() throws IOException;

        void abort();
    }
}
