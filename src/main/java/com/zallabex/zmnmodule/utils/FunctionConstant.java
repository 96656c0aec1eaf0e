/*
 * Defines string keys for configuration parameters and feature switches, plus mutable static
 * booleans paired with most of the hyphenated "APP-" keys. The booleans are process-wide, start
 * false, and hold only what other code assigns to them.
 */
package com.zallabex.zmnmodule.utils;

public class FunctionConstant {

    /**
     * The value uses a hyphen while the field name uses an underscore, so lookups must use the
     * constant, not the field name.
     */
    public static final String APP_XH = "APP-XH";

    /**
     * These six keys have values equal to their own names; they are key names only, not the
     * configured values.
     */
    public static final String ACCESSKEYID = "ACCESSKEYID";
    public static final String ACCESSKEYSECRET = "ACCESSKEYSECRET";
    public static final String OBSBUCKETNAME = "OBSBUCKETNAME";
    public static final String ENDPOINT = "ENDPOINT";
    public static final String OBSFILEPATH = "OBSFILEPATH";
    public static final String ENABLEOBS = "ENABLEOBS";

    /**
     * These values match the names of XhAppConfiguration.FunctionParameter fields such as
     * logFileSize and messageSchedulerDownloadIntervalSecond, which the other classes read.
     */
    public static final String LOGFILESIZE = "logFileSize";
    public static final String USERLOGINSCHEDULERINTERVALSECOND = "userLoginSchedulerIntervalSecond";
    public static final String TRACKSCHEDULERINTERVALSECOND = "trackSchedulerIntervalSecond";



    /**
     * Track-related parameter keys, written in the same lower-camel style as the scheduler keys
     * above.
     */
    public static final String TRACKDEMANDTIMESECOND = "trackDemandTimeSecond";
    public static final String TRACKDOWNLOADINTERVALDAYS = "trackDownloadIntervalDays";
    public static final String TRACKHISTORYUPLOADDAYS = "trackHistoryUploadDays";
    public static final String TRACKMODIFYDAYS = "trackModifyDays";
    public static final String TRACKMODIFYCOUNT = "trackModifyCount";


    /**
     * messageSchedulerDownloadIntervalSecond sets the minimum gap XhLoopMessage.isCall enforces
     * between heartbeat polls.
     */
    public static final String SENDPOSITIONINTERVALSECOND = "sendPositionIntervalSecond";
    public static final String MESSAGESCHEDULERDOWNLOADINTERVALSECOND = "messageSchedulerDownloadIntervalSecond";

    /**
     * Event-related parameter keys in the same lower-camel style.
     */
    public static final String EVENTSCHEDULERINTERVALSECOND = "eventSchedulerIntervalSecond";
    public static final String EVENTHISTORYUPLOADDAYS = "eventHistoryUploadDays";
    public static final String EVENTFILESIZE = "eventFileSize";
    public static final String EVENTATTENDANCEFILESIZE = "eventAttendanceFileSize";


    /**
     * The value's spelling is kept exactly, since it must match the key used wherever it is
     * stored.
     */
    public static final String GETTEAMMATEINTERVAL = "getTeammateInterval";
    public static final String GETPERSIONPOSITIONINTERVAL = "getPersionPositionInterval";


    public static final String ISUSERZNRZ = "isUserZNRZ";


    /*允许上传附件的类型*/
    public static final String UPLOAD_ADJUNCT_TYPE = "UPLOAD_ADJUNCT_TYPE";
    /* 只存在本地的事件处理方式*/
    public static final String UPDATE_LOCALEVEVT_CHANGEORDELETE = "UPDATE_LOCALEVEVT_CHANGEORDELETE";
    /* 是否上传实时位置*/
    public static final String UPLOAD_REALTIMELOCATION = "UPLOAD_REALTIMELOCATION";

    /* 是否加入环信*/
    public static final String APP_HUANXIN = "APP_HUANXIN";
    /* 查看附近队友*/
    public static final String APP_NEARBY_TEAMMATE = "APP_NEARBY_TEAMMATE";

    /*当前位置显示方式*/
    public static final String UPDATE_CURRENT_LOCATION_SHOW_TYPE = "UPDATE_CURRENT_LOCATION_SHOW_TYPE";




    public static final String APP_MY_TEAMMEMBER = "APP_MY_TEAMMEMBER";

    /* 查看实时轨迹*/
    public static final String APP_REALTIME_TRACK = "APP_REALTIME_TRACK";

    /* 查看轨迹管理*/
    public static final String APP_CHECKTRACK = "APP_CHECKTRACK";

    /* 友盟*/
    public static final String APP_YOUMENG = "APP_YOUMENG";

    /* 轨迹添加点*/
    public static final String ADD_TRACK_POINT = "ADD_TRACK_POINT";

    /**
     * Each hyphenated key here is followed by a non-final boolean with the suffix _b. These flags
     * default to false and can be changed by any code.
     */
    public static final String APP_XHTJ = "APP-XHTJ";
    public static boolean APP_XHTJ_b;
    public static final String APP_DLTX = "APP-DLTX";
    public static boolean APP_DLTX_b;
    public static final String APP_TZGG = "APP-TZGG";
    public static boolean APP_TZGG_b;
    public static final String APP_LZXL = "APP-LZXL";
    public static boolean APP_LZXL_b;
    public static final String APP_WDGJ = "APP-WDGJ";
    public static boolean APP_WDGJ_b;
    public static final String APP_FJDY = "APP-FJDY";
    public static boolean APP_FJDY_b;
    public static final String APP_WDDY = "APP-WDDY";
    public static boolean APP_WDDY_b;
    /**
     * Uses underscores in its value and has no paired boolean.
     */
    public static final String APP_EVENTEDIT = "APP_EVENTEDIT";


    /**
     * The event switches follow the same key and flag pattern.
     */
    public static final String APP_EVENT = "APP-EVENT";
    public static boolean APP_EVENT_b;
    public static final String APP_EVENT_CK = "APP-EVENT-CK";
    public static boolean APP_EVENT_CK_b;
    public static final String APP_EVENT_CZ = "APP-EVENT-CZ";
    public static boolean APP_EVENT_CZ_b;


    /**
     * The attendance switches follow the same key and flag pattern.
     */
    public static final String APP_ATTENDANCE = "APP-ATTENDANCE";
    public static boolean APP_ATTENDANCE_b;
    public static final String APP_ATTENDANCE_CK = "APP-ATTENDANCE-CK";
    public static boolean APP_ATTENDANCE_CK_b;


    /**
     * Upper-case key whose value equals its name, like the feature keys above.
     */
    public static final String DELETE_LOCALTRACK_INTERVALTIME = "DELETE_LOCALTRACK_INTERVALTIME";


    public static final String JOBSERVICE_TRAVERSE_TIME = "JOBSERVICE_TRAVERSE_TIME";
}
