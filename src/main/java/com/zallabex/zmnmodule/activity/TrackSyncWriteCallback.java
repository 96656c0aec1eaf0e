package com.zallabex.zmnmodule.activity;

import cn.dradavo.mapzone.util.FileUtils;

import com.calvira.dradavo.view.DialogUtils;


import java.io.IOException;

/**
 * After the track is written, copies it to the upload file and tells the activity the sync
 * finished.
 */
class TrackSyncWriteCallback implements com.zallabex.zmnmodule.patrolcards.FileUtils.WriteListen {
    final TrackSyncActivity requireActivity;

    TrackSyncWriteCallback(TrackSyncActivity callback) {
        this.requireActivity = callback;
    }

    @Override
    public void writrSucceed() {
        // A failed copy is only logged; onTrackSyncFinished still runs.
        try {
            FileUtils.copyFile(com.zallabex.zmnmodule.patrolcards.FileUtils.file.toString(), com.zallabex.zmnmodule.patrolcards.FileUtils.fileZip.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.requireActivity.uploadTrack();
    }

    @Override
    public void writrFailed() {
        DialogUtils.showMessage(this.requireActivity, "轨迹同步失败，写入文件时出现异常，请重启APP后重试。");
    }
}
