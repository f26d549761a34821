package com.allaren.base.cache;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A size-bounded cache of files in one directory. Each entry has a string key and a fixed number
 * of values stored as files named "key.index". A journal file records every edit (DIRTY, CLEAN,
 * REMOVE) and read (READ) so the cache can be rebuilt on open; entries are evicted in least
 * recently used order once the total size passes maxSize.
 */
public final class DiskLruCache implements Closeable {

    static final String JOURNAL_FILE = "journal";
    static final String JOURNAL_FILE_TEMP = "journal.tmp";
    static final String JOURNAL_FILE_BACKUP = "journal.bkp";
    static final String MAGIC = "com.allaren.base.cache.DiskLruCache";
    static final String VERSION = "1";
    private static final String CLEAN = "CLEAN";
    private static final String DIRTY = "DIRTY";
    private static final String REMOVE = "REMOVE";
    private static final String READ = "READ";
    private static final Pattern KEY_PATTERN = Pattern.compile("[a-z0-9_-]{1,120}");
    private static final int REBUILD_THRESHOLD = 2000;

    private final File directory;
    private final File journalFile;
    private final File journalFileTmp;
    private final File journalFileBackup;
    private final int appVersion;
    private final int valueCount;
    private final long maxSize;
    private long size = 0;
    private BufferedWriter journalWriter;
    private final LinkedHashMap<String, Entry> lruEntries = new LinkedHashMap<>(0, 0.75f, true);
    private int redundantOpCount;

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        this.directory = directory;
        this.appVersion = appVersion;
        this.journalFile = new File(directory, JOURNAL_FILE);
        this.journalFileTmp = new File(directory, JOURNAL_FILE_TEMP);
        this.journalFileBackup = new File(directory, JOURNAL_FILE_BACKUP);
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * Opens the cache in directory, creating it if needed. A journal written for another
     * appVersion or valueCount, or a corrupt one, discards the existing contents.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        if (valueCount <= 0) {
            throw new IllegalArgumentException("valueCount <= 0");
        }

        // A backup left by an interrupted rebuild is used only when the journal itself is missing.
        File backupFile = new File(directory, JOURNAL_FILE_BACKUP);
        if (backupFile.exists()) {
            File journalFile = new File(directory, JOURNAL_FILE);
            if (journalFile.exists()) {
                backupFile.delete();
            } else {
                renameTo(backupFile, journalFile, false);
            }
        }

        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        if (cache.journalFile.exists()) {
            try {
                cache.readJournal();
                cache.processJournal();
                cache.journalWriter = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(cache.journalFile, true), Util.CHARSET));
                return cache;
            } catch (IOException journalIsCorrupt) {
                cache.delete();
            }
        }

        directory.mkdirs();
        cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        cache.rebuildJournal();
        return cache;
    }

    private void readJournal() throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(journalFile), Util.CHARSET));
        try {
            String magic = reader.readLine();
            String version = reader.readLine();
            String appVersionString = reader.readLine();
            String valueCountString = reader.readLine();
            String blank = reader.readLine();
            if (!MAGIC.equals(magic)
                    || !VERSION.equals(version)
                    || !Integer.toString(appVersion).equals(appVersionString)
                    || !Integer.toString(valueCount).equals(valueCountString)
                    || !"".equals(blank)) {
                throw new IOException("unexpected journal header: [" + magic + ", " + version + ", "
                        + valueCountString + ", " + blank + "]");
            }

            int lineCount = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                readJournalLine(line);
                lineCount++;
            }
            redundantOpCount = lineCount - lruEntries.size();
        } finally {
            reader.close();
        }
    }

    private void readJournalLine(String line) throws IOException {
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            throw new IOException("unexpected journal line: " + line);
        }
        String command = parts[0];
        String key = parts[1];

        if (REMOVE.equals(command) && parts.length == 2) {
            lruEntries.remove(key);
            return;
        }

        Entry entry = lruEntries.get(key);
        if (entry == null) {
            entry = new Entry(key);
            lruEntries.put(key, entry);
        }

        if (CLEAN.equals(command) && parts.length == 2 + valueCount) {
            entry.readable = true;
            entry.currentEditor = null;
            entry.setLengths(parts);
        } else if (DIRTY.equals(command) && parts.length == 2) {
            entry.currentEditor = new Editor(entry);
        } else if (READ.equals(command) && parts.length == 2) {
            // The lookup above already moved the entry to the most recently used end.
        } else {
            throw new IOException("unexpected journal line: " + line);
        }
    }

    /**
     * Sums the sizes of clean entries and deletes the files of entries left dirty by a crash.
     */
    private void processJournal() throws IOException {
        deleteIfExists(journalFileTmp);
        for (Iterator<Entry> i = lruEntries.values().iterator(); i.hasNext(); ) {
            Entry entry = i.next();
            if (entry.currentEditor == null) {
                for (int t = 0; t < valueCount; t++) {
                    size += entry.lengths[t];
                }
            } else {
                entry.currentEditor = null;
                for (int t = 0; t < valueCount; t++) {
                    deleteIfExists(entry.getCleanFile(t));
                    deleteIfExists(entry.getDirtyFile(t));
                }
                i.remove();
            }
        }
    }

    /**
     * Writes a new journal holding only the current state, replacing the old one.
     */
    private synchronized void rebuildJournal() throws IOException {
        if (journalWriter != null) {
            journalWriter.close();
        }

        Writer writer = new Writer(new FileOutputStream(journalFileTmp));
        try {
            writer.line(MAGIC);
            writer.line(VERSION);
            writer.line(Integer.toString(appVersion));
            writer.line(Integer.toString(valueCount));
            writer.line("");
            for (Entry entry : lruEntries.values()) {
                if (entry.currentEditor != null) {
                    writer.line(DIRTY + ' ' + entry.key);
                } else {
                    writer.line(CLEAN + ' ' + entry.key + entry.getLengths());
                }
            }
        } finally {
            writer.close();
        }

        if (journalFile.exists()) {
            renameTo(journalFile, journalFileBackup, true);
        }
        renameTo(journalFileTmp, journalFile, false);
        journalFileBackup.delete();

        journalWriter = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(journalFile, true), Util.CHARSET));
        redundantOpCount = 0;
    }

    private static void deleteIfExists(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("failed to delete " + file);
        }
    }

    private static void renameTo(File from, File to, boolean deleteDestination) throws IOException {
        if (deleteDestination) {
            deleteIfExists(to);
        }
        if (!from.renameTo(to)) {
            throw new IOException("failed to rename " + from + " to " + to);
        }
    }

    /**
     * Returns a snapshot of the entry named key, or null if it does not exist or is not readable
     * yet. A returned snapshot moves the entry to the head of the LRU queue.
     */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        Entry entry = lruEntries.get(key);
        if (entry == null || !entry.readable) {
            return null;
        }

        // Every stream is opened now, so a later eviction cannot take the files away from the
        // reader.
        InputStream[] ins = new InputStream[valueCount];
        try {
            for (int i = 0; i < valueCount; i++) {
                ins[i] = new FileInputStream(entry.getCleanFile(i));
            }
        } catch (FileNotFoundException e) {
            // A file was deleted by hand: the entry counts as missing.
            for (int i = 0; i < valueCount && ins[i] != null; i++) {
                Util.closeQuietly(ins[i]);
            }
            return null;
        }

        redundantOpCount++;
        journalWriter.append(READ + ' ' + key + '\n');
        if (journalRebuildRequired()) {
            rebuildJournal();
        }
        return new Snapshot(key, ins);
    }

    /**
     * Returns an editor for the entry named key, or null if another edit is in progress.
     */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        Entry entry = lruEntries.get(key);
        if (entry == null) {
            entry = new Entry(key);
            lruEntries.put(key, entry);
        } else if (entry.currentEditor != null) {
            return null;
        }

        Editor editor = new Editor(entry);
        entry.currentEditor = editor;

        // The DIRTY line is flushed before any file is written, so a crash leaves a trace.
        journalWriter.write(DIRTY + ' ' + key + '\n');
        journalWriter.flush();
        return editor;
    }

    /**
     * True when a readable entry named key exists. Does not count as a read.
     */
    public synchronized boolean containsKey(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        Entry entry = lruEntries.get(key);
        return entry != null && entry.readable;
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        Entry entry = editor.entry;
        if (entry.currentEditor != editor) {
            throw new StateException("edit didn't match the entry's current editor");
        }

        // A first commit must supply every value.
        if (success && !entry.readable) {
            for (int i = 0; i < valueCount; i++) {
                if (!editor.written[i]) {
                    editor.abort();
                    throw new SnapshotException("Newly created entry didn't create value for index " + i);
                }
                if (!entry.getDirtyFile(i).exists()) {
                    editor.abort();
                    return;
                }
            }
        }

        for (int i = 0; i < valueCount; i++) {
            File dirty = entry.getDirtyFile(i);
            if (success) {
                if (dirty.exists()) {
                    File clean = entry.getCleanFile(i);
                    renameTo(dirty, clean, true);
                    long oldLength = entry.lengths[i];
                    long newLength = clean.length();
                    entry.lengths[i] = newLength;
                    size = size - oldLength + newLength;
                }
            } else {
                deleteIfExists(dirty);
            }
        }

        redundantOpCount++;
        entry.currentEditor = null;
        if (entry.readable | success) {
            entry.readable = true;
            journalWriter.write(CLEAN + ' ' + entry.key + entry.getLengths() + '\n');
        } else {
            lruEntries.remove(entry.key);
            journalWriter.write(REMOVE + ' ' + entry.key + '\n');
        }
        journalWriter.flush();

        trimToSize();
        if (journalRebuildRequired()) {
            rebuildJournal();
        }
    }

    /**
     * The journal is rebuilt once redundant lines are both many and at least as many as the
     * entries.
     */
    private boolean journalRebuildRequired() {
        return redundantOpCount >= REBUILD_THRESHOLD && redundantOpCount >= lruEntries.size();
    }

    private synchronized boolean removeEntry(String key) throws IOException {
        Entry entry = lruEntries.get(key);
        if (entry == null || entry.currentEditor != null) {
            return false;
        }

        for (int i = 0; i < valueCount; i++) {
            File file = entry.getCleanFile(i);
            deleteIfExists(file);
            size -= entry.lengths[i];
            entry.lengths[i] = 0;
        }

        redundantOpCount++;
        journalWriter.append(REMOVE + ' ' + key + '\n');
        lruEntries.remove(key);
        return true;
    }

    public synchronized boolean isClosed() {
        return journalWriter == null;
    }

    private void checkNotClosed() {
        if (journalWriter == null) {
            throw new StateException("cache is closed");
        }
    }

    /**
     * Closes the cache. Edits in progress are aborted; the stored values stay on disk.
     */
    public synchronized void close() throws IOException {
        if (journalWriter == null) {
            return;
        }
        for (Entry entry : new ArrayList<>(lruEntries.values())) {
            if (entry.currentEditor != null) {
                entry.currentEditor.abort();
            }
        }
        trimToSize();
        journalWriter.close();
        journalWriter = null;
    }

    /**
     * Evicts least recently used entries until the total size is within maxSize. Entries being
     * edited are skipped.
     */
    private void trimToSize() throws IOException {
        while (size > maxSize) {
            String toEvict = null;
            for (Map.Entry<String, Entry> e : lruEntries.entrySet()) {
                if (e.getValue().currentEditor == null) {
                    toEvict = e.getKey();
                    break;
                }
            }
            if (toEvict == null) {
                return;
            }
            removeEntry(toEvict);
        }
    }

    /**
     * Closes the cache and deletes everything in its directory.
     */
    private void delete() throws IOException {
        close();
        Util.deleteContents(directory);
    }

    private void validateKey(String key) {
        if (key == null || !KEY_PATTERN.matcher(key).matches()) {
            throw new EntryException("keys must match regex [a-z0-9_-]{1,120}: \"" + key + "\"");
        }
    }

    /**
     * The values of one entry as they were when get was called.
     */
    public final class Snapshot implements Closeable {
        private final String key;
        private final InputStream[] ins;

        private Snapshot(String key, InputStream[] ins) {
            this.key = key;
            this.ins = ins;
        }

        public InputStream getInputStream(int index) {
            return ins[index];
        }

        public void close() {
            for (InputStream in : ins) {
                Util.closeQuietly(in);
            }
        }
    }

    /**
     * Edits the values of an entry. Call commit or abort exactly once.
     */
    public final class Editor {
        private final Entry entry;
        private final boolean[] written;
        private boolean done;

        private Editor(Entry entry) {
            this.entry = entry;
            this.written = new boolean[valueCount];
        }

        /**
         * Returns a stream writing the value at index. The new value takes effect on commit.
         */
        public OutputStream newOutputStream(int index) throws IOException {
            if (index < 0 || index >= valueCount) {
                throw new IllegalArgumentException("Expected index " + index + " to be greater than 0 and less than the maximum value count of " + valueCount);
            }
            synchronized (DiskLruCache.this) {
                if (done || entry.currentEditor != this) {
                    throw new StateException("editor is no longer active");
                }
                written[index] = true;
                File dirtyFile = entry.getDirtyFile(index);
                try {
                    return new FileOutputStream(dirtyFile);
                } catch (FileNotFoundException e) {
                    // The directory may have been removed underneath the cache.
                    directory.mkdirs();
                    return new FileOutputStream(dirtyFile);
                }
            }
        }

        public void commit() throws IOException {
            if (done) {
                throw new StateException("editor already committed or aborted");
            }
            done = true;
            completeEdit(this, true);
        }

        public void abort() throws IOException {
            if (entry.currentEditor != this) {
                throw new StateException("editor is no longer active");
            }
            done = true;
            completeEdit(this, false);
        }
    }

    private final class Entry {
        private final String key;
        private final long[] lengths;
        private boolean readable;
        private Editor currentEditor;

        private Entry(String key) {
            this.key = key;
            this.lengths = new long[valueCount];
        }

        String getLengths() {
            StringBuilder result = new StringBuilder();
            for (long size : lengths) {
                result.append(' ').append(size);
            }
            return result.toString();
        }

        private void setLengths(String[] parts) throws IOException {
            try {
                for (int i = 0; i < valueCount; i++) {
                    lengths[i] = Long.parseLong(parts[i + 2]);
                }
            } catch (NumberFormatException e) {
                throw new IOException("unexpected journal line: " + java.util.Arrays.toString(parts));
            }
        }

        File getCleanFile(int i) {
            return new File(directory, key + "." + i);
        }

        File getDirtyFile(int i) {
            return new File(directory, key + "." + i + ".tmp");
        }
    }

    private static final class Writer extends BufferedWriter {
        Writer(OutputStream out) {
            super(new OutputStreamWriter(out, Util.CHARSET));
        }

        void line(String s) throws IOException {
            write(s);
            write('\n');
        }
    }

    /**
     * Thrown when the cache or an editor is used in a state that does not allow the call.
     */
    public static class StateException extends IllegalStateException {
        public StateException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when a commit would leave an entry without a value for every index.
     */
    public static class SnapshotException extends IllegalStateException {
        public SnapshotException(String message) {
            super(message);
        }
    }

    /**
     * Thrown for a key the cache cannot store.
     */
    public static class EntryException extends IllegalArgumentException {
        public EntryException(String message) {
            super(message);
        }
    }

    public static final class Util {
        public static final Charset CHARSET = Charset.forName("UTF-8");

        private Util() {
        }

        /**
         * Reads the reader to its end and closes it.
         */
        public static String readFully(Reader reader) throws IOException {
            try {
                StringWriter writer = new StringWriter();
                char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, count);
                }
                return writer.toString();
            } finally {
                reader.close();
            }
        }

        static void deleteContents(File dir) throws IOException {
            File[] files = dir.listFiles();
            if (files == null) {
                throw new IOException("not a readable directory: " + dir);
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteContents(file);
                }
                if (!file.delete()) {
                    throw new IOException("failed to delete file: " + file);
                }
            }
        }

        static void closeQuietly(Closeable closeable) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
