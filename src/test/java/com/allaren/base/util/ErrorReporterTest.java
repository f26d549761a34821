/*
 * Switches AppGlobal.debuggable to run ErrorReporter in both build modes. The old value is
 * restored in finally, so later tests in the same JVM see it unchanged.
 */
package com.allaren.base.util;

import static org.junit.Assert.assertThrows;

import com.allaren.base.AppGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** A debug build rethrows reported runtime faults; checked ones and release builds only log. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {

    @Test
    public void onlyRuntimeFaultsInDebugBuildsAreRethrown() {
        boolean was = AppGlobal.debuggable;
        try {
            AppGlobal.debuggable = true;
            assertThrows(IllegalStateException.class, () -> ErrorReporter.reportIllegalState("坏状态"));
            // The cast makes the call resolve to report taking a Throwable. A checked IOException
            // must not be thrown, even in debug.
            ErrorReporter.report((Throwable) new IOException("读失败"));
            AppGlobal.debuggable = false;
            ErrorReporter.report(new IllegalArgumentException("坏参数"));
        } finally {
            AppGlobal.debuggable = was;
        }
    }
}
