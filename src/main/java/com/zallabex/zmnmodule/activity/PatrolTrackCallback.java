/*
 * Turns the patrol card model's callback results into actions on the owning XHMainActivity. It
 * covers Bluetooth link changes, patrol state set and query results, the full-track sync, upload
 * of synced points, live location samples, and battery, storage and firmware reports. Most
 * handlers switch to the UI thread with activity.runOnUiThread before touching views. The handlers
 * share state with the activity and with several singletons: activity.continueTrack, the AppStatus
 * phone state and track state, the TrackRecorder singleton's track, and the track id stored by
 * BlueToothStateManage. A typical flow runs from gainPatrolState, which compares the card's track
 * id with the stored one and requests getTrackAllLocationInfo, to syncTrackAllLocationSucceed,
 * which either restarts recording and resumes the patrol (phone state 1) or closes the track out.
 */
package com.zallabex.zmnmodule.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;

import cn.dradavo.mapzone.service.TrackService;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.ToastUtil;
import com.calvira.dradavo.view.DialogUtils;
import com.zallabex.zmnmodule.core.status.AppStatus;
import com.zallabex.zmnmodule.patrolcards.BlueToothStateManage;
import com.zallabex.zmnmodule.patrolcards.PatrolCardsModel;
import com.zallabex.zmnmodule.patrolcards.PatrolCardsCallback;
import com.zallabex.zmnmodule.patrolcards.FileUtils;
import com.zallabex.zmnmodule.patrolcards.bean.LogBean;
import com.zallabex.zmnmodule.patrolcards.bean.PatrolCardsBean;
import com.zallabex.zmnmodule.patrolcards.bean.LocationBean;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.log.date.DateUtils;
import com.zallabex.zmnmodule.network.model.TableData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import gis.app.base.core.common.data.track.Track;
import gis.app.base.core.common.data.track.TrackRecorder;
import gis.app.base.core.common.data.track.TrackStore;

/**
 * Holds the activity passed to the constructor and reads and writes its fields and views directly,
 * so it must be built with the activity it reports to.
 */
class PatrolTrackCallback extends PatrolCardsCallback {
    @Override
    public void blueToothLinkResult(final boolean connected){
        // Logs with a timestamp on the calling thread; the rest of the work is posted to the UI
        // thread.
        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "\u84dd\u7259\u8fde\u63a5\u72b6\u6001\u53d8\u66f4\u56de\u8c03" + connected);
        activity.runOnUiThread(() -> {
            // While BlueToothStateManage reports a code connection await, the whole UI update is
            // skipped, for both connected and disconnected results.
            if (BlueToothStateManage.getBlueToothStateManage().isCodeConnectionAwait()) {
                return;
            }
            // On a disconnect, any loading dialog is dismissed and notice type 2 shows the card's
            // MAC info. A visible process layout means an operation was still running, so the user
            // is told and the hint is hidden.
            if (!connected) {
                activity.dismissLoadingDialog();
                activity.locationNotifier.showNotice(2, "\u6b63\u5728\u8fde\u63a5 " + BlueToothStateManage.getBlueToothStateManage().getBlueToothMacInfo(activity.context));
                if (activity.processLayout.isShown()) {
                    ToastUtil.show(activity.context, "\u7ed3\u675f\u5de1\u62a4\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u5de1\u62a4\u5361\u662f\u5426\u8fde\u63a5");
                    activity.hideProcessHint();
                }
            } else {
                // A connected result is acted on only if BlueToothStateManage also reports the
                // link as up; otherwise it is shown the same way as a disconnect, without the
                // process-layout handling.
                if (BlueToothStateManage.getBlueToothStateManage().isBlueToothLinkState()) {
                    activity.locationNotifier.showNotice(1, "\u84dd\u7259\u8fde\u63a5\u6210\u529f");
                    // Resets the notifier's counters to 0 and 0 with the flag false, the same
                    // arguments a live sample passes as total count, current index and true.
                    activity.locationNotifier.updateNotice(0, 0, false);
                    
                    // Starts the card's location listener before the firmware request below, so
                    // live samples can reach gainLocation.
                    PatrolCardsModel.getInstance().openLocationListener();
                    // The card's information (firmware version, battery) is read on every connect,
                    // so the firmware check of a patrol start has the card's version.
                    PatrolCardsModel.getInstance().getFirmwareVersion();
                    
                    // When a track is already running, auto sync is switched off on the model.
                    if (AppStatus.getInstance().isTrackRunning()) {
                        PatrolCardsModel.getInstance().setAutoSync(false);
                    }
                    
                } else {
                    activity.dismissLoadingDialog();
                    activity.locationNotifier.showNotice(2, "\u6b63\u5728\u8fde\u63a5 " + BlueToothStateManage.getBlueToothStateManage().getBlueToothMacInfo(activity.context));
                }                
            }
        });

    }


    /**
     * 设置定位频率成功回调函数
     *
     * @param success
     */
    @Override
    public void frequencySetResult(final boolean success){
        // The base class handles the result first; the toast is shown only when success is true,
        // and a failure shows nothing here.
        super.frequencySetResult(success);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (success) {

                    ToastUtil.show(activity, "\u8bbe\u5b9a\u5b9a\u4f4d\u9891\u7387\u6210\u529f");
                }
            }
        });


    }
    /**
     * 设置追踪状态回调
     *
     * @param state
     * @param trackID
     */
    @Override
    public void patrolStateSetResult(int state, final String trackID){
        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "\u8bbe\u7f6e\u5de1\u62a4\u72b6\u6001\u56de\u8c03\uff1a"+state+"\u5de1\u62a4id\uff1a"+trackID);
        // State 1 stores the card's trackID first, so later id comparisons in gainPatrolState and
        // syncTrackAllLocationSucceed use it, and only then starts the track service and resumes
        // the patrol.
        if(state == 1){
            activity.runOnUiThread(() -> {
                BlueToothStateManage.getBlueToothStateManage().setTrackId(activity.context,trackID);
                activity.startTrackService();
                //恢复开启巡护流程，保证状态一致
                PatrolCardsModel.getInstance().resumePatrol();
            });

        }else if(state == 0){
            // State 0 with phone state 1 starts a new device connection; in other phone states
            // this branch does nothing further.
            if(AppStatus.getInstance().getPhoneState() == 1) {
                activity.connectDevice();
            } else {
                AppStatus.getInstance().getPhoneState();
            }
        }else {
            // Any state other than 0 or 1 dismisses the loading dialog. It then shows a toast in
            // phone state 1 or closes the track service in phone state 2.
            activity.dismissLoadingDialog();

            if(AppStatus.getInstance().getPhoneState() == 1) {

                activity.runOnUiThread(() -> ToastUtil.show(activity.context, "\u5f00\u542f\u5de1\u62a4\u5361\u5de1\u62a4\u6d41\u7a0b\u5931\u8d25"));
            }else if (AppStatus.getInstance().getPhoneState() == 2){
                activity.runOnUiThread(() -> activity.closeTrackService());
            }
        }

    }

    /**
     * 获取巡护状态执行完成后的回调
     *
     * @param status
     * @param trackID
     */
    @Override
    public void gainPatrolState(boolean status, final String trackID){

        Logger.log(TimestampProvider.getInstance().getFormattedNow() +"\u83b7\u53d6\u5de1\u62a4\u72b6\u6001\u56de\u8c03\uff1a"+status+"\u5de1\u62a4id"+trackID);
        // A false status means the card reported no patrol. With continueTrack set, phone state 1
        // only shows a toast, while phone state 2 resets the flag, stops the track, clears
        // TrackRecorder.currentTrack, sets track state 3 and dismisses the dialog. Without
        // continueTrack, a new connection is started.
        if(!status){
            if(activity.continueTrack && AppStatus.getInstance().getPhoneState() == 1){
                activity.runOnUiThread(() -> ToastUtil.show(activity.context,"\u7ee7\u7eed\u5de1\u62a4\u5931\u8d25\uff0c\u672a\u627e\u5230\u5de1\u62a4\u5361\u4e2d\u5f85\u7ee7\u7eed\u7684\u8f68\u8ff9"));
                return;
            }

            if(activity.continueTrack && AppStatus.getInstance().getPhoneState() == 2) {

                activity.runOnUiThread(() -> {
                    activity.continueTrack = false;
                    ToastUtil.show(activity.context, "\u8f68\u8ff9\u540c\u6b65\u5931\u8d25\uff0c\u672a\u627e\u5230\u5de1\u62a4\u5361\u4e2d\u5f85\u540c\u6b65\u7684\u8f68\u8ff9");
                    activity.onTrackStopped();
                    TrackRecorder.getInstance();
                    TrackRecorder.currentTrack = null;
                    AppStatus.getInstance().updateTrackState(3, activity.trackListener);
                    Logger.log("\u672a\u80fd\u540c\u6b65\u7684\u8f68\u8ff9id:"+BlueToothStateManage.getBlueToothStateManage().getTrackId(activity.context));
                    activity.dialogInterface.dismiss();


                });
                return;
            }
            activity.connectDevice();
            return;
        }

        // With a track already running, the patrol is resumed only when the stored track id equals
        // the id the card reports; a mismatch only shows a toast.
        if(AppStatus.getInstance().isTrackRunning()) {
            if(BlueToothStateManage.getBlueToothStateManage().getTrackId(activity.context).equals(trackID)){
                PatrolCardsModel.getInstance().resumePatrol();
            } else {
                ToastUtil.show(activity.context,"\u5de1\u62a4\u8f68\u8ff9\u6062\u590d\u5931\u8d25\uff0c\u672a\u627e\u5230\u5de1\u62a4\u5361\u4e2d\u5f85\u6062\u590d\u7684\u8f68\u8ff9");
            }
        } else {
            activity.runOnUiThread(() -> {
                // In phone state 2 the stored id must equal the card's id before any points are
                // read. On a mismatch the local track is stopped and cleared exactly as in the
                // false-status path above.
                if(AppStatus.getInstance().getPhoneState() == 2) {
                    //同步轨迹流程，先比较id，相等后执行读取数据
                    String tid = BlueToothStateManage.getBlueToothStateManage().getTrackId(activity.context);
                    if(!tid.equals(trackID)) {
                        activity.continueTrack = false;
                        ToastUtil.show(activity.context, "\u8f68\u8ff9\u540c\u6b65\u5931\u8d25\uff0c\u672a\u627e\u5230\u5de1\u62a4\u5361\u4e2d\u5f85\u540c\u6b65\u7684\u8f68\u8ff9");
                        activity.onTrackStopped();
                        TrackRecorder.getInstance();
                        TrackRecorder.currentTrack = null;
                        AppStatus.getInstance().updateTrackState(3, activity.trackListener);
                        Logger.log("\u672a\u80fd\u540c\u6b65\u7684\u8f68\u8ff9id:"+tid+"\u5f53\u524d\u5de1\u62a4\u5361\u8f68\u8ff9id:"+trackID);
                        activity.dialogInterface.dismiss();
                        return;
                    }
                    activity.dialogInterface.dismiss();
                    activity.showProcessHint("\u6b63\u5728\u540c\u6b65\u8f68\u8ff9\uff0c\u8bf7\u4e0d\u8981\u5173\u95ed\u5de1\u62a4\u5361");
                    // A false return means the read could not be started, so the hint is hidden
                    // and a message is shown. On true the hint stays up until
                    // syncTrackAllLocationSucceed hides it.
                    if (!PatrolCardsModel.getInstance().getTrackAllLocationInfo(tid, activity.processBar)) {
                        activity.hideProcessHint();
                        DialogUtils.showMessage(activity, "\u540c\u6b65\u5931\u8d25\uff0c\u786e\u8ba4\u5de1\u62a4\u5361\u8fde\u63a5\u540e\u91cd\u8bd5");
                    }
                } else if(AppStatus.getInstance().getPhoneState() == 1 ) {
                    // In phone state 1 with continueTrack set, track status 1 runs the same id
                    // check and point read as above, while statuses 2 and 3 only clear the query
                    // state. Any other status does nothing, and without continueTrack the query
                    // state is cleared.
                    if(activity.continueTrack) {
                        int trackStatus = AppStatus.getInstance().getTrackStatus();
                        switch (trackStatus) {
                            case 1:
                                String tid = BlueToothStateManage.getBlueToothStateManage().getTrackId(activity.context);
                                if(!tid.equals(trackID)) {
                                    activity.runOnUiThread(() -> ToastUtil.show(activity.context, "\u7ee7\u7eed\u5de1\u62a4\u5931\u8d25\uff0c\u672a\u627e\u5230\u5de1\u62a4\u5361\u4e2d\u5f85\u7ee7\u7eed\u7684\u8f68\u8ff9"));
                                    return;
                                }
                                activity.dialogInterface.dismiss();
                                activity.showProcessHint("\u6b63\u5728\u540c\u6b65\u8f68\u8ff9\uff0c\u8bf7\u4e0d\u8981\u5173\u95ed\u5de1\u62a4\u5361");
                                if (!PatrolCardsModel.getInstance().getTrackAllLocationInfo(tid, activity.processBar)) {
                                    activity.hideProcessHint();
                                    DialogUtils.showMessage(activity, "\u540c\u6b65\u5931\u8d25\uff0c\u786e\u8ba4\u5de1\u62a4\u5361\u8fde\u63a5\u540e\u91cd\u8bd5");
                                }
                                break;
                            case 2:
                            case 3:
                                PatrolCardsModel.getInstance().setQueryState(false);
                                break;
                        }
                    } else {
                        PatrolCardsModel.getInstance().setQueryState(false);
                    }
                }
            });
        }

    }



    /**
     * 同步轨迹完成监听回调
     *
     * @param samples
     * @param succeed
     */
    @Override
    public void syncTrackAllLocationSucceed(List<LocationBean> samples, boolean succeed){
        // Receives the points read from the card. It rebuilds the local track, replays the points
        // into it, then either resumes the patrol (phone state 1) or finishes and saves the track.
        Logger.log(TimestampProvider.getInstance().getFormattedNow() +"\u540c\u6b65\u8f68\u8ff9\u5b8c\u6210\u76d1\u542c\u56de\u8c03\uff1a"+succeed);
        // On failure the hint is hidden and a two-button confirm dialog is shown;
        // RetrySyncClickListener gets this callback so it can start the sync again.
        if(!succeed) {
            activity.runOnUiThread(() -> {
                activity.hideProcessHint();
                DialogUtils.showConfirmDialog(activity.context,"\u63d0\u793a", "\u540c\u6b65\u5931\u8d25\uff0c\u53ef\u5c1d\u8bd5\u91cd\u65b0\u540c\u6b65", "\u5f3a\u5236\u7ed3\u675f", "\u91cd\u65b0\u540c\u6b65",new RetrySyncClickListener(this));
            });
            return;
        }

        // Phone state 1 continues the patrol. The last track's create time is written to settings,
        // the recorder and AppStatus so that all three agree before recording restarts.
        if(AppStatus.getInstance().getPhoneState()==1) {

            Logger.log("\u7ee7\u7eed\u5de1\u62a4\u6d41\u7a0b");
            Track trac= AppStatus.getInstance().getLastTrack();

            if (trac!=null){
                   Logger.log("\u7ee7\u7eed\u5de1\u62a4\u6d41\u7a0b\u521d\u59cb\u5316\u4e00\u4e9b\u72b6\u6001\u3001\u53c2\u6570TrackCreateTime:"+trac.getCreateTime());
                    String trackCreateTime = trac.getCreateTime();
                    AppSettings.getInstance().putBoolean("TRACKISOPEN", true);
                    AppSettings.getInstance().putString("TRACKCREATETIME", trackCreateTime);
                    TrackRecorder.getInstance().setCreateTime(trackCreateTime);
                    AppStatus.getInstance().setTrackCreateTime(trackCreateTime);

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    try {
                        // The recorder's track id is read as a fourteen-digit yyyyMMddHHmmss value
                        // and becomes the recorder's start time in milliseconds. A ParseException
                        // is only logged, and the start time is left unchanged.
                        Date startTimeLong = dateFormat.parse(TrackRecorder.getInstance().track.getTrackId());
                        TrackRecorder.getInstance().setStartTime(startTimeLong.getTime());
                    } catch (ParseException e) {
                        Logger.log("\u7ed3\u675f\u5e76\u540c\u6b65\u5de1\u62a4\u65f6\uff0cstartTimeLong\u8d4b\u503c\u89e3\u6790\u9519\u8bef");
                        e.printStackTrace();
                    }



            }
            // 设置状态
            AppStatus.getInstance().updateTrackState(1);



            // These UI steps are posted to the main thread. They refresh the status views, start
            // locating, add the track layer to the map, set the map's track status, refresh the
            // map, start the recorder's timer and draw the track line.
            activity.runOnUiThread(() -> {
                activity.updateTrackStatusViews();
                activity.gpsLocationView.startLocating();
                activity.mapControl.getGeoMap().getLayers().addLayer(activity.getMapControl().getGeoMap().getTrackLayer());
                activity.mapControl.setTrackStatus(true);
                activity.mapControl.refresh();
                activity.trackRecorder.startTimer();
                activity.initTrackLine();

            });
            // Pauses the calling thread for one second before the store is rewritten. When this
            // runs off the UI thread, the steps posted above are not waited for.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            TrackStore trackStore = AppStatus.getInstance().getTrackStore();
            Logger.log("\u5220\u9664\u70b9\u7684\u8f68\u8ff9id\u662f:"+TrackRecorder.getInstance().track.getTrackId() +"\u5269\u4f59\u6570\u91cf"+ trackStore.getCount() );

            // Deletes the stored track under the recorder's current id, then creates a track named
            // by the current time as yyyyMMddHHmmss with 0.0 and 0L. The recorder is prepared and
            // started so the replayed points below are recorded.
            trackStore.deleteTrack(TrackRecorder.getInstance().track.getTrackId());
            String startTime = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
            Logger.log("\u521d\u59cb\u5316\u8f68\u8ff9:"+trackStore.createTrack(startTime, 0.0, 0L));
            TrackRecorder.getInstance().prepare();
            TrackRecorder.getInstance().startRecording();
        }else {
            // Outside phone state 1, the create time and start time are restored only when the
            // user chose to continue a track. The restore works as in the branch above.
            if(activity.continueTrack) {

                Logger.log("\u7ed3\u675f\u7ee7\u7eed\u5de1\u62a4\u6d41\u7a0b");
                Track trac= AppStatus.getInstance().getLastTrack();

                if (trac!=null){
                    Logger.log("\u7ed3\u675f\u7ee7\u7eed\u5de1\u62a4\u6d41\u7a0b\u521d\u59cb\u5316\u4e00\u4e9b\u72b6\u6001\u3001\u53c2\u6570TrackCreateTime:"+trac.getCreateTime());
                    String trackCreateTime = trac.getCreateTime();
                    AppSettings.getInstance().putBoolean("TRACKISOPEN", true);
                    AppSettings.getInstance().putString("TRACKCREATETIME", trackCreateTime);
                    TrackRecorder.getInstance().setCreateTime(trackCreateTime);
                    AppStatus.getInstance().setTrackCreateTime(trackCreateTime);

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    try {
                        Date startTimeLong = dateFormat.parse(TrackRecorder.getInstance().track.getTrackId());
                        TrackRecorder.getInstance().setStartTime(startTimeLong.getTime());
                    } catch (ParseException e) {
                        Logger.log("\u7ed3\u675f\u5e76\u540c\u6b65\u5de1\u62a4\u65f6\uff0cstartTimeLong\u8d4b\u503c\u89e3\u6790\u9519\u8bef");
                        e.printStackTrace();
                    }



                }
            }
            // A null or empty track id ends the sync here: the hint is hidden and a toast is shown
            // before the store is touched or any point is replayed.
            if(TextUtils.isEmpty(TrackRecorder.getInstance().track.getTrackId())) {
                activity.runOnUiThread(() -> {
                    activity.hideProcessHint();
                    Logger.log("\u8f68\u8ff9\u540c\u6b65\u5931\u8d25\uff0c\u8f68\u8ff9\u521b\u5efa\u65f6\u95f4\u4e22\u5931");
                    ToastUtil.show(activity,"\u8f68\u8ff9\u540c\u6b65\u5931\u8d25\uff0c\u8f68\u8ff9\u521b\u5efa\u65f6\u95f4\u4e22\u5931");
                });
                return;
            }

            TrackStore trackStore = AppStatus.getInstance().getTrackStore();
            Logger.log("\u5220\u9664\u70b9\u7684\u8f68\u8ff9id\u662f:"+TrackRecorder.getInstance().track.getTrackId() +"\u5269\u4f59\u6570\u91cf"+ trackStore.getCount() );

            trackStore.deleteTrack(TrackRecorder.getInstance().track.getTrackId());
            String startTime = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
            Logger.log("\u521d\u59cb\u5316\u8f68\u8ff9:"+trackStore.createTrack(startTime, 0.0, 0L));
            TrackRecorder.getInstance().prepare();
            TrackRecorder.getInstance().startRecording();
        }
        //同步下来的数据可能会跨天，跨天的点不记录
        for(LocationBean sample : samples) {
            // Each synced sample becomes an android Location with provider "PatrolCards" and a
            // fixed accuracy of 100. Its speed is truncated to a whole number, so 3.7 becomes 3.0.
            Location loc = new Location("PatrolCards");
            loc.setLatitude(sample.getLatitude());
            loc.setLongitude(sample.getLongitude());
            loc.setTime(sample.getTime());
            loc.setSpeed((int) sample.getSpeed());
            loc.setAltitude(sample.getAltitude());
            loc.setBearing(sample.getBearing());
            loc.setAccuracy(100);

            if(TrackRecorder.getInstance().track!=null&&TrackRecorder.getInstance().track.getTrackId()!=null) {
                // Compares the first eight characters of the track id, its yyyyMMdd part, with the
                // sample's own day. A sample from the day after the track started is logged and
                // skipped, while samples from the start day are kept.
                if (!TrackRecorder.getInstance().track.getTrackId().substring(0, 8).equals(new SimpleDateFormat("yyyyMMdd").format(sample.getTime()))) {
                    Logger.log("\u5224\u65ad\u4f4d\u7f6e\u65f6\u95f4\u4fe1\u606f\u8de8\u5929\u4e86\uff0c\u7ec8\u6b62\u5411\u6570\u636e\u5e93\u4e2d\u6dfb\u52a0\u70b9");
                    continue;
                }
            }
            // In phone state 1 the points go to TrackService.recordTrackPoint; otherwise they go
            // to activity.recordTrackLocation with false.
            if(AppStatus.getInstance().getPhoneState() == 1) {
                TrackService.getInstance().recordTrackPoint(loc);
            } else {

                activity.recordTrackLocation(loc,false);
            }

        }
        // The final steps run on the UI thread once every sample has been handled, and the process
        // hint is hidden in both branches.
        activity.runOnUiThread(() -> {
            activity.hideProcessHint();
            if(AppStatus.getInstance().getPhoneState()==1) {

                activity.getMapControl().getGeoMap().getTrackLayer().refresh();
                // Refreshes the track layer, then resumes the card's patrol one second later
                // through a Handler created here.
                new Handler().postDelayed(() -> {
                    PatrolCardsModel.getInstance().resumePatrol();
                }, 1000);
            } else {
                // The other branch finishes the patrol. It clears the query state and the continue
                // flag, stops tracking and the GPS view, writes the end time, sets track state 3
                // and closes the service.
                PatrolCardsModel.getInstance().setQueryState(false);
                if(activity.continueTrack) {
                    activity.continueTrack = false;

                    TrackRecorder.getInstance();
                    TrackRecorder.currentTrack = null;
                }
                activity.locationNotifier.setTracking(false);
                // 更改状态
                AppStatus.getInstance().setTracking(false, activity.trackListener);
                // 停止刷新视图
                activity.gpsLocationView.stop();

                //巡护完成，把结束时间记录
                String trackCreateTime = AppStatus.getInstance().getTrackCreateTime();
                TrackStore trackStore = AppStatus.getInstance().getTrackStore();
                if (trackStore != null) {

                    ContentValues values = new ContentValues();
                    // For a track that crossed midnight, endTime is clamped to 235959 of the
                    // create day and xh_time_sum holds the seconds from the create time to that
                    // point. A create time ending in 230000 gives 3599 seconds.
                    if (TrackRecorder.getInstance().crossDay) {

                        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMddHHmmss");

                        Date startTimeLong = null;
                        Date endTimeLong = null;
                        try {
                            startTimeLong = dateFormat2.parse(trackCreateTime.substring(0, 8) + "235959");
                            endTimeLong = dateFormat2.parse(trackCreateTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        values.put("xh_time_sum", (startTimeLong.getTime() - endTimeLong.getTime()) / 1000);


                        values.put("endTime", trackCreateTime.substring(0, 8) + "235959");

                    }else{

                        // Otherwise endTime is the current time in the same yyyyMMddHHmmss layout
                        // as the create time.
                        values.put("endTime", DateUtils.formatTime(System.currentTimeMillis(),"yyyyMMddHHmmss"));

                    }
                    // The row is matched by track_create_time, so the update depends on the create
                    // time restored earlier in this method.
                    trackStore.update("track",
                            values, " track_create_time = ?", new String[]{trackCreateTime});
                }

                //巡护完成，更改状态
                AppStatus.getInstance().updateTrackState(3, activity.trackListener);
                activity.closeTrackService();
                // The recorder's track is saved if it has an id. Otherwise the last track from
                // AppStatus is saved through the store by its create time.
                if(!TextUtils.isEmpty(TrackRecorder.getInstance().track.getTrackId())) {
                    TrackRecorder.getInstance().track.save();
                } else {
                    Track track = AppStatus.getInstance().getLastTrack();
                    AppStatus.getInstance().getTrackStore().saveTrack(track.getCreateTime());
                }
                PatrolCardsModel.getInstance().setQueryState(false);
            }
        });

    }

    /**
     * 获取电量执行完成监听回调
     *
     * @param battery
     */
    @Override
    public void gainElectricQuantity(final int battery){
        // The toast is posted to the UI thread, while the notifier's level is set on the calling
        // thread.
        Logger.log(TimestampProvider.getInstance().getFormattedNow() +"\u83b7\u53d6\u5de1\u62a4\u5361\u7535\u91cf\u56de\u8c03\uff1a"+battery);

        activity.runOnUiThread(() -> ToastUtil.show(activity.context, "\u83b7\u53d6\u7535\u91cf" + battery));
        activity.locationNotifier.setLevel(battery);
    }

    /**
     * 轨迹上传完成监听回调
     *
     * @param succeed
     * @param samples
     */
    @Override
    public void syncAllLocationSucceed(List<LocationBean> samples, boolean succeed){
        // A successful result with samples builds an upload on a background thread. A failure, or
        // null samples, shows a dialog that includes the sample count when samples is not null.
        activity.runOnUiThread(()->{
            activity.hideProcessHint();
            if(succeed&&samples!=null) {
                activity.showLoadingDialog();
                //开始上传
                new Thread(() -> {
                    // Both the record id and the user id are taken from the logged-in user's id,
                    // and the card id is the Bluetooth MAC info.
                    String id = LoginSet.userLogin.getLoginInfo().getUserID();
                    String userId = LoginSet.userLogin.getLoginInfo().getUserID();
                    String cardId = BlueToothStateManage.getBlueToothStateManage().getBlueToothMacInfo(activity.context);
                    String gatherDate = DateUtils.formatNow("yyyy-MM-dd HH:mm:ss");
                    TableData tableData = new TableData(id, userId, cardId, gatherDate);
                    List<List<String>> table = new ArrayList<>();
                    for(LocationBean sample : samples) {
                        List<String> gpsLine = new ArrayList<>();
                        // Each row holds latitude and longitude to seven decimals, for example
                        // 30.1234567, followed by the sample time as a plain number.
                        gpsLine.add(String.format("%.7f", sample.getLatitude()));
                        gpsLine.add(String.format("%.7f", sample.getLongitude()));
                        gpsLine.add(String.valueOf(sample.getTime()));
                        table.add(gpsLine);
                    }
                    Gson gson = new GsonBuilder().create();
                    tableData.setTable(table);
                    // The JSON of the whole TableData is handed to FileUtils.write;
                    // TrackUploadCallback receives this callback and the same samples.
                    String strTrack = gson.toJson(tableData, TableData.class);
                    FileUtils.write(strTrack, new TrackUploadCallback(this, samples));
                }).start();
            } else {
                String message = "\u540c\u6b65\u5931\u8d25";
                if(samples != null) {
                    message = "\u540c\u6b65\u5931\u8d25,\u540c\u6b65\u6210\u529f\u7684\u603b\u8ba1" + samples.size() + "\u6761";
                }
                Logger.log(message);
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("\u540c\u6b65\u5931\u8d25");
                builder.setMessage(message);
                builder.setPositiveButton("\u786e\u8ba4", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                });
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();

                // The width is applied after show(), so it overrides the default dialog width. On
                // a 1080-pixel-wide screen it becomes 972.
                WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
                layoutParams.width = activity.getScreenWidth(activity.context) * 9 / 10;
                layoutParams.gravity = Gravity.CENTER;
                alertDialog.getWindow().setAttributes(layoutParams);
            }
        });
    }

    /**
     *  检测信号监听回调
     *
     * @param status
     */
    @Override
    public void gainLocationState(int status){
        // Only the lowest bit of status is tested, through the last character of its binary
        // string. A status of 5 gives "101" and starts card recording, while 4 gives "100" and
        // shows the confirm dialog.
        final String signal = Integer.toBinaryString(status);
        activity.runOnUiThread(()->{
            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "\u83b7\u53d6\u4e00\u6b21\u4f4d\u7f6e\u56de\u8c03\u7528\u4e8e\u68c0\u6d4b\u4fe1\u53f7" + signal);

            if(!signal.substring(signal.length() - 1).equals("1")) {
                // The dialog's buttons are handled by ConfirmExitClickListener, which is given
                // this callback.
                DialogUtils.showConfirmDialog(activity.context, "\u63d0\u793a", "\u6b63\u5728\u641c\u7d22\u536b\u661f\u4fe1\u53f7\uff0c\u5f00\u542f\u5de1\u62a4\u4f1a\u6301\u7eed\u8fdb\u884c\u641c\u7d22\uff0c\u641c\u7d22\u6210\u529f\u540e\u5f00\u59cb\u8bb0\u5f55\u8f68\u8ff9!", "\u7a0d\u540e\u5f00\u542f", "\u5f00\u542f\u5de1\u62a4", new ConfirmExitClickListener(this));

            } else {
                activity.startCardRecord();
            }
        });

    }

    @Override
    public void deleteRecordResult(boolean result){
        // Writes the result to the info text on the calling thread; no runOnUiThread is used here.
        if(result) {
            activity.patrolCardsInfoText.setText("\u5220\u9664\u6240\u6709\u5de1\u62a4\u8bb0\u5f55\u6210\u529f");


        } else {
            activity.patrolCardsInfoText.setText("\u5220\u9664\u6240\u6709\u5de1\u62a4\u8bb0\u5f55\u5931\u8d25");
        }
    }

    @Override
    public void gainLocationFrequency(int code){
        // The frequency code is shown as a number of seconds in the info text.
        activity.runOnUiThread(() -> activity.patrolCardsInfoText.setText("\u5b9a\u4f4d\u9891\u7387" + code + "\u79d2"));
    }

    /**
     * This callback has no action here.
     */
    @Override
    public void gainPatrolStateShow(boolean isOpenDoor, String trackId){

    }

    @Override
    public void syncAllLog(List<LogBean> logs){
        // A null list is ignored and the loading dialog stays up; otherwise each message is logged
        // before the dialog is dismissed.
        if(logs==null){
            return;
        }
        for(LogBean log : logs) {
            Logger.log("\u5de1\u62a4\u5361\u65e5\u5fd7\uff1a" + log.getMessage());
        }
        activity.runOnUiThread(() -> activity.dismissLoadingDialog());
    }

    @Override
    public void gainResidualSpace(int curSize,int totalSize){

        //计算百分比是 （bytes/3072）*100
        int percent = (int) ((float) curSize / 3072 * 100);

        // The percentage uses only curSize. With the integer cast, 1536 gives 50 and 3071 gives
        // 99.
        activity.locationNotifier.setProgress(percent);
    }

    @Override
    public void gainLocation(LocationBean sample){

        // The notifier is updated for every sample, but only phone states other than 2 go on to
        // draw and record the point.
        activity.runOnUiThread(()-> {
            activity.locationNotifier.setLevel(sample.getSignal());
            activity.locationNotifier.updateNotice(sample.getTotalCount(), sample.getCurrentIndex(), true);
            activity.locationNotifier.showSample(sample);

            if(AppStatus.getInstance().getPhoneState() == 2) {

                return;
            }

            Location loc = new Location("PatrolCards");

            // A sample whose day differs from the track id's yyyyMMdd prefix shows the cross-day
            // dialog and is dropped, unlike the sync path, which only skips it.
            if(TrackRecorder.getInstance().track!=null&&TrackRecorder.getInstance().track.getTrackId()!=null) {
                if (!TrackRecorder.getInstance().track.getTrackId().substring(0, 8).equals(new SimpleDateFormat("yyyyMMdd").format(sample.getTime()))) {
                    activity.showCrossDayDialog(false);
                    return;
                }
            }

            loc.setLatitude(sample.getLatitude());
            loc.setLongitude(sample.getLongitude());
            loc.setTime(sample.getTime());
            loc.setSpeed(sample.getSpeed());
            loc.setAltitude(sample.getAltitude());
            loc.setBearing(sample.getBearing());
            loc.setAccuracy(100);

            // A point with a longitude of exactly 0 is neither drawn nor added to the GPS view,
            // but it is still passed to TrackService.onLocationChanged.
            if(loc.getLongitude()!=0) {
                try {

                    // A drawing error is only logged, so the point still reaches the track service
                    // below.
                    activity.getMapControl().getGeoMap().getTrackLayer().addPoint(loc);



                }catch (Exception e){
                    Logger.log("\u7ed8\u5236\u8f68\u8ff9\u5931\u8d25");
                }

            }
            TrackService.getInstance().onLocationChanged(loc);
            if(loc.getLongitude()!=0) {
                activity.gpsLocationView.addLocation(loc);
            }
        });
    }

    @Override
    public void gainFirmwareVersion(PatrolCardsBean firm){
        // Logs the firmware version and battery on the calling thread, then updates the notifier
        // on the UI thread.
        Logger.log("gainFirmwareVersion,\u83b7\u53d6\u5de1\u62a4\u5361\u4fe1\u606f VER=" + firm.getVER() + "\uff0c\u7535\u91cf=" + firm.getVBAT() );


        activity.runOnUiThread(()->{
            // DATA_FLASH and VBAT must be numeric strings, because Integer.valueOf throws on
            // anything else. A DATA_FLASH of "768" gives 25 percent.
            int percent = (int) (((float) Integer.valueOf(firm.getDATA_FLASH())/3072) * 100);
            activity.locationNotifier.setProgress(percent);
            activity.locationNotifier.setLevel(Integer.valueOf(firm.getVBAT()));
        });

    }

    @Override
    public void fotaProgress(String message){
        // Shows each firmware update progress message in the Bluetooth connect text.
        activity.runOnUiThread(()-> activity.bluetoothConnectText.setText(message));
    }

    PatrolTrackCallback(XHMainActivity activity){
        this.activity = activity;
    }
    final XHMainActivity activity;
}
