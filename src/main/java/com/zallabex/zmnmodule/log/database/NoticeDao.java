package com.zallabex.zmnmodule.log.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallabex.zmnmodule.bean.XhNotice;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知表 TABLE_NOTICE：服务器下发的通知公告，按时间倒序读出
 */
public class NoticeDao {
    public static final String TABLE = "TABLE_NOTICE";
    static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE
            + " (id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, msg_content TEXT, msg_time TEXT, sender TEXT, msg_priority INTEGER)";

    private final SQLiteDatabase db;

    NoticeDao(SQLiteDatabase db) {
        this.db = db;
    }

    /** Saves a notice; the same content, time and sender is stored once. */
    public void saveNotice(int uid, XhNotice notice) {
        Cursor cursor = db.query(TABLE, new String[]{"id"}, "msg_content=? AND msg_time=? AND sender=?",
                new String[]{str(notice.getMsg_content()), str(notice.getMsg_time()), str(notice.getSender())}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return;
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("msg_content", str(notice.getMsg_content()));
        values.put("msg_time", str(notice.getMsg_time()));
        values.put("sender", str(notice.getSender()));
        values.put("msg_priority", notice.getMsg_priority());
        db.insert(TABLE, null, values);
    }

    public List<XhNotice> getAllNotices() {
        List<XhNotice> list = new ArrayList<XhNotice>();
        Cursor cursor = db.query(TABLE, null, null, null, null, null, "msg_time DESC");
        try {
            while (cursor.moveToNext()) {
                XhNotice notice = new XhNotice();
                notice.setUid(cursor.getInt(cursor.getColumnIndexOrThrow("uid")));
                notice.setMsg_content(cursor.getString(cursor.getColumnIndexOrThrow("msg_content")));
                notice.setMsg_time(cursor.getString(cursor.getColumnIndexOrThrow("msg_time")));
                notice.setSender(cursor.getString(cursor.getColumnIndexOrThrow("sender")));
                notice.setMsg_priority(cursor.getInt(cursor.getColumnIndexOrThrow("msg_priority")));
                list.add(notice);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }
}
