package com.zallabex.zmnmodule.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zallabex.zmnmodule.helper.module_helper.XHMainTrackHelper;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.utils.CheckTrackUtils;
import com.zallabex.zmnmodule.utils.XhAppConfiguration;
import com.zallabex.zmnmodule.utils.net.AutoUploadUtils;

/**
 * 轨迹维护任务：主界面进入后台时启动，退出主界面时停止。启动时校验一次本地轨迹，
 * 之后每隔 JOBSERVICE_TRAVERSE_TIME 毫秒自动上传未上传的轨迹和业务数据，并发送心跳（位置、当天的距离和时长）。
 */
public class MyJobService extends Service {

    private Handler handler;

    private final Runnable traverseTask = new Runnable() {
        @Override
        public void run() {
            AutoUploadUtils.autoUploadTrack();
            AutoUploadUtils.autoUploadEvent();
            sendHeartBeat();
            handler.postDelayed(this, XhAppConfiguration.FunctionParameter.JOBSERVICE_TRAVERSE_TIME);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        CheckTrackUtils checkTrackUtils = new CheckTrackUtils(this);
        checkTrackUtils.setMainTrackHelper(new XHMainTrackHelper());
        checkTrackUtils.check();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(traverseTask);
        handler.post(traverseTask);
        return START_STICKY;
    }

    private void sendHeartBeat() {
        // 下标 0 为时长，1 为距离
        int[] sums = AutoUploadUtils.getCurrentDayTimeOrDistanceSum();
        // 应答中的通知公告与轮询通知公告（NoticeLoopManager）相同，由同一段代码保存
        AppExecutor.getInstance().getTrackApi().sendHeartBeat(sums[1] + "", sums[0] + "", NoticeLoopManager.messageCallback);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(traverseTask);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
