/*
 * Checks SpUtils, which keeps values in named preference files, then ServerClock and Md5Utils.
 * Each test first passes the application to AppGlobal.init.
 */
package com.allaren.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import com.allaren.base.AppGlobal;
import com.allaren.base.ServerClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SpUtilsAndClockTest {

    @Before
    public void setUp() {
        AppGlobal.init(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void preferencesKeepValuesPerFileUntilRemoved() {
        // A null string is stored as empty, so the read returns "" rather than the default.
        SpUtils.putString("user", "name", null);
        assertEquals("", SpUtils.getString("user", "name", "default"));
        SpUtils.putLong("user", "id", 42L);
        // Nothing was ever written to file "other", so each read returns its own default, 42 and
        // then 7. The long stored under "user" never leaks across files.
        assertEquals(42L, (long) SpUtils.getLong("other", "id", 42L));
        assertEquals(7L, (long) SpUtils.getLong("other", "id", 7L));
        SpUtils.remove("user", "name");
        assertEquals("default", SpUtils.getString("user", "name", "default"));
        // clear empties the whole "user" file, so id falls back to the default 0.
        SpUtils.clear("user");
        assertEquals(0L, (long) SpUtils.getLong("user", "id", 0L));
    }

    @Test
    public void serverClockRunsFromTheServerTimeAndIgnoresZero() {
        ServerClock clock = ServerClock.getInstance();
        // Zero is not applied: the call returns 0, and the clock still reads within a minute of
        // the device's time.
        assertEquals(0L, clock.setServerTime(0));
        long now = System.currentTimeMillis();
        assertTrue(Math.abs(clock.getServerTime() - now) < 60_000);

        // The clock then runs on from the server value by the time the system clock advances:
        // 1,000,000 plus 5,000 gives 1,005,000, and getDate reports the same instant.
        clock.setServerTime(1_000_000L);
        ShadowSystemClock.advanceBy(Duration.ofMillis(5_000));
        assertEquals(1_005_000L, clock.getServerTime());
        assertEquals(1_005_000L, clock.getDate().getTime());
    }

    @Test
    public void md5GivesLowercaseHexAndItsMiddleSixteen() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.md5OfString("abc"));
        // The 16-character form is hex digits 8 to 23 of the full hash: after 90015098 comes
        // 3cd24fb0d6963f7d, and 28e17f72 is left off.
        assertEquals("3cd24fb0d6963f7d", Md5Utils.md5OfStringWithLength("abc", 16));
        // Empty input yields an empty string, not a hash of no bytes.
        assertEquals("", Md5Utils.md5OfString(""));
    }
}
