package com.zallabex.zmnmodule.log.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.zallabex.zmnmodule.bean.TaskSimpleBean;

/**
 * 任务表 TABLE_TASK_CONTENT
 */
public class TaskDao {
    public static final String TABLE = "TABLE_TASK_CONTENT";
    static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (taskId TEXT PRIMARY KEY, taskName TEXT, mzguid TEXT, dataType TEXT)";

    private final SQLiteDatabase db;

    TaskDao(SQLiteDatabase db) {
        this.db = db;
    }

    public ContentValues toContentValues(TaskSimpleBean bean) {
        ContentValues values = new ContentValues();
        values.put("taskId", bean.getTaskId());
        values.put("taskName", bean.getTaskName());
        values.put("mzguid", bean.getMzguid());
        values.put("dataType", bean.getDataType());
        return values;
    }

    public int update(ContentValues values, String where, String[] args) {
        return db.update(TABLE, values, where, args);
    }
}
