package com.zallabex.zmnmodule.helper.module_helper;

/**
 * 主界面的轨迹助手：设置给 CheckTrackUtils 后才与服务器校验轨迹
 */
public class XHMainTrackHelper {
}
