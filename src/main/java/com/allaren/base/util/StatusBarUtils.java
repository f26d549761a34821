/*
 * Status bar and navigation bar helpers: bar sizes read from framework dimen resources, colour and
 * light-icon switches that depend on the API level, and device checks based on build strings or
 * reflection. Each size and check result is stored in a static field once it has been computed,
 * and later calls reuse it. The detection and navigation-bar paths return false or 0 on failure.
 * The saveTag setters record the requested icon mode on the decor view under
 * ResourceIds.Ids.light_status_bar.
 */
package com.allaren.base.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.allaren.base.ResourceIds;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class StatusBarUtils {

    /**
     * Filled on the first lookup that finds the framework status_bar_height resource;
     * getIdentifier returns 0 when the resource is absent.
     */
    private static Integer statusBarHeight;

    public static int getStatusBarHeight(Context context) {
        if (statusBarHeight != null) return statusBarHeight;

        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }

        return statusBarHeight;
    }

    public static void setTransparentStatusBar(Activity activity) {
        if (activity != null) setStatusBarColor(activity.getWindow(), Color.TRANSPARENT);
    }

    public static void setStatusBarColor(Activity activity, @ColorInt int color) {
        if (activity != null) setStatusBarColor(activity.getWindow(), color);
    }

    //adjust view for status bar
    public static void adjustViewForStatusBar(Context context, View view) {
        if (view == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative, so only explicit heights grow,
            // e.g. 56 px with a 24 px status bar becomes 80 px. Each call adds the height again,
            // so apply this once per view.
            if (layoutParams.height >= 0) {//not wrap_content nor match_parent
                layoutParams.height += getStatusBarHeight(context);
            }
            setTopPaddingForStatusBar(context, view);
        }
    }

    public static void setStatusBarColor(Window window, @ColorInt int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From Lollipop, the translucent flags are cleared so the colour takes effect, the
            // layout flags let content extend under the status bar, and the navigation bar is set
            // to black. On KitKat only a translucent status bar is set and color is ignored; below
            // KitKat nothing changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int navigationBarColor = Color.BLACK;
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                int flag = window.getDecorView().getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                window.getDecorView().setSystemUiVisibility(flag);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(color);
                window.setNavigationBarColor(navigationBarColor);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    /**
     * Callers must ensure API 23 or later, because setStatusBarColor and
     * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR are used here without a version check.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void setLightStatusBar(Window window, boolean isLight, boolean saveTag) {
        if (window == null) return;
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        if (saveTag) {
            window.getDecorView().setTag(ResourceIds.Ids.light_status_bar, isLight);
        }
        // Starts from the current visibility so that only the light-status-bar bit changes and all
        // other system UI flags are kept.
        int flag = window.getDecorView().getSystemUiVisibility();
        if (isLight) {
            flag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flag &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flag);
    }

    private static Boolean flymeCache = null;

    /**
     * check if is flyme
     *
     * @return true if is flyme
     */
    public static boolean isFlyme() {
        if (flymeCache != null) return flymeCache;

        // Concatenating with "" turns a null Build field into the text "null" instead of throwing.
        // The result is true if either of the first two strings contains "Flyme_OS_4" or the
        // display id matches either pattern case-insensitively, e.g. "Flyme OS 5.1".
        String fingerprint = "" + android.os.Build.FINGERPRINT;
        String incremental = "" + android.os.Build.VERSION.INCREMENTAL;
        String displayId = "" + Build.DISPLAY;
        flymeCache = fingerprint.contains("Flyme_OS_4")
                || incremental.contains("Flyme_OS_4")
                || Pattern.compile("Flyme OS [4|5]", Pattern.CASE_INSENSITIVE).matcher(displayId)
                .find()
                || Pattern.compile("Flyme [4|5]", Pattern.CASE_INSENSITIVE).matcher(displayId).find();

        return flymeCache;
    }

    private static Integer navigationBarHeight;

    public static int getNavigationBarHeight(Context context) {
        // 0 is cached when there is no navigation bar. If the resource is missing or a Throwable
        // occurs, the field stays null and 0 is returned, so the lookup runs again on the next
        // call.
        if (navigationBarHeight != null) return navigationBarHeight;

        try {
            if (hasNavigationBar(context)) {
                int resourceId =
                        context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    navigationBarHeight = context.getResources().getDimensionPixelSize(resourceId);
                }
            } else {
                navigationBarHeight = 0;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return navigationBarHeight == null ? 0 : navigationBarHeight;
    }

    /**
     * Adds the status bar height to the existing top padding, e.g. 8 px becomes 32 px with a 24 px
     * bar; repeated calls keep adding.
     */
    public static void setTopPaddingForStatusBar(Context context, View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int paddingLeft = view.getPaddingLeft();
            int paddingTop = view.getPaddingTop();
            int paddingRight = view.getPaddingRight();
            int paddingBottom = view.getPaddingBottom();
            view
                    .setPadding(paddingLeft, paddingTop + getStatusBarHeight(context), paddingRight,
                            paddingBottom);
        }
    }

    private static Boolean vivoOppoCache = null;

    public static boolean isVivoOrOppo() {
        if (vivoOppoCache != null) return vivoOppoCache;
        String fingerprint = android.os.Build.FINGERPRINT + "";
        fingerprint = fingerprint.toLowerCase();
        // Lower-casing makes the match case-insensitive, and the assignment both caches the result
        // and returns it.
        return vivoOppoCache = fingerprint.contains("vivo") || fingerprint.contains("oppo");
    }

    /**
     * Returns true only if both reflected fields exist and the updated flags were written back.
     * The tag is saved before the reflection runs, so it is stored even when this returns false.
     */
    public static boolean setMeizuStatusBarDarkIcon(Window window, boolean darkIcon,
                                                    boolean saveTag) {
        boolean result = false;
        if (window == null) return false;
        try {
            if (saveTag) {
                window.getDecorView().setTag(ResourceIds.Ids.light_status_bar, darkIcon);
            }
            WindowManager.LayoutParams lp = window.getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField(
                    "MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            // The flag bit comes from a static field, so it is read with a null target. meizuFlags
            // belongs to each LayoutParams instance, so the change only takes effect through
            // setAttributes.
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            if (darkIcon) {
                value |= bit;
            } else {
                value &= ~bit;
            }
            meizuFlags.setInt(lp, value);
            window.setAttributes(lp);
            result = true;
        } catch (Exception e) {
            Dispatcher.withTag(TAG).debug("setStatusBarDarkIcon: failed");
        }
        return result;
    }

    private static final String TAG = "StatusBar";

    /**
     * window must be non-null, because getClass is called before the try. Exceptions from the
     * reflective lookup or the call are printed and otherwise ignored.
     */
    public static void setMiuiStatusBarDarkIcon(Window window, boolean darkMode, boolean saveTag) {
        Class<? extends Window> clazz = window.getClass();
        try {
            if (saveTag) {
                window.getDecorView().setTag(ResourceIds.Ids.light_status_bar, darkMode);
            }
            int darkModeFlag = 0;
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            darkModeFlag = field.getInt(layoutParams);
            Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
            // setExtraFlags takes a value and a mask. With darkModeFlag as the mask, passing the
            // flag sets the bit and passing 0 clears it.
            setExtraFlags.invoke(window, darkMode ? darkModeFlag : 0, darkModeFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Boolean miuiCache = null;

    /**
     * Reads the system property through reflection on SystemProperties.get, strips v or V, and
     * accepts versions 6 to 8: "V8" gives true, while "V10" gives 10 and so false. A missing or
     * non-numeric value throws and returns false without caching, so the check runs again next
     * time.
     */
    public static boolean isMiui() {
        if (miuiCache != null) return miuiCache;
        boolean isMiui = false;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method buildProperties = clazz.getMethod("get", String.class);
            String miuiVersionString = (String) buildProperties.invoke(null, "ro.miui.ui.version.name");
            int miuiVersion = Integer.parseInt(miuiVersionString.replaceAll("[vV]", ""));
            isMiui = miuiVersion >= 6 && miuiVersion < 9;
            return miuiCache = isMiui;
        } catch (Exception e) {
            //ignore
        }
        return false;
    }

    public static boolean hasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        try {
            // From API 17 the real display height is compared with the height left to the app, and
            // any difference, e.g. 1920 against 1794 px, counts as a navigation bar. On earlier
            // versions a bar is assumed when the device has neither a permanent menu key nor a
            // back key. Exceptions leave the result false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                WindowManager windowManager = (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                Point size = new Point();
                Point realSize = new Point();
                display.getSize(size);
                display.getRealSize(realSize);
                hasNavigationBar = realSize.y != size.y;
            } else {
                boolean menu = ViewConfiguration.get(context).hasPermanentMenuKey();
                boolean back = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
                if (!menu && !back) {
                    hasNavigationBar = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNavigationBar;
    }
}
