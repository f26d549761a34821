/*
 * Static helpers that convert dp and sp to pixels from a context's display metrics, read the
 * package version name and a digits-only version number, close a Closeable while swallowing
 * IOException, and forward status bar height to StatusBarUtils. Both version values are kept in
 * static fields after the first read and reused.
 */
package com.allaren.base.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

import com.allaren.base.AppGlobal;

import java.io.Closeable;
import java.io.IOException;

public class AppUtils {

    private static String cachedVersionName;
    /**
     * -1 means not read yet; any cached value above zero short-circuits later calls.
     */
    private static int    cachedVersionCode = -1;

    //convert dp to pixel according to application's density
    public static float dpToPx(float dp) {
        return dpToPx(AppGlobal.appContext, dp);
    }

    public static float dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        // For DIP the value is multiplied by the display density, e.g. 16 dp at density 2.0 gives
        // 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                r.getDisplayMetrics());
    }

    //get current application's version number: the versionName with its dots removed
    //return 100 when failed
    public static int getVersionCode(Context context) {
        // A computed code of 0, e.g. from version "0.0", fails this check, so it is recomputed on
        // every call.
        if (cachedVersionCode > 0) return cachedVersionCode;
        if (context == null) context = AppGlobal.appContext;
        PackageManager packageManager = context.getPackageManager();
        int versionCode;
        try {
            String versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
            // Example: "1.2.3" becomes "123" and so 123; a null name or a non-numeric one such as
            // "1.0-beta" throws, and the catch stores 100.
            versionCode = Integer.valueOf(versionName.replace(".", ""));
        } catch (Exception e) {
            versionCode = 100;
        }
        cachedVersionCode = versionCode;
        return versionCode;
    }

    //close an object quietly
    public static void closeQuietly(Closeable object) {
        if (object != null) {
            try {
                object.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //convert sp to pixel according to application's font density
    public static float spToPx(float sp) {
        return spToPx(AppGlobal.appContext, sp);
    }

    public static float spToPx(Context context, float sp) {
        Resources r = context.getResources();
        // For SP the user's font scale is applied as well, so 14 sp at density 2.0 and font scale
        // 1.15 gives 32.2 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                sp,
                r.getDisplayMetrics());
    }

    //get current application's versionName
    //return null when failed
    public static String getVersionName(Context context) {
        // A failed read caches null, which this check treats as not cached, so the lookup is
        // retried on the next call.
        if (cachedVersionName != null) return cachedVersionName;
        if (context == null) context = AppGlobal.appContext;
        PackageManager packageManager = context.getPackageManager();
        String versionName;
        try {
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            versionName = null;
        }
        cachedVersionName = versionName;
        return versionName;
    }

    //get status bar's height
    public static float getStatusBarHeight(Context context) {
        return StatusBarUtils.getStatusBarHeight(context);
    }
}
