package com.zallabex.zmnmodule.log;

import android.content.res.Resources;

/**
 * 保存程序资源，供没有 Context 的类读取字符串等资源
 */
public class ResourcesHelper {

    private static Resources resources;

    public static void setResources(Resources res) {
        resources = res;
    }

    public static Resources getResources() {
        return resources;
    }
}
