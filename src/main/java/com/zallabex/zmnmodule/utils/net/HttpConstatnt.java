/*
 * Holds the server addresses, service path segments, timeouts, network type values and server
 * result codes that the network code shares as static fields.
 */
package com.zallabex.zmnmodule.utils.net;

public class HttpConstatnt {


    // 直接发送到指定IP对应的服务器去
    public static String ROOT_IP_PORT = "https://203.0.113.10";

    /**
     * This field and the derived fields below are computed once, when the class is initialized.
     * Assigning ROOT_IP_PORT or ROOT_PROJECT_SERVICE later does not change ROOT_IP_PORT_ROOT,
     * ROOT_PROJECT_SERVICE_V2, ROOT_SERVER_ROOT, baseUrl or apiPrefix.
     */
    public static String ROOT_IP_PORT_ROOT = ROOT_IP_PORT;


    // 外网地址
    public static String PXZS_ROOT_IP_PORT = "https://training.example";// 培训助手外网地址
    public static String PXZS_SERVICE = "/sthlyxxgl/pxzs_index.do";// 培训助手请求地址目录


    // 请假管理url
    public static String QJGL_SERVICE = "";

    public static String ROOT_TRTCCALLING_SERVICE = "patrol/mobile/";

    // 请求地址目录
    public static String ROOT_PROJECT_SERVICE = "patrol/mobile/webService";

    // 新版本 任务请求地址目录
    public static String ROOT_PROJECT_SERVICE_V2 = ROOT_PROJECT_SERVICE + "/v2/";

    /**
     * Plain concatenation with no separator added, so any slash between host and path has to come
     * from the parts themselves.
     */
    public static String ROOT_SERVER_ROOT = ROOT_IP_PORT_ROOT + ROOT_PROJECT_SERVICE;

    // 登录地址与接口目录（登录后 baseUrl 改为服务器返回的地址）
    public static String baseUrl = ROOT_IP_PORT;
    /**
     * Left non-final so that code elsewhere can reassign it at run time.
     */
    public static String apiPrefix = ROOT_PROJECT_SERVICE;

    // 新版任务请求地址目录
    public static String ROOT_TASK_SERVICE = "/oneTask/v3.5.1/oneTask/";


    // 同一次会话只能选择9张照片|视频
    public static final int SELECT_MAX_MEDIA_NUM = 9;

    // 网络请求超时时间
    public final static int HTTP_CONNECT_OUT = 10000;
    public final static int HTTP_READTIME_OUT = 10000;
    public final static int HTTP_WRITETIME_OUT = 10000;

    // 请求不到网络时的tip
    public final static String LIST_EVENT_HAS_NOT_NET_TIP = "当前网络不可用,请您稍后再试！";


    // 网络状态:无网络
    public final static int NET_TYPE_NOT_NET = 0;
    // 网络状态:Wifi网络
    public final static int NET_TYPE_WIFI = 1;
    // 网络状态:数据流量网络
    public final static int NET_TYPE_OTHER = 2;

    // 上传文件超时时间
    public final static int HTTP_CONNECT_OUT_FOR_FILE = 6 * 60 * 1000;
    /**
     * 6 * 60 * 1000 = 360,000, which is 36 times the ordinary 10,000 timeouts above, in the same
     * unit.
     */
    public final static int HTTP_READTIME_OUT_FOR_FILE = 6 * 60 * 1000;
    public final static int HTTP_WRITETIME_OUT_FOR_FILE = 6 * 60 * 1000;

    // 下面为请求信息
    // 请求 用户的顺灰任务数据
    public static final String XH_TASK_PAGES = "getTaskListByUserId";


    // 滚动获取服务器是否有更新数据
    public static final String XH_TASK_IS_HAVE_NEW = "hasUpdateRecord";

    // 上传 顺灰任务项数据
    public static final String XH_TASK_UPLOAD_DATA = "uploadTask";

    // 上传任务数据完成后上传任务数据附件

    public static final String XH_TASK_UPLOAD_ADJUNCT = "imgupload.do";

    /**
     * Result codes are compared as strings. "2" is used under two names, so its meaning depends on
     * which request returned it.
     */
    public static final String XH_HTTP_CODE_TOKEN_INVALID = "9";

    /**
     * 服务器返回登出码
     */
    public static final String XH_HTTP_CODE_REPEAT_LOGIN_BY_OTHER = "8";

    /**
     * 服务器返回成功码
     */
    public static final String XH_HTTP_CODE_RESULT_SUCCESS = "0";

    /**
     * 服务器返回失败码
     */
    public static final String XH_HTTP_CODE_RESULT_FAILURE = "1";

    /**
     * 注册的时候账号已经存在
     */
    public static final String XH_CODE_REGISTER_ALREADY = "2";
    /**
     * 注册的时候验证码错误
     */
    public static final String XH_CODE_REGISTER_VERIFICATION_CODE_ERROR = "3";
    /**
     * 原密码错误
     */
    public static final String THE_ORIGINAL_PASSWORD_WRONG = "2";

    /**
     * 服务器请求失败码
     */
    public static final String XH_HTTP_CODE_FAILURE = "-1";

    /**
     * 解析出错 - base64解析出错
     */
    public static final String XH_BASE64_PARSE_EXCEPTION = "101";
    /**
     * 解析出错 - json解析出错
     */
    public static final String XH_JSON_PARSE_EXCEPTION = "102";

    // 上传离线(超出出勤范围的)轨迹接口
    public static String uploadLeaveOutTrack = "/track/modify";

}
