package com.calvira.dradavo.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import cn.dradavo.mapzone.application.MapzoneApplication;

/**
 * The app's one settings store (SharedPreferences "MAPZONE_3_SETTING") and the app's folders,
 * all under the app's external files directory.
 */
public class AppSettings {

    public static final String PREFS_NAME = "MAPZONE_3_SETTING";
    public static final String KEY_CURRENT_PROJECT_PATH = "CurrentProjectPath";
    private static final String KEY_APP_NAME = "AppName";
    private static final String KEY_CURRENT_MAP_PATH = "CurrentMapPath";
    private static final String KEY_IMAGE_CACHE_PATH = "ImageCachePath";
    private static final String KEY_TF_IMAGE_PATH = "TfImagePath";
    private static final String KEY_TF_MAPZONE_IMAGE_PATH = "TfMapzoneImagePath";

    private static AppSettings instance;

    private final Context context;
    private final SharedPreferences preferences;

    private AppSettings(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings getInstance() {
        if (instance == null || instance.context != MapzoneApplication.getInstance()) {
            instance = new AppSettings(MapzoneApplication.getInstance());
        }
        return instance;
    }

    public static synchronized AppSettings get(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    // ---- values ----

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean isEnabled(String key) {
        return preferences.getBoolean(key, false);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public float getFloat(String key, float defValue) {
        return preferences.getFloat(key, defValue);
    }

    public void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public String getAppName() {
        return getString(KEY_APP_NAME, "");
    }

    public void setAppName(String appName) {
        putString(KEY_APP_NAME, appName);
    }

    public String getLastLoginUserId() {
        return getString("user_id", "");
    }

    // ---- folders ----

    /** The app's root folder: its external files directory (internal files directory when none). */
    public String getRootPath() {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public String getDataDir() {
        return getRootPath() + "/数据";
    }

    public String getLogPath() {
        return getRootPath() + "/日志";
    }

    public String getCachePath() {
        return getRootPath() + "/缓存";
    }

    public String getConfigPath() {
        return getRootPath() + "/配置";
    }

    public String getFormHistoryPath() {
        return getRootPath() + "/表单历史/";
    }

    public String getOfflineMapPath() {
        return getRootPath() + "/离线地图";
    }

    public String getMZBackUpPath() {
        return getRootPath() + "/备份";
    }

    public String getUserDataPath() {
        return getRootPath() + "/用户数据";
    }

    public String getSpatialReferencePath() {
        return getRootPath() + "/spatialreference.cfg";
    }

    public String getGdalDataPath() {
        return getRootPath() + "/gdal_data/";
    }

    public String getDbPath() {
        return getRootPath() + "/system.db";
    }

    public String getCurrentMapPath() {
        return getString(KEY_CURRENT_MAP_PATH, getRootPath() + "/底图");
    }

    public void setCurrentMapPath(String path) {
        putString(KEY_CURRENT_MAP_PATH, path);
    }

    public String getImageCachePath() {
        return getString(KEY_IMAGE_CACHE_PATH, getRootPath() + "/影像");
    }

    public void setImageCachePath(String path) {
        putString(KEY_IMAGE_CACHE_PATH, path);
    }

    public void setTfImagePath(String path) {
        putString(KEY_TF_IMAGE_PATH, path);
    }

    public void setTfMapzoneImagePath(String path) {
        putString(KEY_TF_MAPZONE_IMAGE_PATH, path);
    }

    /** The data file of the open project ("" when none is open). */
    public String getCurrentProjectPath() {
        return getString(KEY_CURRENT_PROJECT_PATH, "");
    }

    public String getProjectDataPath() {
        return getCurrentProjectPath();
    }

    public String getProjectName() {
        String name = new File(getCurrentProjectPath()).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
