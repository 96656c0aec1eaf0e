package com.zallabex.zmnmodule.log.network;

/**
 * 上传接口地址（启动时从资源 XH_SEND_APPINFO 读取）
 */
public class UploadConfig {

    // 软件信息上传接口
    public static String sendAppInfo = "/patrol/mobile/app/uploadAppInfo";
}
