package com.allaren.base.util;

import android.util.Log;

import java.util.Locale;

/**
 * The app's logger. Messages go to android.util.Log under one tag. Until init is called (debug
 * builds call it from AppGlobal.init) only warnings and errors are written.
 * A message with arguments is formatted with String.format.
 */
public class Dispatcher {

    public static class Options {
        public String tag = "hairball";
    }

    private static volatile Options options;

    public static void init(Options opts) {
        options = opts;
    }

    private static String tag() {
        Options o = options;
        return o != null && o.tag != null ? o.tag : "hairball";
    }

    private static String format(String msg, Object... args) {
        if (args == null || args.length == 0) {
            return String.valueOf(msg);
        }
        try {
            return String.format(Locale.getDefault(), msg, args);
        } catch (RuntimeException e) {
            return msg + " " + java.util.Arrays.toString(args);
        }
    }

    public static void log(String msg, Object... args) {
        if (options != null) {
            Log.d(tag(), format(msg, args));
        }
    }

    public static void debug(String msg, Object... args) {
        if (options != null) {
            Log.d(tag(), format(msg, args));
        }
    }

    public static void info(String msg, Object... args) {
        if (options != null) {
            Log.i(tag(), format(msg, args));
        }
    }

    public static void warn(String msg, Object... args) {
        Log.w(tag(), format(msg, args));
    }

    public static void error(String msg, Object... args) {
        Log.e(tag(), format(msg, args));
    }

    public static void error(Throwable e) {
        Log.e(tag(), String.valueOf(e.getMessage()), e);
    }

    /**
     * Logs under the given tag instead of the app's tag.
     */
    public static Tagged withTag(String tag) {
        return new Tagged(tag);
    }

    public static final class Tagged {
        private final String tag;

        Tagged(String tag) {
            this.tag = tag;
        }

        public void log(String msg, Object... args) {
            if (options != null) {
                Log.d(tag, format(msg, args));
            }
        }

        public void debug(String msg, Object... args) {
            log(msg, args);
        }
    }
}
