/*
 * Stores each cache key as one file in a versioned folder under the app's cache folder, using
 * external storage when it is mounted. Writers get a FileEditor that fills a uniquely named temp
 * file; commit() closes that file, moves it to the hashed key name, and reports the old and new
 * lengths so the running byte total and the trim stay current. Readers get a FileEntry, and get()
 * stamps the file's modified time, which is what trim() sorts by. The byte total is counted lazily
 * from the folder listing, then adjusted in place under the store's monitor.
 */
package com.allaren.image.cache;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.allaren.image.ImageConfiguration;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A file-per-key disk cache: each key is stored as a file named by the MD5 of the key, in a folder
 * named by the version. When the total goes over the byte limit, the least recently used files
 * are deleted.
 */
public class ImageCacheStore implements DiskCache {

    private static final String TAG = "ImageCacheStore";
    /**
     * Marks files that an edit is still writing; trim() skips names with this suffix, so a file
     * being written is not deleted.
     */
    private static final String TEMP_SUFFIX = ".tmp";

    /**
     * The version folder; every entry and temp file sits directly in it, so listing it gives the
     * whole cache.
     */
    private final File dir;
    private final long maxSize;
    /**
     * One lock per key, created on first request and never removed here, so the same key always
     * yields the same lock instance.
     */
    private final Map<String, ReentrantLock> locks = new HashMap<>();
    /**
     * Gives each editor of this store a distinct temp name, so two editors for the same key never
     * write the same file.
     */
    private final AtomicInteger tempCounter = new AtomicInteger();
    /**
     * -1 means not yet counted; getSize() fills it from the folder, and later changes adjust it by
     * difference.
     */
    private long size = -1;

    public ImageCacheStore(Context context, ImageConfiguration configuration, int version, int maxSize) {
        this(context, configuration, version, maxSize, "image");
    }

    /**
     * @param configuration unused beyond the app context; may be null
     * @param version       a new version starts an empty folder, and the older folders are deleted
     * @param maxSize       the byte limit
     * @param dirName       the folder under the app's cache folder
     */
    public ImageCacheStore(Context context, ImageConfiguration configuration, int version, int maxSize, String dirName) {
        // Falls back to the internal cache folder when external storage is not mounted or
        // getExternalCacheDir() returns null.
        File root = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            root = context.getExternalCacheDir();
        }
        if (root == null) {
            root = context.getCacheDir();
        }
        File base = new File(root, dirName);
        this.dir = new File(base, String.valueOf(version));
        this.maxSize = maxSize;

        // Older versions are dropped.
        File[] olds = base.listFiles();
        // listFiles() returns null when the base folder does not exist yet.
        if (olds != null) {
            for (File old : olds) {
                // Everything in the base folder except the current version folder is deleted,
                // files as well as folders; with version 3, folders 1 and 2 go.
                if (!old.getName().equals(dir.getName())) {
                    deleteRecursively(old);
                }
            }
        }
        // A failure here only logs; edit() retries mkdirs() and returns null if it still fails.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "can't create " + dir);
        }
    }

    /**
     * Deletes children first, because File.delete() fails on a non-empty directory; failed deletes
     * are ignored.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Gives 32 lowercase hex characters, two per MD5 byte, high nibble first; if MD5 or UTF-8 is
     * unavailable, the key's hashCode in decimal is used instead.
     */
    public static String keyToName(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Masking with 0xf after the shift drops the sign bits added when a byte widens to
                // int, so a byte of -1 yields 'f' and 'f' rather than a negative digit.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return String.valueOf(key.hashCode());
        }
    }

    private File fileOf(String key) {
        return new File(dir, keyToName(key));
    }

    @Override
    public boolean contains(String key) {
        // Only committed files carry exactly this name; temp files add a counter and a suffix.
        return key != null && fileOf(key).exists();
    }

    @Override
    public Entry get(String key) {
        if (key == null) {
            return null;
        }
        File file = fileOf(key);
        if (!file.exists()) {
            return null;
        }
        // Touch it so trimming keeps recently read files.
        file.setLastModified(System.currentTimeMillis());
        return new FileEntry(key, file);
    }

    @Override
    public synchronized ReentrantLock getLock(String key) {
        // The method is synchronized, so two threads asking for a new key get the same lock.
        ReentrantLock lock = locks.get(key);
        if (lock == null) {
            lock = new ReentrantLock();
            locks.put(key, lock);
        }
        return lock;
    }

    @Override
    public Editor edit(String key) {
        if (key == null) {
            return null;
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // The name is the hashed key, the counter and ".tmp", such as "<name>.7.tmp", so it never
        // equals a committed name.
        File temp = new File(dir, keyToName(key) + "." + tempCounter.incrementAndGet() + TEMP_SUFFIX);
        return new FileEditor(key, temp);
    }

    @Override
    public File getDir() {
        return dir;
    }

    @Override
    public synchronized long getSize() {
        // Counted once, then kept current by onCommitted, FileEntry.delete and trim; clear() sets
        // it to 0.
        if (size < 0) {
            long total = 0;
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Temp files in the folder count toward the total too.
                    total += file.length();
                }
            }
            size = total;
        }
        return size;
    }

    @Override
    public long getMaxSize() {
        return maxSize;
    }

    @Override
    public synchronized void clear() {
        // Deletes each file directly in the version folder and resets the total to 0 without
        // recounting.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        size = 0;
    }

    /**
     * Applies the change from a replace: 2,000 bytes overwritten by 5,000 add 3,000. If the total
     * was never counted, it is left for getSize() to compute inside trim().
     */
    private synchronized void onCommitted(long oldLength, long newLength) {
        if (size >= 0) {
            size += newLength - oldLength;
        }
        trim();
    }

    /**
     * Deletes the least recently used files until the total fits the limit.
     */
    private void trim() {
        // getSize() may count the folder first here, since size can still be -1.
        if (getSize() <= maxSize) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        List<File> list = new ArrayList<>(Arrays.asList(files));
        // Oldest modified time first, so the least recently written or read files are deleted
        // first.
        list.sort(new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Stops as soon as the total fits: with a 10 MB limit and 12 MB total, deleting a 1.5 MB
        // file and then a 1 MB file ends at 9.5 MB.
        for (File file : list) {
            if (size <= maxSize) {
                break;
            }
            // Edits in progress are left alone, however old.
            if (file.getName().endsWith(TEMP_SUFFIX)) {
                continue;
            }
            long length = file.length();
            // Only a successful delete lowers the total, so a file that can't be removed keeps
            // counting.
            if (file.delete()) {
                size -= length;
            }
        }
    }

    /**
     * A handle on a committed file; it holds no stream open, and each newInputStream() call opens
     * a new one.
     */
    private class FileEntry implements Entry {
        private final String key;
        private final File file;

        FileEntry(String key, File file) {
            this.key = key;
            this.file = file;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public File getFile() {
            return file;
        }

        @Override
        public InputStream newInputStream() throws IOException {
            return new FileInputStream(file);
        }

        @Override
        public boolean delete() {
            // Locks the store so the size update cannot interleave with a commit, trim or clear.
            synchronized (ImageCacheStore.this) {
                long length = file.length();
                boolean deleted = file.delete();
                if (deleted && size >= 0) {
                    size -= length;
                }
                return deleted;
            }
        }
    }

    /**
     * Writes only to its own temp file; the key's committed file is untouched until commit().
     */
    private class FileEditor implements Editor {
        private final String key;
        private final File temp;
        private OutputStream out;

        FileEditor(String key, File temp) {
            this.key = key;
            this.temp = temp;
        }

        @Override
        public OutputStream newOutputStream() throws IOException {
            // Repeated calls return the same buffered stream, so writes made through several calls
            // end up in one file.
            if (out == null) {
                out = new BufferedOutputStream(new FileOutputStream(temp), 8 * 1024);
            }
            return out;
        }

        @Override
        public void commit() throws IOException {
            if (out != null) {
                try {
                    // Closing flushes the 8 KB buffer; out is cleared even if close fails, so
                    // abort() does not close it again.
                    out.close();
                } finally {
                    out = null;
                }
            }
            // A commit without a prior newOutputStream() call has no temp file and fails.
            if (!temp.exists()) {
                throw new IOException("nothing written for " + key);
            }
            File target = fileOf(key);
            // The old length is read before the delete, so onCommitted can subtract it.
            long oldLength = target.exists() ? target.length() : 0;
            // Deleting first clears the target name for renameTo; on either failure the temp file
            // is removed so it doesn't linger.
            if (target.exists() && !target.delete()) {
                temp.delete();
                throw new IOException("can't replace " + target);
            }
            if (!temp.renameTo(target)) {
                temp.delete();
                throw new IOException("can't rename " + temp + " to " + target);
            }
            // commit() itself is not synchronized; only this size update and trim run under the
            // store's lock.
            onCommitted(oldLength, target.length());
        }

        @Override
        public void abort() {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                out = null;
            }
            // Close errors are ignored, since the temp file is deleted anyway.
            temp.delete();
        }
    }
}
