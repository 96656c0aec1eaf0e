/*
 * Listener for the result of writing the synced track file. On success it copies the written file
 * to the zip file path and then has the sync activity upload it. On failure it shows a message
 * asking the user to restart the app and retry.
 */
package com.zallabex.zmnmodule.activity;

import cn.dradavo.mapzone.util.FileUtils;

import com.calvira.dradavo.view.DialogUtils;


import java.io.IOException;

class TrackSyncWriteCallback implements com.zallabex.zmnmodule.patrolcards.FileUtils.WriteListen {
    final TrackSyncActivity syncActivity;

    TrackSyncWriteCallback(TrackSyncActivity syncActivity) {
        this.syncActivity = syncActivity;
    }

    @Override
    public void writrSucceed() {
        // A failed copy is only logged; uploadTrack still runs.
        try {
            FileUtils.copyFile(com.zallabex.zmnmodule.patrolcards.FileUtils.file.toString(), com.zallabex.zmnmodule.patrolcards.FileUtils.fileZip.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs whether or not the copy above succeeded.
        this.syncActivity.uploadTrack();
    }

    @Override
    public void writrFailed() {
        DialogUtils.showMessage(this.syncActivity, "轨迹同步失败，写入文件时出现异常，请重启APP后重试。");
    }
}
