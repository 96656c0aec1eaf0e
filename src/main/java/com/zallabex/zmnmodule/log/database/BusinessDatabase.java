package com.zallabex.zmnmodule.log.database;

import android.database.sqlite.SQLiteDatabase;

import com.calvira.dradavo.util.AppSettings;

import java.io.File;

/**
 * 业务数据库：每个用户一个文件 &lt;根目录&gt;/zmn&lt;手机号&gt;.db，包含用户表（及其它业务表）
 */
public class BusinessDatabase {
    private static BusinessDatabase instance;
    private SQLiteDatabase db;
    private String phone = "";
    private UserDao userDao;
    private ContentDao contentDao;
    private TemplateDao templateDao;
    private TaskDao taskDao;
    private NoticeDao noticeDao;

    public static synchronized BusinessDatabase getInstance() {
        if (instance == null) {
            instance = new BusinessDatabase();
        }
        return instance;
    }

    /**
     * 打开指定用户的数据库
     */
    public synchronized void openForUser(String phone) {
        if (phone == null) {
            phone = "";
        }
        if (db != null && db.isOpen() && phone.equals(this.phone)) {
            return;
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        this.phone = phone;
        File root = new File(AppSettings.getInstance().getRootPath());
        root.mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(new File(root, "zmn" + phone + ".db"), null);
        createTables(db);
        userDao = new UserDao(db, phone);
        contentDao = new ContentDao(db);
        templateDao = new TemplateDao(db);
        taskDao = new TaskDao(db);
        noticeDao = new NoticeDao(db);
    }

    /**
     * 建表：各业务表在此追加
     */
    protected void createTables(SQLiteDatabase db) {
        db.execSQL(UserDao.CREATE_TABLE);
        db.execSQL(ContentDao.CREATE_TABLE);
        db.execSQL(TemplateDao.CREATE_TABLE);
        db.execSQL(TaskDao.CREATE_TABLE);
        db.execSQL(NoticeDao.CREATE_TABLE);
    }

    public synchronized SQLiteDatabase getDatabase() {
        if (db == null || !db.isOpen()) {
            openForUser(phone);
        }
        return db;
    }

    public synchronized UserDao getUserDao() {
        getDatabase();
        return userDao;
    }

    public synchronized ContentDao getContentDao() {
        getDatabase();
        return contentDao;
    }

    public synchronized TemplateDao getTemplateDao() {
        getDatabase();
        return templateDao;
    }

    public synchronized TaskDao getTaskDao() {
        getDatabase();
        return taskDao;
    }

    public synchronized NoticeDao getNoticeDao() {
        getDatabase();
        return noticeDao;
    }
}
