package com.zallabex.zmnmodule.listener;

/**
 * 轨迹自动上传成功后通知轨迹列表刷新
 */
public interface TrackUploadListener {
    void onUploadSuccess();
}
