package com.calvira.dradavo.systemDB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * A SQLite database kept in a file outside the app's private database folder (e.g. the
 * track database system.db under the app's root directory).
 */
public class ExternalDBHelper {

    private final String path;
    private final SQLiteDatabase db;

    public ExternalDBHelper(String path) {
        this.path = path;
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        db = SQLiteDatabase.openOrCreateDatabase(path, null);
    }

    public String getPath() {
        return path;
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] args) {
        db.execSQL(sql, args);
    }

    public long insert(String table, ContentValues values) {
        return db.insert(table, null, values);
    }

    public int update(String table, ContentValues values, String where, String[] args) {
        return db.update(table, values, where, args);
    }

    public int delete(String table, String where, String[] args) {
        return db.delete(table, where, args);
    }

    public Cursor rawQuery(String sql, String[] args) {
        return db.rawQuery(sql, args);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
