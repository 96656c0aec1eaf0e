/*
 * Gathers the module's shared constants in one place: string keys and names, Android-style action
 * strings, integer status codes, single-bit entity type flags, and timing limits for a timed
 * upload loop. Alongside them are a few mutable static fields, a Location and three feature
 * switches. These act as process-wide state that any caller can read or overwrite, with no
 * synchronization. Two helpers apply paired slide transitions when an Activity opens or closes. A
 * third builds the icon folder path from the root path held by AppSettings.
 */
package com.zallabex.zmnmodule.utils.constant;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.calvira.dradavo.util.AppSettings;
import com.zallabex.zmnmodule.R;

public class AppConstant {
    public static final String TOKEN = "token";//重要
    public static final String USER_INFO = "user_info";
    /**
     * Process-wide last known position; as a static object field it starts as null, so readers
     * must handle null until some code assigns it.
     */
    public static Location mLocation;
    public static final String CONFIG = "config";//游客、手机

    /**
     * Codes 1 to 5 pick among current-time outputs: date and time, date only, time only, and two
     * compact forms whose names spell yyyyMMdd and yyyyMMddHHmmss.
     */
    public static final int CURRENT_DATE_AND_TIME = 1;//当前时间
    public static final int CURRENT_DATE = 2;//当前时间
    public static final int CURRENT_TIME = 3;//当前时间
    public static final int CURRENT_DATE_YYYYMMDD = 4;//当前时间
    public static final int CURRENT_DATE_YYYYMMDDHHmmss = 5;//当前时间

    public final static int IS_TRACKING = 1;       //正在跟踪
    public final static int IS_NOT_TRACKING = 0;   //跟踪结束

    /**
     * SimpleDateFormat-style pattern; HH is the 24-hour field, so 3 pm renders as 15, and
     * lowercase mm is minutes while uppercase MM is month.
     */
    public final static String FORMAT_TIME = "yyyy-MM-dd HH:mm:ss";

    public static final String SERVER_ADDRESS = "server_address";//重要
    public static final String LAST_LOGIN_PHONE = "last_login_phone";
    public static final String AUTOMATIC_LOGIN = "automatic_login";
    public static final String REMEMBER_PASSWORD = "remember_password";

    /**
     * Action names in Android's dotted intent-action form; a receiver filtering on any of them
     * must use the identical text, since matching is exact and case-sensitive.
     */
    public static final String ACTION_LOCATION_EVENT = "com.mapzone.zmn.activity.LOCATION_EVENT";
    public static final String ACTION_LOCATION_TRACK = "com.mapzone.zmn.activity.LOCATION_TRACK";
    public static final String ACTION_START_TRACK = "com.mapzone.zmn.service.ACTION_START_TRACK";

    //判断是否为第一次进入新版本 再查看版本信息
    public final static String BUSINESS_VERSION = "business_version";

    //图层是否可见
    public final static String IS_VISIBLE_PERSON_POS_AGGREGATION_DISTRIBUTE = "IS_VISIBLE_PERSON_POS_AGGREGATION_DISTRIBUTE";
    public final static String IS_VISIBLE_MY_TEAMMATE = "IS_VISIBLE_MY_TEAMMATE";
    public final static String IS_VISIBLE_GPS_TRACKING_LINE = "IS_VISIBLE_GPS_TRACKING_LINE";

    public final static String MAP_UPDATE_TIME = "MAP_UPDATE_TIME";
    public final static String NOTICE_UPDATE_TIME = "NOTICE_UPDATE_TIME";

    //上传成功和失败的状态
    public final static String EVENT_UPLOAD_SUCCESS = "1";
    public final static String EVENT_UPLOAD_FAILURE = "-1";

    //实体操作state
    public final static int ENTITY_UNCOMMITED = -1;//上传失败
    public final static int ENTITY_IS_COMMITING = 0; //上传中
    public final static int ENTITY_COMMITED = 1; //上传成功

    /**
     * Each entity type code is a distinct single bit, from 1 up to 1 << 9 = 512, so several types
     * can be OR-ed into one mask and tested with AND. For example, TRACK_POINT | EVENT_PICTURE = 1
     * | 4 = 5. Then 5 & EVENT_PICTURE is nonzero while 5 & EVENT is 0. A new type needs an unused
     * bit, such as 1 << 10.
     */
    public final static int ENTITY_TYPE_USER = 1 << 6;
    public final static int ENTITY_TYPE_TRACK_POINT = 1;

    public final static int ENTITY_TYPE_EVENT = 1 << 1;
    public final static int ENTITY_TYPE_EVENT_PICTURE = 1 << 2;

    public final static int ENTITY_TYPE_NOTICE = 1 << 4;
    public final static int ENTITY_TYPE_WORK_LOG = 1 << 3;
    public final static int ENTITY_TYPE_ENVIRONMENT = 1 << 5;

    //轨迹类型（包括轨迹点）
    public final static int ENTITY_TYPE_TRACK = 1 << 7;
    //轨迹段类型
    public final static int ENTITY_TYPE_TRACK_SEGMENT = 1 << 8;
    //病虫害实体
    public final static int ENTITY_TYPE_DISEASE_EVENT = 1 << 9;

    public final static String ACTION_NEW_NOTICE = "com.mapzone.zmn.service.NEW_NOTICE";
    public final static String ACTION_OPEN_FROM_NOTICE_BAR = "com.mapzone.zmn.service.OPEN_FROM_NOTICE_BAR";
    public final static String ACTION_START_LOOPER = "com.mapzone.zmn.service.START_LOOPER";
    public final static String ACTION_TRACK_CTRL = "com.mapzone.zmn.service.notification.TRACK_CTRL";
    public final static String ACTION_TRACK_BUTTON_ID = "com.mapzone.zmn.service.notification.TRACK_BUTTON_ID";

    public final static int XH_PATTERN_TRACK_CARDS = 0x01;// id 类型
    public final static int XH_PATTERN_TRACK_PHONE = 0x02;// 电话类型
    public final static int XH_PATTERN_INACTIVE_TRACH = 0x03;
    public final static int XH_OFFLINE = 0x03;// 离线巡护

    // 巡护轨迹状态
    public final static int XH_TRACK_STATUS_START = 1;
    public final static int XH_TRACK_STATUS_TRACKING = 1;
    public final static int XH_TRACK_STATUS_END = 2;

    /**
     * Not final, so this request code can be reassigned at runtime; it starts at 100.
     */
    public static int TEAM_ACTIVITY_BACK = 100;//返回选择图层

    /**
     * Checked as a prefix with startsWith, "http" also matches "https" addresses, since only the
     * leading characters are compared.
     */
    public final static String HTTP_START = "http";

    /**
     * Profile and password-change field names in camelCase; string keys match case-sensitively, so
     * their exact spelling and case must be kept.
     */
    public static final String BUSINESS_MARITALSTATUS = "maritalStatus";
    public static final String BUSINESS_EMERGENCYCONTACTPHONE = "emergencyContactPhone";
    public static final String BUSINESS_POSITION = "position";
    public static final String BUSINESS_NATION = "nation";
    public static final String BUSINESS_SEX = "sex";
    public static final String BUSINESS_EDUCATION = "education";
    public static final String BUSINESS_TEL = "tel";
    public static final String BUSINESS_OLDPASSWORD = "oldPassword";
    public static final String BUSINESS_NEWPASSWORD = "newPassword";

    public static final String BUSINESS_KEY = "key";
    public static final String BUSINESS_KEY1 = "BUSINESS_KEY1";

    public static final String BUSINESS_NAME = "name";
    public static final String BUSINESS_NAME1 = "name";


    /**
     * Display titles, in Chinese, for smart log, notices, training knowledge, leave management and
     * my tracks.
     */
    public static final String ZNRZ_EVENT = "智能日志";
    public static final String TZ_EVENT = "通知公告";
    public static final String PXZS_EVENT = "培训知识";
    public static final String QJGL_EVENT = "请假管理";
    public static final String WDGJ_EVENT = "我的轨迹";

    public static final String BUSINESS_COLOR = "color";
    public static final String BUSINESS_ICON = "icon";
    public static final String BUSINESS_VERSION_FOR_JSON = "version";
    public static final String BUSINESS_HISTORYVIEW = "historyview";
    public static final String BUSINESS_TODAYVIEW = "todayview";
    public static final String BUSINESS_SMS = "SMS";
    public static final String BUSINESS_FORM_JSON_EDITVIEW = "editview";


    public static final String ACTION_NOTICE_BINDING = "ACTION_NOTICE_BINDING";
    public static final String ACTION_NOTICE_BINDING_VALUE = "ACTION_NOTICE_BINDING_VALUE";
    public static final String BUSINESS_CONTENT = "BUSINESS_CONTENT";

    public static final String SUBMIT_RULES = "submit_rules";//ruleJsonArray
    public static final String SEARCHHISTORY = "searchhistory";//searchhistory
    public static final String SERVER_ADDRESS_NAME = "serverAddress";//address


    public final static String ISOPENNAVIGATION = "ISOPENNAVIGATION";

    public final static String ISUPLOADEVENT = "isUploadEvent";
    public final static String ISWIFI = "isWifi";

    public final static String PASSDWORD = "passdword";

    /**
     * These two keys differ only in case, spatial_json versus SPATIAL_JSON; string comparison is
     * case-sensitive, so they are separate keys.
     */
    public final static String SPATIAL_JSON_Lower_Case = "spatial_json";
    public final static String SPATIAL_JSON = "SPATIAL_JSON";
    public final static String LENGTH = "LENGTH";


    public final static String EVENT_EDITOR_TYPE = "EVENT_EDITOR_TYPE";
    /**
     * Geometry kinds for the event editor as pinyin codes: DIAN point, XIAN line, MIAN polygon,
     * matching the POINT, LINE and POLYGON names below.
     */
    public final static String EVENT_EDITOR_DIAN = "DIAN";
    public final static String EVENT_EDITOR_XIAN = "XIAN";
    public final static String EVENT_EDITOR_MIAN = "MIAN";


    public final static String PAGE_FROM_BUSINESS = "PAGE_FROM_BUSINESS";
    public final static String PAGE_FROM_TRACK = "PAGE_FROM_TRACK";

    //此包下所有的页面 都走 wkt坐标点
    public final static String PAGE_FROM_BUSINESS_EVENT_EDITOR = "PAGE_FROM_BUSINESS_EVENT_EDITOR";
    public final static String PAGE_FROM_BUSINESS_NAVIGATION = "PAGE_FROM_BUSINESS_NAVIGATION";
    /**
     * WKT is well-known text, the standard textual geometry form, such as POINT(120 30) or
     * LINESTRING(0 0, 1 1).
     */
    public final static String WKT = "WKT";
    public final static String LINE_ARRAY = "LINE_ARRAY";
    public final static String POLYGON_ARRAY = "POLYGON_ARRAY";
    public final static String POINT_ARRAY = "POINT_ARRAY";
    public final static String EVENT_SELECT_POS = "EVENT_SELECT_POS";
    public final static String LINE_LENGTH = "LINE_LENGTH";
    public final static String POINT_AREA = "POINT_AREA";
    public final static String POLYGON_AREA = "POLYGON_AREA";

    public final static String TRACK_NAME = "TRACK_NAME";
    public final static String TRACK_IS_NORMAL_EXIT = "TRACK_IS_NORMAL_EXIT";
    public final static String UPLOADINGDATA = "UPLOADINGDATA";
    public final static String LOGUPLOADDATE = "LOGUPLOADDATE";

    public static final String PAGE_FOR_MAP = "PAGE_FOR_MAP";
    public static final String PAGE_FOR_MAP_SP = "PAGE_FOR_MAP_SP";

    /**
     * 90 * 1000 is computed as an int, 90000 ms or 90 seconds, then widened to long; the product
     * fits easily within int range.
     */
    public final static long NET_SERVICE_LOOPER_TIME = 90 * 1000;// 定时获取轨迹回传接口
    public final static int LOG_TIME_0UT = 5000;
    /**
     * Step added to the delay on each increment: after three increments the extra wait is 3 * 500
     * = 1500 ms.
     */
    public final static int NET_SERVICE_TIME_0UT = 500;// 定时递增延迟时间
    /**
     * At 200 records per upload, 450 pending points go out in three batches of 200, 200 and 50.
     */
    public final static int NET_SERVICE_POINT_COUNT = 200;// 单次上传数据条数上限

    public static final String AREA = "AREA";
    public static final String ADDRESS_NAME = "address";
    public final static String ADDRESS_ORG_LIST_SELECT_ITEM = "address_org_list_select_item";// 选择点坐标节点

    /**
     * Mutable feature switches; as static booleans they start false until some code sets them.
     */
    public static boolean isUseXmTitlebarColor;//是否使用了厦门通用的活动头的颜色
    public static boolean isUserVoice;//是否使用语音
    public static boolean isUserQingJiaManager;//是否使用请假管理

    /**
     * 获取icon文件夹路径
     */
    public final static String DIR_NAME_ICO = "/ico/";

    /**
     * Concatenates the root path from AppSettings with /ico/ on every call, so it follows the
     * current root; a root of /data/app yields /data/app/ico/.
     */
    public final static String getIcoDir() {
        return AppSettings.getInstance().getRootPath() + DIR_NAME_ICO;
    }

    /**
     * The Context must really be an Activity, or the cast throws ClassCastException.
     * Build.VERSION.SDK is the API level as a string, parsed here, and only level 6 and above gets
     * the transition. overridePendingTransition only takes effect right after startActivity or
     * finish, so call this immediately after starting the next screen. The new screen slides in
     * from the right and the old one out to the left.
     */
    public static void openActivityAnimate(Context context) {
        Activity activity = (Activity) context;

        int sdkVersion = Integer
                .valueOf(android.os.Build.VERSION.SDK);
        if (sdkVersion > 5) {
            activity.overridePendingTransition(
                    R.anim.xh_activity_in_from_right,
                    R.anim.xh_activity_out_to_left);
        }
    }


    /**
     * Mirror of openActivityAnimate for leaving a screen, with the same cast and level check. The
     * returning screen enters from the left and the closing one exits to the right; call it right
     * after finish.
     */
    public static void closeActivityAnimate(Context context) {
        Activity activity = (Activity) context;

        int sdkVersion = Integer
                .valueOf(android.os.Build.VERSION.SDK);
        if (sdkVersion > 5) {
            activity.overridePendingTransition(
                    R.anim.xh_activity_in_from_left,
                    R.anim.xh_activity_out_to_right);
        }
    }

}
