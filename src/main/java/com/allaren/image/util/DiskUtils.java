package com.allaren.image.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.StatFs;

import com.allaren.image.drawable.LoadingDrawable;

import java.io.File;

/**
 * Helpers for drawables set by the loader and for disk space.
 */
public class DiskUtils {

    /**
     * The image inside the loader's wrappers: a loading drawable gives what it wraps, a transition
     * gives its last layer.
     */
    public static Drawable unwrapDrawable(Drawable drawable) {
        Drawable current = drawable;
        for (int i = 0; i < 4 && current instanceof LayerDrawable; i++) {
            LayerDrawable layer = (LayerDrawable) current;
            if (current instanceof LoadingDrawable) {
                current = ((LoadingDrawable) current).getWrappedDrawable();
            } else if (current instanceof TransitionDrawable && layer.getNumberOfLayers() > 0) {
                current = layer.getDrawable(layer.getNumberOfLayers() - 1);
            } else {
                break;
            }
        }
        return current;
    }

    /**
     * Free bytes on the file system holding the folder.
     */
    public static long getAvailableSpace(File dir) {
        StatFs statFs = new StatFs(dir.getPath());
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
    }
}
