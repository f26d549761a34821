/*
 * Maps the MD5 of an image file's contents to a URL in the image_cache SQLite table, so a cached
 * file can be found again by its bytes rather than by its path. The path and file lookups hash the
 * file and hand off to findByMd5. cacheFile passes the file to FileUtils and then records the hash
 * through saveCache. saveCache wraps upsert in a transaction. findByMd5 and saveCache are
 * synchronized on the class and share the single connection returned by BaseDatabase.getDatabase.
 */
package com.allaren.hairball.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.allaren.base.util.Md5Utils;
import com.allaren.hairball.App;
import com.allaren.hairball.data.db.base.BaseDatabase;
import com.allaren.hairball.data.db.model.ImageCache;
import com.allaren.hairball.utils.FileUtils;

import java.io.File;

public class ImageCacheDb extends BaseDatabase {

    @Nullable
    @WorkerThread
    public static ImageCache findByFile(File file) {
        // Lookup is by content hash, so two files with identical bytes at different paths resolve
        // to the same entry.
        return findByMd5(Md5Utils.md5OfFile(file));
    }

    @Nullable
    @WorkerThread
    public static ImageCache findByPath(String path) {
        // A null or empty path returns null without touching the file system.
        return TextUtils.isEmpty(path) ? null : findByFile(new File(path));
    }

    @WorkerThread
    private static boolean upsert(SQLiteDatabase db, String md5, String url) {
        boolean success = false;

        if (db == null || md5 == null || url == null) {
            return false;
        }

        String[] whereArgs = new String[]{md5};

        int keyCount = 0;
        // Counting first keeps md5 effectively unique, because the table itself puts no unique
        // constraint on that column.
        Cursor cursor = db.query(true, ImageCache.TABLE_NAME,
                new String[]{"count(*)"},
                ImageCache.TABLE_NAME + "." + ImageCache.CL_MD5 + " = ?", whereArgs,
                null, null, null, null);
        while (cursor.moveToNext()) {
            keyCount = cursor.getInt(0);
        }
        cursor.close();

        ContentValues contentValues = new ContentValues();
        contentValues.put(ImageCache.CL_URL, url);
        int changedRow;

        if (keyCount == 0) {
            contentValues.put(ImageCache.CL_MD5, md5);
            // insert returns the new row id, or -1 on failure, so the check below treats -1 as
            // failure.
            changedRow = (int) db.insert(ImageCache.TABLE_NAME, null, contentValues);
        } else {
            // update returns the number of rows changed, and 0 means no row matched.
            changedRow = db.update(ImageCache.TABLE_NAME, contentValues,
                    ImageCache.TABLE_NAME + "." + ImageCache.CL_MD5 + "=?", whereArgs);
        }
        if (changedRow > 0) {
            success = true;
        }
        return success;
    }

    @WorkerThread
    public static boolean cacheFile(File file, String url) {
        boolean success = false;
        // Both a non-empty url and a non-empty file are required; otherwise nothing is stored and
        // false is returned.
        if (!TextUtils.isEmpty(url) && !FileUtils.isEmptyFile(file)) {

            FileUtils.saveToImageCache(App.appContext, url, file, false);
            success = saveCache(Md5Utils.md5OfFile(file), url);
        }
        return success;
    }

    @WorkerThread
    public static boolean cacheFileByPath(String path, String url) {
        boolean success = false;
        if (!TextUtils.isEmpty(path)) {

            success = cacheFile(new File(path), url);
        }
        return success;
    }

    @Nullable
    @WorkerThread
    public synchronized static ImageCache findByMd5(String md5) {
        ImageCache result = null;

        if (TextUtils.isEmpty(md5)) {
            return null;
        }

        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return null;
        }

        Cursor cursor = null;
        String storedUrl = null;
        try {
            String[] columns = new String[]{ImageCache.TABLE_NAME + "." + ImageCache.CL_URL};
            String selection = ImageCache.TABLE_NAME + "." + ImageCache.CL_MD5 + " = ?";
            // The "1" limit keeps at most one row, so the loop below runs at most once.
            cursor = db.query(true, ImageCache.TABLE_NAME, columns, selection, new String[]{md5}, null, null, null, "1");

            while (cursor.moveToNext()) {
                // columns holds a single entry, so indexOfColumn resolves to index 0.
                storedUrl = cursor.getString(indexOfColumn(columns, ImageCache.TABLE_NAME + "." + ImageCache.CL_URL));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A row whose url is empty is treated like no row and yields null.
        if (!TextUtils.isEmpty(storedUrl)) {
            result = new ImageCache(md5, storedUrl);
        }
        return result;
    }

    @WorkerThread
    public synchronized static boolean saveCache(String md5, String url) {
        boolean result = false;

        if (TextUtils.isEmpty(md5) || TextUtils.isEmpty(url)) {
            return false;
        }

        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return false;
        }

        db.beginTransaction();
        try {
            result = ImageCacheDb.upsert(db, md5, url);
            // The transaction commits even when upsert returns false. An exception skips this
            // call, so endTransaction rolls back and false is returned.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return result;
    }
}
