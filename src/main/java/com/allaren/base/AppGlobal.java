/*
 * Holds process-wide static settings: the application context, a debug flag, a channel string and
 * a font path read back through getters. init must run first: it stores the context and flag, then
 * starts Dispatcher in debug mode or passes the application to ErrorReporter otherwise, and last
 * registers AppTaskManager and ActivityLifecycleManager. isAppForeground depends on the stored
 * context and reports false until init has set it.
 */
package com.allaren.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import com.allaren.base.util.Dispatcher;
import com.allaren.base.lifecycle.ActivityLifecycleManager;
import com.allaren.base.util.ErrorReporter;

import java.util.List;

public class AppGlobal {

    public static Context appContext;
    public static boolean debuggable;

    private static String channel;
    private static String fontPath;

    public static String getChannel() {
        return channel;
    }

    public static String getFontPath() {
        return fontPath;
    }

    private static void initLibraries(Application application) {
        AppTaskManager.getInstance().init(application);
        ActivityLifecycleManager.getInstance().register(application);
    }

    /**
     * 初始化
     *
     * @param isDebug     是否调试
     */
    public static final void init(Application application, boolean isDebug) {
        appContext = application;
        debuggable = isDebug;
        if (debuggable) {
            Dispatcher.init(new Dispatcher.Options());
        } else {
            ErrorReporter.ensureContext(application);
        }
        // Runs after both fields are assigned, so the registered managers start with appContext
        // and debuggable already set.
        initLibraries(application);
    }

    /**
     * 设置渠道号
     */
    public static void setChannel(String channelStr) {
        channel = channelStr;
    }

    /**
     * 设置应用字体在assets中的路径（DisplayUtils.getTypeface 经 getFontPath 读取）
     */
    public static void setFontPath(String fontPath) {
        AppGlobal.fontPath = fontPath;
    }

    /**
     * 判断APP是否在前台
     */
    public static boolean isAppForeground() {
        boolean isForeground = false;
        if (appContext == null) {
            return isForeground;
        }
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for just the top task; a null or empty list, or a null topActivity, leaves the
        // result false.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks != null && tasks.size() > 0) {
            ComponentName topActivity = tasks.get(0).topActivity;
            // Foreground means the top activity belongs to this app's own package.
            if (topActivity != null && appContext.getPackageName().equals(topActivity.getPackageName())) {
                isForeground = true;
            }
        }
        return isForeground;
    }

}
