// Stand-in for the maker's data library document holder (com.mz_baseas data documents, not rebuilt): the
// opened data document (a SQLite file whose tables are the map's data tables), its settings and the
// navigation state.
package com.mz_baseas.base.data.table;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class MapDocumentHolder {

    private static MapDocumentHolder instance;

    private SQLiteDatabase db;
    private String dataPath;
    private boolean navigating;
    private final Config config = new Config();
    private final TaskRoute taskRoute = new TaskRoute();

    public static synchronized MapDocumentHolder getInstance() {
        if (instance == null) {
            instance = new MapDocumentHolder();
        }
        return instance;
    }

    /** Opens a data document; false when the file does not exist or is no database. */
    public synchronized boolean open(String path) {
        close();
        if (path == null || !new File(path).isFile()) {
            return false;
        }
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            dataPath = path;
            taskRoute.name = new File(path).getName();
            return true;
        } catch (RuntimeException e) {
            db = null;
            return false;
        }
    }

    public synchronized void close() {
        if (db != null) {
            db.close();
        }
        db = null;
        dataPath = null;
        taskRoute.name = "";
    }

    public synchronized boolean hasOpenedData() {
        return db != null && db.isOpen();
    }

    /** The table of that name in the opened document; null when none is open or it has no such table. */
    public synchronized DataTable getTable(String name) {
        if (!hasOpenedData() || name == null) {
            return null;
        }
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ? COLLATE NOCASE",
                new String[]{name});
        try {
            return c.moveToFirst() ? new DataTable(db, c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    public String getDataPath() {
        return dataPath;
    }

    public Config getConfig() {
        return config;
    }

    public boolean isNavigating() {
        return navigating;
    }

    public void setNavigating(boolean navigating) {
        this.navigating = navigating;
    }

    /** Settings of the opened document. */
    public static class Config {
        private String fuzzyQueryTables = "";

        /** Tables the fuzzy search looks in, comma separated. */
        public String getFuzzyQueryTables() {
            return fuzzyQueryTables;
        }

    }

    /** The task route (the opened document's name). */
    public static class TaskRoute {
        private String name = "";

        public String getName() {
            return name;
        }
    }
}
