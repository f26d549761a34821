package com.allaren.hairball.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * App folders on the device's storage.
 */
public class StorageUtil {

    /**
     * Path of a public folder named name at the root of external storage, created when missing,
     * ending with a separator so a file name can be appended.
     */
    public static String getDir(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * The app's cache folder: the external one when mounted, else the internal one.
     */
    public static File getCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }
}
