package com.zallabex.zmnmodule.log.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallabex.zmnmodule.bean.BusinessContentBean;

import java.util.ArrayList;

/**
 * 业务数据表 TABLE_BUSINESS_CONTENT：事件、考勤、智能日志等采集的数据
 */
public class ContentDao {
    public static final String TABLE = "TABLE_BUSINESS_CONTENT";
    static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, bnusinessUid TEXT UNIQUE, bnusinessKey TEXT, bnusinessJson TEXT, insertDate TEXT, uploadDate TEXT, uploadLoadStatus TEXT, gpsX REAL, gpsY REAL)";

    private final SQLiteDatabase db;

    ContentDao(SQLiteDatabase db) {
        this.db = db;
    }

    public ArrayList<BusinessContentBean> query(String where, String[] args, String orderBy, String limit) {
        return toList(db.query(TABLE, null, where, args, null, null, orderBy, limit));
    }

    public ArrayList<BusinessContentBean> rawQuery(String sql) {
        return toList(db.rawQuery(sql, null));
    }

    public Cursor rawQuery(String sql, String[] args) {
        return db.rawQuery(sql, args);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    /**
     * 按 uid 新增或覆盖一条数据
     */
    public synchronized void save(String uid, BusinessContentBean bean) {
        ContentValues values = new ContentValues();
        values.put("bnusinessUid", uid);
        values.put("bnusinessKey", bean.getBnusinessKey());
        values.put("bnusinessJson", bean.getBnusinessJson());
        values.put("insertDate", bean.getInsertDate());
        values.put("uploadDate", bean.getUploadDate());
        values.put("uploadLoadStatus", bean.getUploadLoadStatus());
        values.put("gpsX", bean.getGpsX());
        values.put("gpsY", bean.getGpsY());
        if (db.update(TABLE, values, "bnusinessUid=?", new String[]{uid}) == 0) {
            db.insert(TABLE, null, values);
        }
    }

    private static ArrayList<BusinessContentBean> toList(Cursor cursor) {
        ArrayList<BusinessContentBean> list = new ArrayList<BusinessContentBean>();
        try {
            while (cursor.moveToNext()) {
                BusinessContentBean bean = new BusinessContentBean();
                bean.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                bean.setBnusinessUid(cursor.getString(cursor.getColumnIndexOrThrow("bnusinessUid")));
                bean.setBnusinessKey(cursor.getString(cursor.getColumnIndexOrThrow("bnusinessKey")));
                bean.setBnusinessJson(cursor.getString(cursor.getColumnIndexOrThrow("bnusinessJson")));
                bean.setInsertDate(cursor.getString(cursor.getColumnIndexOrThrow("insertDate")));
                bean.setUploadDate(cursor.getString(cursor.getColumnIndexOrThrow("uploadDate")));
                bean.setUploadLoadStatus(cursor.getString(cursor.getColumnIndexOrThrow("uploadLoadStatus")));
                bean.setGpsX(cursor.getDouble(cursor.getColumnIndexOrThrow("gpsX")));
                bean.setGpsY(cursor.getDouble(cursor.getColumnIndexOrThrow("gpsY")));
                list.add(bean);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
