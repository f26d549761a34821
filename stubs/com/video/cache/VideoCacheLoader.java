/*
 * Stand-in for the video cache library's com.video.cache.VideoCacheLoader (not served on Maven
 * Central). It caches nothing: every download reports failure, so callers drop the file.
 */
package com.video.cache;

import android.content.Context;

import java.io.File;

public class VideoCacheLoader {

    private static final VideoCacheLoader INSTANCE = new VideoCacheLoader();

    public static VideoCacheLoader getInstance() {
        return INSTANCE;
    }

    public boolean downloadTo(Context context, String url, File file) {
        return false;
    }
}
