package com.zallabex.zmnmodule.log.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zallabex.zmnmodule.bean.XhUser;

/**
 * 用户表：保存登录过的用户（离线登录用）及其用户信息
 */
public class UserDao {
    public static final String TABLE = "TABLE_USER";
    static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (user_phone_num TEXT PRIMARY KEY, user_password TEXT, user_id TEXT, real_name TEXT, user_department TEXT, sos_sms_phone TEXT, sos_call_phone TEXT, sex TEXT, education TEXT, nation TEXT, maritalStatus TEXT, position TEXT, enable_trtccalling TEXT, org_id TEXT, org_bh TEXT, org_name TEXT, layer_version TEXT, zqcode TEXT, zqInfo TEXT, user_role TEXT, function_list TEXT, tianditu_tk TEXT, drawingReviewNo TEXT, save_time INTEGER)";

    private final SQLiteDatabase db;
    private final String phone;

    UserDao(SQLiteDatabase db, String phone) {
        this.db = db;
        this.phone = phone;
    }

    /**
     * 保存登录成功的手机号和密码
     */
    public void saveUser(String phone, String password) {
        XhUser user = getUser(phone);
        if (user == null) {
            user = new XhUser();
            user.setUser_phone_num(phone);
        }
        user.setUser_password(password);
        saveUser(user);
    }

    /**
     * 保存用户（按手机号覆盖）
     */
    public void saveUser(XhUser user) {
        ContentValues values = new ContentValues();
        values.put("user_phone_num", user.getUser_phone_num());
        values.put("user_password", user.getUser_password());
        values.put("user_id", user.getUser_id());
        values.put("real_name", user.getReal_name());
        values.put("user_department", user.getUser_department());
        values.put("sos_sms_phone", user.getSos_sms_phone());
        values.put("sos_call_phone", user.getSos_call_phone());
        values.put("sex", user.getSex());
        values.put("education", user.getEducation());
        values.put("nation", user.getNation());
        values.put("maritalStatus", user.getMaritalStatus());
        values.put("position", user.getPosition());
        values.put("enable_trtccalling", user.getEnable_trtccalling());
        values.put("org_id", user.getOrg_id());
        values.put("org_bh", user.getOrg_bh());
        values.put("org_name", user.getOrg_name());
        values.put("layer_version", user.getLayer_version());
        values.put("zqcode", user.getZqcode());
        values.put("zqInfo", user.getZqInfo());
        values.put("user_role", user.getUser_role());
        values.put("function_list", user.getFunction_list());
        values.put("tianditu_tk", user.getTianditu_tk());
        values.put("drawingReviewNo", user.getDrawingReviewNo());
        values.put("save_time", System.currentTimeMillis());
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean hasUser() {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    public XhUser getUser(String phone) {
        return queryOne("user_phone_num = ?", new String[]{phone});
    }

    /**
     * 当前数据库所属用户；未指定手机号时取最近保存的用户
     */
    public XhUser getCurrentUser() {
        if (!TextUtils.isEmpty(phone)) {
            return getUser(phone);
        }
        return queryOne(null, null);
    }

    private XhUser queryOne(String where, String[] args) {
        Cursor cursor = db.query(TABLE, null, where, args, null, null, "save_time DESC", "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            XhUser user = new XhUser();
            user.setUser_phone_num(cursor.getString(cursor.getColumnIndexOrThrow("user_phone_num")));
            user.setUser_password(cursor.getString(cursor.getColumnIndexOrThrow("user_password")));
            user.setUser_id(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
            user.setReal_name(cursor.getString(cursor.getColumnIndexOrThrow("real_name")));
            user.setUser_department(cursor.getString(cursor.getColumnIndexOrThrow("user_department")));
            user.setSos_sms_phone(cursor.getString(cursor.getColumnIndexOrThrow("sos_sms_phone")));
            user.setSos_call_phone(cursor.getString(cursor.getColumnIndexOrThrow("sos_call_phone")));
            user.setSex(cursor.getString(cursor.getColumnIndexOrThrow("sex")));
            user.setEducation(cursor.getString(cursor.getColumnIndexOrThrow("education")));
            user.setNation(cursor.getString(cursor.getColumnIndexOrThrow("nation")));
            user.setMaritalStatus(cursor.getString(cursor.getColumnIndexOrThrow("maritalStatus")));
            user.setPosition(cursor.getString(cursor.getColumnIndexOrThrow("position")));
            user.setEnable_trtccalling(cursor.getString(cursor.getColumnIndexOrThrow("enable_trtccalling")));
            user.setOrg_id(cursor.getString(cursor.getColumnIndexOrThrow("org_id")));
            user.setOrg_bh(cursor.getString(cursor.getColumnIndexOrThrow("org_bh")));
            user.setOrg_name(cursor.getString(cursor.getColumnIndexOrThrow("org_name")));
            user.setLayer_version(cursor.getString(cursor.getColumnIndexOrThrow("layer_version")));
            user.setZqcode(cursor.getString(cursor.getColumnIndexOrThrow("zqcode")));
            user.setZqInfo(cursor.getString(cursor.getColumnIndexOrThrow("zqInfo")));
            user.setUser_role(cursor.getString(cursor.getColumnIndexOrThrow("user_role")));
            user.setFunction_list(cursor.getString(cursor.getColumnIndexOrThrow("function_list")));
            user.setTianditu_tk(cursor.getString(cursor.getColumnIndexOrThrow("tianditu_tk")));
            user.setDrawingReviewNo(cursor.getString(cursor.getColumnIndexOrThrow("drawingReviewNo")));
            user.setUser(user.getUser_phone_num());
            user.setPwd(user.getUser_password());
            user.setUserName(user.getReal_name());
            user.setUserID(user.getUser_id());
            return user;
        } finally {
            cursor.close();
        }
    }
}
