package com.zallabex.zmnmodule.activity;

import cn.dradavo.mapzone.util.FileUtils;

import com.calvira.dradavo.view.DialogUtils;
import com.zallabex.zmnmodule.card.TrackFileHelper;

import java.io.IOException;

/**
 * After the track is written, copies it to the upload file and tells the activity the sync
 * finished.
 */
class TrackSyncWriteCallback implements TrackFileHelper.TrackSyncListener {
    final TrackSyncActivity.TrackSyncCallback requireActivity;

    TrackSyncWriteCallback(TrackSyncActivity.TrackSyncCallback callback) {
        this.requireActivity = callback;
    }

    @Override
    public void onWriteSuccess() {
        // A failed copy is only logged; onTrackSyncFinished still runs.
        try {
            FileUtils.copyFile(TrackFileHelper.trackFile.toString(), TrackFileHelper.uploadFile.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.requireActivity.activity.onTrackSyncFinished();
    }

    @Override
    public void showWriteFailedDialog() {
        DialogUtils.showMessage(this.requireActivity.activity, "轨迹同步失败，写入文件时出现异常，请重启APP后重试。");
    }
}
