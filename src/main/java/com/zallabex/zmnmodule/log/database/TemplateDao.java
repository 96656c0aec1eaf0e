package com.zallabex.zmnmodule.log.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallabex.zmnmodule.bean.BusinessTemplateBean;

/**
 * 业务模板表 TABLE_BUSINESS_TEMPLATE：业务配置中各业务的标识和名称
 */
public class TemplateDao {
    public static final String TABLE = "TABLE_BUSINESS_TEMPLATE";
    static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (bnusinessKey TEXT PRIMARY KEY, bnusinessName TEXT)";

    private final SQLiteDatabase db;

    TemplateDao(SQLiteDatabase db) {
        this.db = db;
    }

    public void save(String key, String name) {
        ContentValues values = new ContentValues();
        values.put("bnusinessKey", key);
        values.put("bnusinessName", name);
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public BusinessTemplateBean findByKey(String key) {
        Cursor cursor = db.query(TABLE, null, "bnusinessKey=?", new String[]{key}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            BusinessTemplateBean bean = new BusinessTemplateBean();
            bean.setBnusinessKey(cursor.getString(cursor.getColumnIndexOrThrow("bnusinessKey")));
            bean.setBnusinessName(cursor.getString(cursor.getColumnIndexOrThrow("bnusinessName")));
            return bean;
        } finally {
            cursor.close();
        }
    }
}
