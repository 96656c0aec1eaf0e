package com.zallabex.zmnmodule.helper.config;

import android.content.Context;

/**
 * 程序功能开关
 */
public class AppConfig {

    // 双因子（验证码）登录：打开后登录按钮先做滑块验证并用动态口令登录
    public static boolean f2aLoginEnabled = false;

    // 首页是否显示请假管理
    public static boolean showLeaveManagement = false;

    // 最近一次由程序内部打开新任务页面的时间
    public static long lastInnerStartTime = 0;

    /**
     * 程序内部以新任务方式打开页面前调用：记下时间，表明接下来主页面进入后台是程序自身的页面切换
     */
    public static void beforeStartActivity(Context context) {
        lastInnerStartTime = System.currentTimeMillis();
    }
}
