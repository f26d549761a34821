/*
 * Keeps one writable SQLiteDatabase shared by all subclasses, opening it lazily through
 * DatabaseHelper and reopening it whenever it has been closed, alongside a column-lookup helper
 * for cursors.
 */
package com.allaren.hairball.data.db.base;

import android.database.sqlite.SQLiteDatabase;

public class BaseDatabase {

    private static SQLiteDatabase database;

    /**
     * The match ignores case, and the method returns 0 when the name is absent, so a missing
     * column reads the first one.
     */
    protected static int indexOfColumn(String[] columns, String columnName) {
        int index = 0;
        for (int i = 0; i < columns.length; i++) {
            if (columnName.equalsIgnoreCase(columns[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    protected synchronized static SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            DatabaseHelper helper = DatabaseHelper.getInstance();
            if (helper != null) {
                database = helper.getWritableDatabase();
            }
        }
        return database;
    }
}
