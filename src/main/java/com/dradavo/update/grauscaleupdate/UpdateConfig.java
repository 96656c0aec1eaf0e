package com.dradavo.update.grauscaleupdate;

public class UpdateConfig {

    public static String TYPE_MESSAGE = "MESSAGE";
    public static String TYPE_DOWNLOAD = "DOWNLOAD";
    public static String TYPE_ERROR = "ERROR";

    public static String EXTRA_UPDATE_LOCATION = "UPDATE_LOCATION";

    //定位结束时回调的状态码
    public static int STATUS_LOCATION_DONE = 2;

    //服务器地址
    public static String SERVER_URL = "https://update.example:81/mobile-app";

    public static String SERVER_URL_FALLBACK = "https://update.example:81/mobile-app";

    public static String VERIFY_UPDATE_PATH = "/app/update/v1/verifyAppUpdate";
    public static String UPLOAD_APP_INFO_PATH = "/app/update/v1/uploadAppInfo";


    //验证更新请求参数
    public static String KEY_AUTH_CODE = "auth_code";
    public static String KEY_APP_ID = "app_id";
    public static String KEY_DEVICE_ID = "device_id";//设备id
    public static String KEY_RUN_MODE="run_mode";//运营模式

    public static String KEY_LOCATION_LON = "location_lon";
    public static String KEY_LOCATION_LAT = "location_lat";
    public static String KEY_LOCATION_TIME = "location_time";

    public static String KEY_DEVICE_MODEL = "device_model";
    public static String KEY_DEVICE_BRAND = "device_brand";
    public static String KEY_ANDROID_VERSION = "android_version";
    public static String KEY_SYSTEM_VERSION = "system_version";
    public static String KEY_APP_VERSION = "app_version";

    //需要更新返回
    public static String KEY_NEED_UPDATE = "need_update";
    public static String KEY_VERSION = "version";
    public static String KEY_UPDATE_INFO = "update_info";
    public static String KEY_DOWNLOAD_ADDRESS = "download_address";
    public static String KEY_FORCE_UPDATE = "force_update";

    public static String KEY_EXINFO = "exinfo";

    //Intent 传递用的键
    public static String KEY_INTENT_TYPE = "IntentType";//总标签
    //传递更新信息
    public static String KEY_NEW_VERSION = "NEWVERSION";//更新时的最新版本（子类型）
    public static String KEY_UPDATE_INFO_EXTRA = "UPDATEINFO";//更新时的更新说明（子类型）
    public static String KEY_FORCE_UPDATE_FLAG = "FORCEUPDATE";//更新时的是否强制更新（子类型）

}
