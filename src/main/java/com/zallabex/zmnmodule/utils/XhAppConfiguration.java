package com.zallabex.zmnmodule.utils;

/*app配置参数
* 目前可配置如下功能
*   1、我的队友功能，
*   2、我的活动功能，
*   3、查看轨迹功能
*   4、实时轨迹报备
*   5、友盟录音录像
*   6、环信环信相关功能
* */
public class XhAppConfiguration {


    /**
     * Process-wide tuning values held in mutable statics, so a change made anywhere is seen by
     * every reader. Units differ by name: fields ending in Second are seconds, fields ending in
     * Days are days, and JOBSERVICE_TRAVERSE_TIME is in milliseconds.
     */
    public static class FunctionParameter {
        public static int eventSchedulerIntervalSecond = 600;
        public static int userLoginSchedulerIntervalSecond = 600;
        public static int messageSchedulerDownloadIntervalSecond = 600;
        public static int trackSchedulerIntervalSecond = 600;
        public static int trackDownloadIntervalDays = 30;
        //app history data upload interval
        public static int trackModifyDays = 60;
        public static int trackModifyCount = 100;
        public static int trackHistoryUploadDays = 60;
        public static int eventHistoryUploadDays = 60;

        public static int sendPositionIntervalSecond = 600;
        public static int getPersionPositionInterval = 1;

        public static boolean isUserZNRZ = false;
        //事件文件大小
        public static int eventFileSize = 1024;
        //日志文件大小
        public static int logFileSize = 30 *1024;
        //考勤拍照文件大小
        public static int eventAttendanceFileSize = 100;
        //实时轨迹定时上传
        public static long UPLOAD_REALTIMELOCATION = 10000;
        //轨迹需求任务
        public static int trackDemandTimeSecond = 60;

        //任务的轮询频率
        public static long JOBSERVICE_TRAVERSE_TIME = 90000;//时间戳单位ms 毫秒

        //本地任务的开关频率
        public static int UPDATE_CURRENT_LOCATION_SHOW_TYPE = 2;
        public static long ADD_TRACK_POINT = 1;//添加一个轨迹点
        public static long UPDATE_LOCALEVENT_CHANGEORDELETE = 24;// 所有(图片,视频,录音,事件)改变或删除

        public static long DELETE_LOCALTRACK_INTERVALTIME = 90;// 轨迹定时删除

        //上传附件的频率目前只需要 1. WIFI  3. 正常信号 ， 保留 5,6,7服务器端不使用
        public static int UPLOAD_ADJUNCT_TYPE =0 ;// 0-7  1. WIFI  3. 正常信号  5. 弱信号 6. 无信号(上传本地当前定位到服务器)  7. 任意信号
        public static int getTeammateInterval =1 ;//页面获取队友位置时间间隔
    }


    /**
     * Feature switches held as 0 or 1. As set here, only the activity and 环信 features are 1.
     */
    public static class Function {
        public static int APP_NEARBY_TEAMMATE = 0;//队友功能
        public static int APP_MY_TEAMMEMBER = 0;//我的队友
        public static int APP_EVENTEDIT = 1;//我的活动
        public static int APP_CHECKTRACK = 0;//查看轨迹
        public static int APP_REALTIME_TRACK = 0;
        public static int APP_YOUMENG = 0; //友盟 AUDIO VIDEO
        public static int APP_HUANXIN = 1;// 环信功能

    }


}
