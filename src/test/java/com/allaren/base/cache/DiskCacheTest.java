/*
 * Checks the disk cache at two levels. DiskCache is a singleton that stores strings, objects and
 * lists, and must still hold them after close and a fresh getInstance. DiskLruCache evicts its
 * least recently used entry once its limit is passed, and drops entries written under another
 * version number.
 */
package com.allaren.base.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.allaren.base.AppGlobal;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        AppGlobal.init(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void objectsAndListsSurviveClosingTheCache() {
        DiskCache cache = DiskCache.getInstance();
        cache.put("list", Arrays.asList("a", "b"));
        cache.putString("text", "hello");
        // The values must survive close, so they are read back through a second getInstance.
        cache.close();

        DiskCache reopened = DiskCache.getInstance();
        assertTrue(reopened.contains("text"));
        assertEquals("hello", reopened.getString("text"));
        // getList takes the element class so the stored list comes back as a list of String.
        List<String> list = reopened.getList("list", String.class);
        assertEquals(Arrays.asList("a", "b"), list);
        // A key never written reports false and reads as null.
        assertFalse(reopened.contains("missing"));
        assertNull(reopened.getString("missing"));
    }

    @Test
    public void lruEvictsOldestAndDropsEntriesOfAnotherVersion() throws Exception {
        File dir = tmp.newFolder("lru");
        // The cache is opened with version 1, one value per entry and a limit of 10. The 5-byte
        // values for a and b fill it exactly.
        DiskLruCache lru = DiskLruCache.open(dir, 1, 1, 10);
        write(lru, "a", "12345");
        write(lru, "b", "67890");
        // Reading a and closing its snapshot makes a the most recently used. c's 3 bytes then
        // raise the total to 13, over 10, so b, now the oldest, is evicted, leaving 8.
        lru.get("a").close(); // a is now the most recently used
        write(lru, "c", "xyz");
        assertTrue(lru.containsKey("a"));
        assertFalse(lru.containsKey("b"));
        assertTrue(lru.containsKey("c"));

        DiskLruCache.Editor editor = lru.edit("d");
        // An aborted edit publishes nothing, so get returns null for d.
        editor.abort();
        assertNull(lru.get("d"));
        lru.close();

        // Reopening with the same version keeps a. Opening with version 2 starts without it.
        DiskLruCache sameVersion = DiskLruCache.open(dir, 1, 1, 10);
        assertTrue(sameVersion.containsKey("a"));
        sameVersion.close();
        DiskLruCache newVersion = DiskLruCache.open(dir, 2, 1, 10);
        assertFalse(newVersion.containsKey("a"));
        newVersion.close();
    }

    /**
     * Writes the UTF-8 bytes into value index 0, the only one when there is one value per entry.
     * The try block closes the stream before commit.
     */
    private static void write(DiskLruCache lru, String key, String value) throws Exception {
        DiskLruCache.Editor editor = lru.edit(key);
        try (OutputStream out = editor.newOutputStream(0)) {
            out.write(value.getBytes("UTF-8"));
        }
        editor.commit();
    }
}
