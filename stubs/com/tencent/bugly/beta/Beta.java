package com.tencent.bugly.beta;

import com.tencent.bugly.beta.interfaces.BetaPatchListener;

/**
 * Stand-in for Bugly Beta, the upgrade and hot-fix service (not loadable here: it needs Tinker). It
 * holds the settings the app gives it; no patch is ever offered, so the listener is never called.
 */
public class Beta {

    public static int largeIconId;
    public static int smallIconId;
    public static String strNotificationDownloading = "正在下载";
    public static BetaPatchListener betaPatchListener;

    public static void installTinker(Object applicationLike) {
    }
}
