package com.tencent.bugly;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

/**
 * Stand-in for Bugly's upgrade and hot-fix SDK entry (its package, crashreport_upgrade, needs Tinker,
 * which Maven Central does not serve, so it cannot load here). It keeps the settings it is given;
 * init hands on to Bugly's served crashreport package (CrashReport.initCrashReport), as the real one
 * does, so crash reporting is on.
 */
public class Bugly {

    public static String appId;
    public static boolean developmentDevice;

    public static void setIsDevelopmentDevice(Context context, boolean isDevelopmentDevice) {
        developmentDevice = isDevelopmentDevice;
    }

    public static void init(Context context, String appId, boolean isDebug) {
        Bugly.appId = appId;
        CrashReport.initCrashReport(context, appId, isDebug);
    }
}
