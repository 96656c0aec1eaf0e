/*
 * Polls the server on a throttle. getAsyncMessage asks isCall whether the user is logged in and
 * enough time has passed, uploads the real-time location, then calls requestMessage.
 * requestMessage sends a heartbeat that carries today's tracked time and distance. The reply is
 * parsed into a LoopEntity: status or code "9" starts an online re-login, and status "0" stores
 * each received message as a notice before notifying the registered NoticeInsertInterface. The
 * static lastTime and the static listener are shared across calls, and the listener is called
 * without a null check, so it should be registered before replies with messages arrive.
 */
package com.zallabex.zmnmodule.service;

import android.os.SystemClock;
import android.util.Log;

import com.google.gson.Gson;
import com.calvira.dradavo.util.Logger;
import com.zallabex.zmnmodule.bean.LoopEntity;
import com.zallabex.zmnmodule.bean.XhNotice;
import com.zallabex.zmnmodule.helper.user_status.BackOnLineLogin;
import com.zallabex.zmnmodule.helper.user_status.LoginStatus;
import com.zallabex.zmnmodule.utils.TagUtils;
import com.zallabex.zmnmodule.utils.XhAppConfiguration;
import com.zallabex.zmnmodule.utils.db.DBManager;
import com.zallabex.zmnmodule.utils.net.AutoUploadUtils;
import com.zallabex.zmnmodule.utils.net.MyLocationUploadTask;
import com.zallabex.zmnmodule.utils.net.MzNetExpandListener;
import com.zallabex.zmnmodule.utils.net.NetManager;
import com.zallabex.zmnmodule.utils.string.StringUtils;

import java.io.IOException;
import java.util.List;

import gis.app.base.core.common.data.track.TrackStore;
import gis.app.base.core.common.data.track.TrackRecorder;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class XhLoopMessage {
    public final static MediaType FORM_CONTENT_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    private static RequestBody requestBody;
    private static Request request;
    /**
     * Holds the SystemClock.elapsedRealtime() value, in milliseconds, of the last call isCall
     * allowed. 0 means no call yet, so the first call always passes the interval check.
     */
    static long lastTime = 0;

    /**
     * When isCall refuses, both the location upload and the heartbeat are skipped for this round.
     */
    public static void getAsyncMessage() {
        if (!isCall()) {
            return;
        }
        //上传实时定位
        MyLocationUploadTask.getInstance().uploadRealTimeLocation();
        requestMessage();
    }


    public static void requestMessage() {
        // Both values stay "0" when no track store exists, so the heartbeat is still sent.
        String meter = "0";
        String time = "0";
        final TrackStore trackDataBase = TrackRecorder.getInstance().trackStore;
        if (trackDataBase != null) {

            //计算时间和距离
            int[] ints = AutoUploadUtils.getCurrentDayTimeOrDistanceSum();
            // ints[0] is used as the time and ints[1] as the distance; heartBeat takes them in the
            // order meter, time.
            time = "" + ints[0];
            meter = "" + ints[1];
        }
        NetManager.getInstance().getTrackForRequest().heartBeat(meter, time, new MzNetExpandListener() {

            @Override
            public void onFailure(String errMsg) {
                Logger.log(TagUtils.getInstance().getTAG() + "获取通知公告信息失败," +errMsg);
            }

            @Override
            public void onActionResponse(String code, String msg) {
                Logger.log("XhloopMessage requestMessage code->" +code+"   msg->"+msg);
                // The whole msg string is parsed as JSON. A null result stops processing before
                // any status check.
                LoopEntity loopEntity = new Gson().fromJson(msg, LoopEntity.class);

                if (loopEntity == null) {
                    Logger.log("XhloopMessage requestMessage loopEntity == null");
                    return;
                }

                // A status of "9", or a code of "9" in any letter case, triggers re-login and
                // returns, so no messages in that reply are stored.
                if ((loopEntity.getStatus() != null && loopEntity.getStatus().equals("9"))||code.equalsIgnoreCase("9")) {
                    Logger.log("XhloopMessage requestMessage loopEntity.getStatus()->"+loopEntity.getStatus());
                    new BackOnLineLogin().onLineLogin();
                    return;
                }

                Logger.log("XhloopMessage requestMessage loopEntity.getStatus()2->"+loopEntity.getStatus());

                // Any status other than "0" and "9" only reaches the log line at the end.
                if (loopEntity.getStatus() != null && loopEntity.getStatus().equals("0")) {
                    LoopEntity.Data data = loopEntity.getData();
                    if (data != null) {
                        List<LoopEntity.Massage> massages = data.getMassage();

                        if (massages != null) {
                            for (LoopEntity.Massage massage : massages) {
                                // The try sits inside the loop, so one bad message does not stop
                                // the rest. For example, a non-numeric urgency makes parseInt
                                // throw, and only that message is skipped.
                                try {
                                    XhNotice notice = new XhNotice();
                                    notice.setMsg_content(massage.getContent());
                                    notice.setMsg_time(massage.getTime());
                                    notice.setSender(massage.getSender());
                                    notice.setMsg_priority(Integer.parseInt(massage.getUrgency()));
                                    // Every notice is stored with uid -1.
                                    DBManager.getInstance().getNotificationDatabaseOperations().insertOrUpdateByUid(-1, notice);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Logger.log("XhloopMessage requestMessage  Exception->"+e.getMessage());
                                }
                            }
                            // Called once after the loop whenever the list is non-null, even if it
                            // was empty or every insert failed.
                            noticeInsertInterface.hasNewVotice();
                        }else {
                            Logger.log("XhloopMessage requestMessage massages = null");
                        }
                    }else {
                        Logger.log("XhloopMessage requestMessage data = null");
                    }
                }
                Log.d(StringUtils.TAG, "XhLoopMessage==>请求成功=== requestMessage==>" + code);
            }

            @Override
            public void onActionResponse(String s) throws IOException {

            }
        });
    }

    /**
     * Returns false when the login status is 1. Otherwise it enforces the minimum gap, using whole
     * seconds from integer division. With an interval of 60, a call 59.9 s after the last one
     * gives distance 59 and is refused, while one at 60 s passes.
     */
    private static boolean isCall() {

        //判断是否登陆，如果没有登陆就退出
        if (LoginStatus.getInstance().getCurrentLoginStatus() == 1) {
            return false;
        }

        //相邻的两次请求至少隔设定时间
        if (lastTime != 0) {
            long distance = (SystemClock.elapsedRealtime() - lastTime) / 1000;
            if (distance < XhAppConfiguration.FunctionParameter.messageSchedulerDownloadIntervalSecond) {
                return false;
            }
        }
        // lastTime moves only when a call is allowed, so refused calls do not push back the next
        // allowed time.
        lastTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Process-wide listener. Each call to setNoticeInsertInterface replaces the previous one.
     */
    public static NoticeInsertInterface noticeInsertInterface;

    public static void setNoticeInsertInterface(NoticeInsertInterface mNoticeInsertInterface) {
        noticeInsertInterface = mNoticeInsertInterface;
    }

    public interface NoticeInsertInterface {
        void hasNewVotice();
    }
}
