/*
 * Gates a one-time guide: support is unconditional, and a stored flag that stays true until
 * dismissGuide runs decides whether the guide still shows.
 */
package com.allaren.hairball.data;

import com.allaren.base.util.SpUtils;

public class CorrelationGuide {
    public static boolean isSupported() {
        return true;
    }

    public static boolean shouldShowGuide() {
        return SpUtils.getBoolean("FILE_OTHER_INFO", "correlationGuide", true);
    }

    public static void dismissGuide() {
        SpUtils.putBoolean("FILE_OTHER_INFO", "correlationGuide", false);
    }
}
