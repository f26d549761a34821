package com.tencent.bugly;

import android.content.Context;

/**
 * Stand-in for Bugly's upgrade and hot-fix SDK entry (its package, crashreport_upgrade, needs Tinker,
 * which Maven Central does not serve, so it cannot load here). It keeps the settings it is given and
 * reports to no server; crash reporting itself is Bugly's served crashreport package.
 */
public class Bugly {

    public static String appId;
    public static boolean developmentDevice;

    public static void setIsDevelopmentDevice(Context context, boolean isDevelopmentDevice) {
        developmentDevice = isDevelopmentDevice;
    }

    public static void init(Context context, String appId, boolean isDebug) {
        Bugly.appId = appId;
    }
}
