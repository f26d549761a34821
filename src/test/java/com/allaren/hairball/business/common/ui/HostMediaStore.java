/*
 * A ContentProvider put on the MediaStore authority so the app's media queries return files a test
 * adds. Two static lists hold image and video rows. Each new row goes to the front, so the newest
 * comes first. query picks the video list when the URI path contains "video" and the images
 * otherwise, and returns only the requested columns. install must come before any add, because it
 * clears both lists. Writes do nothing and return null or 0.
 */
package com.allaren.hairball.business.common.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The host's MediaStore for tests: files put on disk and listed under the images or video table (newest first). */
public class HostMediaStore extends ContentProvider {

    /**
     * Static and shared for the whole test process; only install empties them.
     */
    static final List<Map<String, Object>> images = new ArrayList<>();
    static final List<Map<String, Object>> videos = new ArrayList<>();

    /** Installs an empty store on the "media" authority of this test's application. */
    public static void install() {
        images.clear();
        videos.clear();
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
    }

    public static void addImage(File file, String mime) {
        images.add(0, row(file, mime));
    }

    /** A video row whose size is the one given, as MediaStore reports it, whatever the file holds. */
    public static void addVideo(File file, long durationMs, long size) {
        // The given size replaces the real file length that row() filled in, so a test can report
        // a large video without writing one.
        Map<String, Object> row = row(file, "video/mp4");
        row.put(MediaStore.Video.Media.DURATION, durationMs);
        row.put(MediaStore.MediaColumns.SIZE, size);
        videos.add(0, row);
    }

    private static Map<String, Object> row(File file, String mime) {
        Map<String, Object> row = new HashMap<>();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        // The id is one more than the rows already held in both lists, so ids stay distinct across
        // images and videos; the third row added, of either kind, gets 3.
        row.put(MediaStore.MediaColumns._ID, (long) (images.size() + videos.size() + 1));
        // MediaStore dates are in seconds while lastModified is in milliseconds, hence the
        // division by 1000.
        row.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        return row;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Selection, arguments and sort order are ignored, so the list's own newest-first order is
        // the only order returned.
        List<Map<String, Object>> rows = uri.getPath().contains("video") ? videos : images;
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Columns a row lacks, such as DURATION on an image, come back as null.
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
