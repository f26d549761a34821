/*
 * Routes reported exceptions by build type. In a debuggable build a RuntimeException is logged
 * through Dispatcher and rethrown. Everything else, and every exception in other builds, is
 * written to the Android log under the tag "exception".
 */
package com.allaren.base.util;

import android.content.Context;
import android.util.Log;

import com.allaren.base.AppGlobal;

/**
 * debug版本中报告的运行时异常会被直接抛出，其余情况记录到日志
 */

public class ErrorReporter {

    public static void ensureContext(Context context) {
        if (!AppGlobal.debuggable && context == null) {
        }
    }

    public static void report(Exception e) {
        // Checked exceptions are never rethrown, even in debug builds, because only a
        // RuntimeException passes this test.
        if (AppGlobal.debuggable && e instanceof RuntimeException) {
            Dispatcher.debug("debug异常：" + e.getMessage());
            throw (RuntimeException) e;
        }
        Log.e("exception", e.getMessage(), e);
        logError(e);
    }

    /**
     * An Exception goes through report(Exception); any other Throwable is only logged.
     */
    public static void report(Throwable t) {
        if (t instanceof Exception) {
            report((Exception) t);
            return;
        }
        Log.e("exception", t.getMessage(), t);
    }

    public static void reportInvalidArgument(String message) {
        report(new IllegalArgumentException(message));
    }

    public static void reportIllegalArgument(String message) {
        report(new IllegalArgumentException(message));
    }

    public static void reportIllegalState(String message) {
        report(new IllegalStateException(message));
    }

    public static void logError(Exception e) {
        if (AppGlobal.debuggable) {
        }
    }

}
