/*
 * Stand-in for the video cache library's com.video.cache.storage.CacheDirProvider (not served on
 * Maven Central): where cached videos are kept.
 */
package com.video.cache.storage;

import android.content.Context;

import java.io.File;

public class CacheDirProvider {

    public static File getVideoCacheDir(Context context) {
        return new File(context.getCacheDir(), "video-cache");
    }
}
