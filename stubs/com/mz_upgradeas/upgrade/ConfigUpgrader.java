// Stands in for the maker's data-configuration upgrade library (com.mz_upgradeas, not served by any
// registry): applies an upgrade package (.zip or .mzz, a zip file) to the project database. The package
// holds "config.json": {"version": <int>, "tables": {"<table>": [{"<column>": <value>, ...}, ...]}}.
// Each table is created when missing, missing columns are added, and the rows are written (insert or
// replace) in one transaction. The database's user_version keeps the applied version; a package whose
// version is not higher than it is refused. Return codes are the ones the importing screen lists:
// 0 done, 1 no configuration in the package, 2 no newer version, -2 configuration unreadable,
// -3 no configuration file, -10 database upgrade failed, -13 package cannot be unzipped.
package com.mz_upgradeas.upgrade;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ConfigUpgrader {

    public static final String CONFIG_FILE = "config.json";

    public int upgrade(String packagePath, String dbPath, String dataDirectory, String dataMd5, Object listener) {
        String text;
        try (ZipFile zip = new ZipFile(new File(packagePath))) {
            ZipEntry entry = zip.getEntry(CONFIG_FILE);
            if (entry == null) {
                return -3;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return -13;
        }
        int version;
        JSONObject tables;
        try {
            JSONObject config = new JSONObject(text);
            version = config.getInt("version");
            tables = config.optJSONObject("tables");
        } catch (Exception e) {
            return -2;
        }
        if (tables == null || tables.length() == 0) {
            return 1;
        }
        SQLiteDatabase db;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
        } catch (Exception e) {
            return -10;
        }
        try {
            if (version <= db.getVersion()) {
                return 2;
            }
            db.beginTransaction();
            try {
                for (Iterator<String> names = tables.keys(); names.hasNext(); ) {
                    String table = names.next();
                    JSONArray rows = tables.getJSONArray(table);
                    for (int i = 0; i < rows.length(); i++) {
                        writeRow(db, table, rows.getJSONObject(i));
                    }
                }
                db.setVersion(version);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return 0;
        } catch (Exception e) {
            return -10;
        } finally {
            db.close();
        }
    }

    private static void writeRow(SQLiteDatabase db, String table, JSONObject row) throws Exception {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(table) + " (_config_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> columns = new HashSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
        try {
            while (c.moveToNext()) {
                columns.add(c.getString(c.getColumnIndexOrThrow("name")).toLowerCase());
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String column = keys.next();
            if (!columns.contains(column.toLowerCase())) {
                db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(column));
                columns.add(column.toLowerCase());
            }
            Object value = row.get(column);
            if (value == JSONObject.NULL) {
                values.putNull(column);
            } else if (value instanceof Integer || value instanceof Long) {
                values.put(column, ((Number) value).longValue());
            } else if (value instanceof Number) {
                values.put(column, ((Number) value).doubleValue());
            } else {
                values.put(column, String.valueOf(value));
            }
        }
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
