// Stand-in for the maker's data library table (com.mz_baseas data documents, not rebuilt): a table of the
// opened data document (a SQLite file).
package com.mz_baseas.base.data.table;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class DataTable {

    private final SQLiteDatabase db;
    private final String name;

    DataTable(SQLiteDatabase db, String name) {
        this.db = db;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Rows matching a SQL condition ("" = all rows); fields "*" = every column. */
    public QueryResult query(String fields, String where) {
        QueryResult result = new QueryResult();
        String columns = TextUtils.isEmpty(fields) ? "*" : fields;
        String sql = "SELECT " + columns + " FROM \"" + name.replace("\"", "") + "\""
                + (TextUtils.isEmpty(where) ? "" : " WHERE " + where);
        Cursor c = db.rawQuery(sql, null);
        try {
            while (c.moveToNext()) {
                DataRow row = new DataRow(name);
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.setValue(c.getColumnName(i), c.isNull(i) ? null : c.getString(i));
                }
                result.getRows().add(row);
            }
        } finally {
            c.close();
        }
        return result;
    }
}
