/*
 * Thin static wrappers over SharedPreferences. Every method opens the named file through getPrefs
 * on AppGlobal.appContext in private mode, and every write builds one editor and commits it with
 * apply.
 */
package com.allaren.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.allaren.base.AppGlobal;

public class SpUtils {

    public static void remove(String preName, String key) {
        SharedPreferences.Editor editor = getPrefs(preName).edit();
        editor.remove(key);
        // apply updates memory at once and writes to disk in the background, so a following get
        // sees the change, but a crash before the disk write can lose it.
        editor.apply();
    }

    public static void putLong(String preName, String key, long value) {
        SharedPreferences.Editor editor = getPrefs(preName).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putString(String preName, String key, String value) {
        // Null is stored as an empty string, so the key then exists and getString returns that
        // stored value, not defaultValue.
        if (value == null) value = "";
        SharedPreferences.Editor editor = getPrefs(preName).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putBoolean(String preName, String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs(preName).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Returns a boxed Long. Reading a key stored under another type makes SharedPreferences throw
     * ClassCastException.
     */
    public static Long getLong(String preName, String key, long defaultValue) {
        return getPrefs(preName).getLong(key, defaultValue);
    }

    public static String getString(String preName, String key, String defaultValue) {
        return getPrefs(preName).getString(key, defaultValue);
    }

    /**
     * Removes every key in this file only; files under other preference names are untouched.
     */
    public static void clear(String preName) {
        SharedPreferences.Editor editor = getPrefs(preName).edit();
        editor.clear();
        editor.apply();
    }

    public static int getInt(String preName, String key, int defaultValue) {
        return getPrefs(preName).getInt(key, defaultValue);
    }

    public static boolean getBoolean(String preName, String key, boolean defaultValue) {
        return getPrefs(preName).getBoolean(key, defaultValue);
    }

    public static SharedPreferences getPrefs(String preName) {
        return AppGlobal.appContext.getSharedPreferences(preName, Context.MODE_PRIVATE);
    }

}
