/*
 * Creates the single image_cache table in the "hairball_db" database, through a lazily built
 * singleton bound to the application context. SQLiteOpenHelper calls onCreate the first time the
 * database is created and onUpgrade when the stored version is below VERSION.
 */
package com.allaren.hairball.data.db.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allaren.hairball.App;
import com.allaren.hairball.data.db.model.ImageCache;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final int VERSION = 1;

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context, String name) {
        super(context, name, null, VERSION);
    }

    /**
     * Synchronized so that concurrent first calls still build only one helper.
     */
    public synchronized static DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(App.appContext, "hairball_db");
        }
        return instance;
    }

    private void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("create table if not exists " +
                ImageCache.TABLE_NAME + " (" +
                ImageCache.CL_DB_ID + " integer primary key autoincrement , " +
                ImageCache.CL_MD5 + " text, " +
                ImageCache.CL_URL + " text " +
                ")");
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVer, int newVer) {
        // Because the statement uses "if not exists", an upgrade only adds a missing table and
        // leaves the columns of an existing one unchanged.
        createTable(sqLiteDatabase);
    }
}
