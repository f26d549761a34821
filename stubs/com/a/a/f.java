/*
 * Stand-in for videocache's HttpProxyCacheServer (com.danikula.videocache, obfuscated in this tree
 * as com.a.a.f; not served on Maven Central). The real one runs a local caching HTTP proxy; this
 * one runs none and hands back the original URL, so players stream straight from the source.
 * Listeners are kept per URL and dropped on unregister and shutdown.
 */
package com.a.a;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class f {

    private final Map<String, List<b_2>> listeners = new HashMap<>();
    private final File cacheRoot;
    private final long maxSize;

    private f(File cacheRoot, long maxSize) {
        this.cacheRoot = cacheRoot;
        this.maxSize = maxSize;
    }

    /** getProxyUrl: no proxy runs, so the URL to play is the original one. */
    public String a(String url) {
        return url;
    }

    /** registerCacheListener. */
    public synchronized void a(b_2 listener, String url) {
        List<b_2> list = listeners.get(url);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(url, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /** unregisterCacheListener for every URL. */
    public synchronized void a(b_2 listener) {
        for (List<b_2> list : listeners.values()) {
            list.remove(listener);
        }
    }

    /** shutdown. */
    public synchronized void a() {
        listeners.clear();
    }

    /** Builder. */
    public static final class a_2 {

        private File cacheRoot;
        private long maxSize = 512 * 1024 * 1024L;

        public a_2(Context context) {
            cacheRoot = new File(context.getCacheDir(), "video-cache");
        }

        /** maxCacheSize. */
        public a_2 a(long maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        /** cacheDirectory. */
        public a_2 a(File dir) {
            this.cacheRoot = dir;
            return this;
        }

        /** build. */
        public f a() {
            return new f(cacheRoot, maxSize);
        }
    }
}
