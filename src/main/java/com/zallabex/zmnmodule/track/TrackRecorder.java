/*
 * Runs the on-screen track timer panel and closes a track by uploading it. startTimer shows the
 * panel and starts a java.util.Timer that sends message 1 every second; handler answers by writing
 * the elapsed time and the distance text. closeTrack and closeTrackById stop the timer and
 * tracking, then after 1000 ms look up the track in the TrackStore and delete tracks that are too
 * young. Next they set the upload status to -1 and, when the network is up, log in if there is no
 * token and call uploadTrack. Its callbacks update the store, clear the stored create time, reset
 * the base recorder and notify listener. currentTrack, placeName and progressDialog are shared
 * across these steps and callbacks.
 */
package com.zallabex.zmnmodule.track;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.NetworkUtils;
import com.calvira.dradavo.handler.MessageHandler;
import com.calvira.dradavo.util.ToastUtil;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.login.LoginManager;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.network2.NetworkMonitor;
import com.zallabex.zmnmodule.core.status.AppStatus;
import com.zallabex.zmnmodule.utils.XhAppConfiguration;
import com.zallabex.zmnmodule.log.date.DateUtils;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.log.TrackEventCollector;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.network3.ResponseCallback;
import com.zallabex.zmnmodule.network3.TrackUploader;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import gis.app.base.core.common.data.track.Track;
import gis.app.base.core.common.data.track.TrackPoint;
import gis.app.base.core.common.data.track.TrackStore;

public class TrackRecorder {

    /**
     * Filled by the lookup in the close methods and read by isInvalidTrack and the login
     * callbacks; it is separate from the base recorder's static currentTrack.
     */
    private Track currentTrack = null;
    /**
     * Called when the delayed work of closeTrack ends and when an upload callback returns;
     * closeTrackById does not call it when createTime is empty or the network is down.
     */
    public TrackCloseListener listener;

    /**
     * Reset to "" before each upload and written to the store's placeName column in the failure
     * and success callbacks.
     */
    private String placeName = "";
    private Timer timer;
    private Chronometer elapsedView;
    /**
     * Epoch milliseconds from which the panel's elapsed time is counted.
     */
    private long startTime;
    private LinearLayout trackPanel;
    private ImageView startButton;
    private TextView infoText;
    private XHMainActivity activity;
    private View panelView;
    /**
     * Non-null only while a dialog is showing; showWaitDialog and dismissWaitDialog use this to
     * avoid stacking dialogs.
     */
    private LoadingDialog progressDialog;

    /**
     * Handles timer message 1. It does nothing when the track mode is 2, when the event map page
     * is in use, or while the panel is hidden.
     */
    @SuppressLint("HandlerLeak")
    private MessageHandler handler;

    @SuppressLint("HandlerLeak")
    public TrackRecorder(XHMainActivity activity, Chronometer elapsedView, LinearLayout trackPanel, View panelView, ImageView startButton, TextView infoText) {
        this.elapsedView = elapsedView;
        this.trackPanel = trackPanel;
        this.panelView = panelView;
        this.startButton = startButton;
        this.infoText = infoText;
        this.activity = activity;
        this.handler = new MessageHandler(activity) {
            @Override
            public void handleMessageTry(Message msg) throws Exception {
                setActionDescription("刷新轨迹通知栏");
                final int appStatus = AppStatus.getInstance().getTrackMode();
                if (TrackRecorder.this.trackPanel != null && appStatus != 2) {
                    if(activity.isUseEventMapPage()){
                        return;
                    }
                    if (TrackRecorder.this.trackPanel.getVisibility() == View.VISIBLE) {
                        long now = System.currentTimeMillis();
                        // For example, 3,725,000 ms since startTime is shown as "01:02:05".
                        long elapsed = now - startTime;
                        TrackRecorder.this.elapsedView.setText(formatElapsed(elapsed));
                        TrackRecorder.this.infoText.setText(gis.app.base.core.common.data.track.TrackRecorder.getInstance().getDistanceText());
                    }
                }
            }
        };
    }

    private void dismissWaitDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showWaitDialog() {
        // Creates a dialog only when none is showing, so repeated close calls reuse the first one.
        if (progressDialog == null && activity != null) {
            progressDialog = new LoadingDialog(activity, "等待...", R.anim.frame);
            progressDialog.show();
        }
    }

    /**
     * Cancels the timer at once, but resets the texts to "0", hides both panels and shows the
     * start button through trackPanel.post, so the view work runs on the UI thread.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        //隐藏计时面板
        if (trackPanel != null) {
            trackPanel.post(new Runnable() {
                @Override
                public void run() {
                    // Fields are read when the posted runnable runs and may have been cleared by
                    // release in the meantime, hence each null check.
                    if (elapsedView != null) {
                        elapsedView.setText("0");
                    }
                    if (infoText != null) {
                        infoText.setText("0");
                    }
                    if (trackPanel != null) {
                        trackPanel.setVisibility(View.GONE);
                        panelView.setVisibility(View.GONE);
                    }
                    if (startButton != null) {
                        startButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Drops the views and activity, cancels the timer and removes any pending tick message.
     */
    public void release() {
        elapsedView = null;
        trackPanel = null;
        startButton = null;
        infoText = null;
        activity = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (handler != null) {
            handler.removeMessages(1);
            handler = null;
        }
    }

    public void startTimer() {
        // Cancels any running timer first, so only one timer ever sends ticks.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        //初始化开始时间显示
        startTime = System.currentTimeMillis();
        // Outside mode 2 the clock counts from the stored track's start time (yyyyMMddHHmmss), so
        // reopening the panel shows the whole track duration; a new patrol has no current track
        // yet and counts from now.
        if (AppStatus.getInstance().getTrackMode() != 2 && gis.app.base.core.common.data.track.TrackRecorder.currentTrack != null) {
            // parseTimeMillis reads the stored start time using the yyyyMMddHHmmss pattern.
            startTime = TrackUploader.parseTimeMillis(gis.app.base.core.common.data.track.TrackRecorder.currentTrack.getStartTime(), "yyyyMMddHHmmss");
        }
        // Switches the panels only when they are hidden, so a restart does not touch views that
        // are already shown.
        if (trackPanel.getVisibility() != View.VISIBLE) {
            trackPanel.setVisibility(View.VISIBLE);
            panelView.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.GONE);
        }
        timer = new Timer();
        // The first tick comes after 1000 ms and then every 1000 ms. The TimerTask runs on the
        // timer's own thread, so it only sends a message and leaves all view changes to handler.
        timer.schedule(new TimerTask() {
            public void run() {
                // handler is null after release, so ticks still queued at that point are skipped.
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
            }
        }, 1000, 1000);

    }

    public void logState() {
        // Event collection runs only when isUserZNRZ is set.
        if (XhAppConfiguration.FunctionParameter.isUserZNRZ) {
            TrackEventCollector collector = new TrackEventCollector();
            collector.collectCurrentTrackEvents();
        }
    }

    public String formatElapsed(long elapsed) {
        StringBuffer sb = new StringBuffer();
        // Integer division runs before floor: 3,725,000 ms gives 1 hour; 3,725,000 % 3,600,000 =
        // 125,000 gives 2 minutes; 125,000 % 60,000 = 5,000 gives 5 seconds. Hours past 99 print
        // all their digits.
        int nHour = (int) Math.floor(elapsed / 1000 / 3600);
        long nMinute = elapsed % (1000 * 3600) / (1000 * 60);
        long nSecond = elapsed % (1000 * 60) / 1000;
        if (nHour < 10) {
            sb.append("0");
        }
        sb.append(nHour);
        sb.append(":");
        if (nMinute < 10) {
            sb.append("0");
        }
        sb.append(nMinute);
        sb.append(":");
        if (nSecond < 10) {
            sb.append("0");
        }
        sb.append(nSecond);
        return sb.toString();
    }

    /* 准备上传 */
    private void prepareUpload(Track track, List<TrackPoint> cacheTrackPoints, String createTime) {
        // placeName is set to "" on the track here, and the same field is later written to the
        // store by the upload callbacks.
        placeName = "";
        track.setPlaceName(placeName);
        uploadTrack(track, cacheTrackPoints, createTime);
    }


    /* 是否无效轨迹 */
    private boolean isInvalidTrack(String createTime) {
        // If currentTrack is null the call throws inside the try, and the method returns false, so
        // the track is kept.
        try {
            String starttime = currentTrack.getStartTime();
            if (starttime != null && DateUtils.isValidTime(starttime)) {
                long startMillis = new SimpleDateFormat("yyyyMMddHHmmss").parse(starttime).getTime();
                // The test uses the time from the start until now, not the recorded duration. With
                // trackDemandTimeSecond = 60, any track started less than 61,000 ms ago is
                // deleted.
                if ((new Date().getTime() - startMillis) < (XhAppConfiguration.FunctionParameter.trackDemandTimeSecond * 1000 + 1000)) {
                    // Deletes the stored track and clears the current create time, so later steps
                    // find no active track.
                    AppStatus.getInstance().getTrackStore().deleteTrack(createTime);
                    AppStatus.getInstance().setTrackCreateTime("");
                    Logger.log(TimestampProvider.getInstance().getFormattedNow() + "deleteInvalidTrack  该轨迹时长以及距离过小，不做记录。  被删除轨迹信息：" + "time:" + currentTrack.getCreateTime() + ",距离：" + currentTrack.getDistance() + ",时长：" + currentTrack.getDuration());
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void logMessage(String message) {
        if (XhAppConfiguration.FunctionParameter.isUserZNRZ) {
            TrackEventCollector collector = new TrackEventCollector();
            collector.collectTrackEvents(message);
        }
    }

    /* 关闭轨迹 */
    public void closeTrack() {
        // Order: show the dialog, drop any pending tick, stop the timer, stop map and controller
        // tracking, and mark TRACKISOPEN false. The store is read only after the 1000 ms delay
        // below, and that delay runs only when infoText is non-null.
        this.showWaitDialog();
        this.handler.removeMessages(1);
        this.stopTimer();
        if (activity != null) {
            activity.getMapControl().setTrackStatus(false);
            MapzoneApplication.getInstance().getTrackController().stopTracking();
        }
        AppSettings.getInstance().putBoolean("TRACKISOPEN", false);
        if (infoText != null) {
            infoText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e("closeTrackService", "closeTrackService4");
                    // 获取当前的轨迹创建时间
                    String createTime = AppStatus.getInstance().getTrackCreateTime();
                    Logger.log("TrackStartAndEnd " + createTime);

                    final String userId = UserSession.getInstance().getUser().getUser_phone_num();
                    Logger.log("TrackStartAndEnd " + userId);
                    // userId和createTime查询
                    currentTrack = AppStatus.getInstance().getTrackStore().queryTrack(userId, createTime);
                    if (currentTrack != null) {
                        Logger.log("TrackStartAndEnd " + currentTrack.getCreateTime() + "   " + currentTrack.getStartTime());
                    }
                    if (currentTrack != null) {
                        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "closeTrack 正常結束轨迹1"
                                + " StartTime：" + currentTrack.getStartTime()
                                + "   EndTime：" + currentTrack.getEndTime()
                                + "   CreateTime" + currentTrack.getCreateTime());
                        if (!TextUtils.isEmpty(currentTrack.getCreateTime())) {
                            createTime = currentTrack.getCreateTime();
                        }

                        // Sync status 0 ends the close without an upload.
                        if (currentTrack.getSyncStatus() == 0) {
                            Logger.log("uploadTrack：巡护卡巡护未进行同步不进行轨迹上传");
                            dismissWaitDialog();
                            if (listener != null) {
                                listener.onFinished();
                            }
                            return;
                        }
                    }
                    Logger.log("TrackStartAndEnd 2");
                    // With no create time there is nothing to look up, so an error toast is shown
                    // and the close ends.
                    if (TextUtils.isEmpty(createTime)) {
                        dismissWaitDialog();
                        ToastUtil.showError(activity, "上传失败");
                        if (listener != null) {
                            listener.onFinished();
                        }
                        return;
                    }
                    if(isInvalidTrack(createTime)) {
                        dismissWaitDialog();
                        if (listener != null) {
                            listener.onFinished();
                        }
                        return;
                    }
                    final List<TrackPoint> points = AppStatus.getInstance().getTrackStore().getPoints(createTime);
                    // The status is set to -1 before any upload attempt; a successful upload later
                    // sets it to 1.
                    AppStatus.getInstance().getTrackStore().updateUploadStatus(createTime, -1);
                    // All three network checks must pass; otherwise the else branch below finishes
                    // offline.
                    if (NetworkUtils.getNetworkType() != NetworkUtils.NetworkType.NETWORK_NO && NetworkUtils.isNetworkAvailable() && NetworkMonitor.getInstance().isConnected()) {
                        if (currentTrack == null) {
                            dismissWaitDialog();
                            if (listener != null) {
                                listener.onFinished();
                            }
                            return;
                        }
                        // With no token it logs in first. The callback uploads whatever code the
                        // login reports, using a final copy of createTime for the inner class.
                        if (TextUtils.isEmpty(UserSession.getInstance().getToken())) {
                            LoginManager loginManager = new LoginManager();
                            final String trackCreateTime = createTime;
                            loginManager.setCallback(new LoginManager.LoginCallback() {
                                @Override
                                public void onResult(int code, String message) {
                                    Logger.log(TimestampProvider.getInstance().getFormattedNow() + "closeTrack 正常結束轨迹2" + " StartTime：" + currentTrack.getStartTime()
                                            + "   EndTime：" + currentTrack.getEndTime() + "   CreateTime" + currentTrack.getCreateTime());
                                    prepareUpload(currentTrack, points, trackCreateTime);
                                }
                            });
                            loginManager.login();
                        } else {
                            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "closeTrack 正常結束轨迹2" + " StartTime：" + currentTrack.getStartTime()
                                    + "   EndTime：" + currentTrack.getEndTime() + "   CreateTime" + currentTrack.getCreateTime());
                            prepareUpload(currentTrack, points, createTime);
                        }
                    } else {
                        // Offline: records the current track's events, clears the create time and
                        // finishes; the stored track keeps status -1.
                        logState();
                        AppStatus.getInstance().setTrackCreateTime("");
                        dismissWaitDialog();
                        if (listener != null) {
                            listener.onFinished();
                        }
                    }
                }
            }, 1000);
        }
    }

    public interface TrackCloseListener {
        void onFinished();
    }

    /**
     * Like closeTrack, but the track is chosen by trackId and the track mode is set to 2, which
     * also stops handler from refreshing. There is no sync-status check and no check for a missing
     * currentTrack, and the login callback checks for a token before uploading.
     */
    public void closeTrackById(final String trackId) {
        showWaitDialog();
        handler.removeMessages(1);
        stopTimer();
        if (activity != null) {
            activity.getMapControl().setTrackStatus(false);
            MapzoneApplication.getInstance().getTrackController().stopTracking();
        }
        AppSettings.getInstance().putBoolean("TRACKISOPEN", false);
        AppStatus.getInstance().setTrackMode(2);
        if (infoText != null) {
            infoText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // trackId serves as the create time unless the stored track has its own
                    // non-empty one.
                    String createTime = trackId;
                    final String userId = UserSession.getInstance().getUser().getUser_phone_num();
                    currentTrack = AppStatus.getInstance().getTrackStore().queryTrack(userId, trackId);
                    if (currentTrack != null) {
                        if (!TextUtils.isEmpty(currentTrack.getCreateTime())) {
                            createTime = currentTrack.getCreateTime();
                        }
                    }
                    // Empty id: the dialog is closed and the listener is not called.
                    if (TextUtils.isEmpty(createTime)) {
                        dismissWaitDialog();
                        return;
                    }
                    if(isInvalidTrack(createTime)) {
                        dismissWaitDialog();
                        if (listener != null) {
                            listener.onFinished();
                        }
                        return;
                    }
                    final List<TrackPoint> list = AppStatus.getInstance().getTrackStore().getPoints(createTime);
                    AppStatus.getInstance().getTrackStore().updateUploadStatus(createTime, -1);
                    if (NetworkUtils.getNetworkType() != NetworkUtils.NetworkType.NETWORK_NO && NetworkUtils.isNetworkAvailable() && NetworkMonitor.getInstance().isConnected()) {
                        if (TextUtils.isEmpty(UserSession.getInstance().getToken())) {
                            LoginManager loginManager = new LoginManager();
                            final String trackCreateTime = createTime;
                            loginManager.setCallback(new LoginManager.LoginCallback() {
                                @Override
                                public void onResult(int code, String message) {
                                    // Uploads only if the login produced a token; otherwise the
                                    // close ends without an upload.
                                    if (!TextUtils.isEmpty(UserSession.getInstance().getToken())) {
                                        prepareUpload(currentTrack, list, trackCreateTime);
                                    } else {
                                        dismissWaitDialog();
                                        if (listener != null) {
                                            listener.onFinished();
                                        }
                                    }
                                }
                            });
                            loginManager.login();
                        } else {
                            prepareUpload(currentTrack, list, createTime);
                        }
                    } else {
                        // Offline: records events for this create time and clears the current one;
                        // the listener is not called.
                        TrackRecorder.this.logMessage(createTime);
                        AppStatus.getInstance().setTrackCreateTime("");
                        dismissWaitDialog();
                    }
                }
            }, 1000);
        }
    }

    private void uploadTrack(final Track track, List<TrackPoint> trackPoints, final String createTime) {
        // All three callbacks close the dialog and call listener. onActionResponse does only that,
        // while onFailure and onSuccess also update the store, clear the create time in AppStatus
        // and in the TRACKCREATETIME setting, and reset the base recorder.
        AppExecutor.getInstance().getTrackApi().uploadTrack(track, trackPoints, new ResponseCallback() {
            @Override
            public void onActionResponse(String s) throws IOException {
                Logger.log("TrackStartAndEnd onActionResponse");
                dismissWaitDialog();
                if (listener != null) {
                    listener.onFinished();
                }
            }

            @Override
            public void onFailure(String s) {
                Logger.log("TrackStartAndEnd onFailure");
                if (activity != null) {
                    activity.setGuanHuQuErrorVisible(false);
                }
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "轨迹上传失败，服务器返回：" + s);
                // Leaves the status at -1 so the track still counts as not uploaded.
                AppStatus.getInstance().getTrackStore().updateUploadStatus(createTime, -1);
                TrackStore trackStore = AppStatus.getInstance().getTrackStore();
                if (trackStore != null) {
                    ContentValues values = new ContentValues();
                    values.put("placeName", placeName);
                    // Writes placeName to the track row matching this create time.
                    trackStore.update("track", values, " track_create_time = ?", new String[]{createTime});
                }
                logMessage(track.getCreateTime());
                AppStatus.getInstance().setTrackCreateTime("");
                AppSettings.getInstance().putString("TRACKCREATETIME", "");
                // Clears the base recorder's track state once the upload has ended, whether it
                // failed or succeeded.
                gis.app.base.core.common.data.track.TrackRecorder.getInstance().resetTrack();
                dismissWaitDialog();
                if (listener != null) {
                    listener.onFinished();
                }
            }

            @Override
            public void onSuccess(String s, String result) {
                Logger.log("TrackStartAndEnd onActionResponse");
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "上传轨迹结果：" + result);
                if (activity != null) {
                    ToastUtil.showSuccessToast(activity, "轨迹上传成功");
                    activity.setGuanHuQuErrorVisible(false);
                }
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "轨迹上传成功");
                TrackStore trackStore = AppStatus.getInstance().getTrackStore();
                if (trackStore != null) {
                    // Status 1 marks this track as uploaded.
                    trackStore.updateUploadStatus(createTime, 1);
                    ContentValues values = new ContentValues();
                    values.put("placeName", placeName);
                    trackStore.update("track", values, " track_create_time = ?", new String[]{createTime});
                }
                logMessage(track.getCreateTime());
                AppStatus.getInstance().setTrackCreateTime("");
                AppSettings.getInstance().putString("TRACKCREATETIME", "");
                gis.app.base.core.common.data.track.TrackRecorder.getInstance().resetTrack();
                dismissWaitDialog();
                if (listener != null) {
                    listener.onFinished();
                }
            }
        });
    }
}
