/*
 * Polls the server for notice messages and stores them locally. poll() first passes the throttle
 * in canRequest, which reads and updates the shared static lastRequestTime. It then calls
 * requestMessages, which sends the current tile coordinates with messageCallback as the reply
 * handler. The callback parses the reply with Gson and starts a new login on status or code "9".
 * On status "0" it saves each message as an XhNotice through the notice DAO, then tells the single
 * static listener that messages changed.
 */
package com.zallabex.zmnmodule.service;

import android.os.SystemClock;
import android.util.Log;

import com.google.gson.Gson;
import com.calvira.dradavo.util.Logger;
import com.zallabex.zmnmodule.bean.LoopEntity;
import com.zallabex.zmnmodule.bean.XhNotice;
import com.zallabex.zmnmodule.utils.XhAppConfiguration;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.helper.network.RequestHelper;
import com.zallabex.zmnmodule.network3.ResponseCallback;
import com.zallabex.zmnmodule.network3.TileCoordinates;
import com.zallabex.zmnmodule.util.PhoneUtils;
import com.zallabex.zmnmodule.login.LoginManager;
import com.zallabex.zmnmodule.login.LoginState;

import java.io.IOException;
import java.util.List;

import gis.app.base.core.common.data.track.TrackRecorder;
import gis.app.base.core.common.data.track.Track;

import okhttp3.MediaType;

public class NoticeLoopManager {


    /**
     * Only one listener is held, and setListener replaces any earlier one. It is notified only
     * after a status "0" reply whose data and message list are both non-null.
     */
    public static LoopMessageListener listener;
    public interface LoopMessageListener {
        void onMessagesUpdated();
    }

    // 添加获取消息更新监听器的方法
    public static void setListener(LoopMessageListener listener) {
        NoticeLoopManager.listener = listener;
    }


    //用于请求通知公告信息的的时间戳
    static long lastRequestTime = 0;
    final static MediaType MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    /**
     * 轮询请求通知公告信息，两次请求之间至少间隔配置的刷新时间
     */
    public static void poll() {


        // Returns before any network work when the throttle rejects the call; when the throttle
        // accepts, it has already recorded the time.
        if (!canRequest()){
            return;
        }

        RequestHelper.getInstance().getDeviceId();

        requestMessages();
    }


    /**
     * Throttle for poll(): it rejects while LoginState reports state 1, allows the first call
     * (lastRequestTime 0), and then allows one call per configured interval. The time is stamped
     * when a call is accepted, before the request is sent, so a failed request still starts a new
     * wait.
     */
    private static boolean canRequest(){

        if (LoginState.getInstance().getState() == 1) {
            return false;
        }


        // Elapsed time is counted in whole seconds by integer division. With the last accepted
        // call 29,900 ms ago the difference is 29, so an interval of 30 still rejects.
        // elapsedRealtime is used, so changes to the wall clock do not shorten or lengthen the
        // wait.
        if (0 != lastRequestTime) {
            //两次的请求的时间差
            long cha = (SystemClock.elapsedRealtime() - lastRequestTime) / 1000;

            //未超过制定的刷新时间间隔
            if (cha < XhAppConfiguration.FunctionParameter.messageSchedulerDownloadIntervalSecond) {
                return false;
            }
        }
        lastRequestTime = SystemClock.elapsedRealtime();

        return true;
    }

    /**
     * Sends one poll without the throttle; poll() is the throttled entry. Tile coordinates are
     * sent only while TrackRecorder has a current track; otherwise both stay "0".
     */
    public static void requestMessages(){
        // 轮询消息
        String x = "0";
        String y = "0";

        // 检查是否处于轨迹记录状态
        Track currentTrack = TrackRecorder.getInstance().currentTrack;
        boolean isRecording = currentTrack != null;
        if(isRecording){
            // 获取当前瓦片坐标
            int[] coords = TileCoordinates.getCurrent();
            x = coords[0] + "";
            y = coords[1] + "";

        }

        // Arguments are passed in the order y, x, and the reply is handled by the shared
        // messageCallback.
        AppExecutor.getInstance().getApi().requestLoopMessage(y,x, messageCallback);
    }

    /** Reply of the notice poll and of the heartbeat (MyJobService): the same notice list. */
    public static final ResponseCallback messageCallback = new ResponseCallback(){
            @Override
            public void onSuccess(String entityCode, String entityMsg) {
                Logger.log("XhloopMessage requestMessage code->"+entityCode+"   msg->"+entityMsg);
                Gson gson = new Gson();
                // Gson returns null for an empty reply body, which the next check turns into an
                // early return; malformed JSON throws out of onSuccess instead.
                LoopEntity loopEntity = gson.fromJson(entityMsg, LoopEntity.class);
                if(loopEntity == null){
                    Logger.log("XhloopMessage requestMessage loopEntity == null");
                    return;
                }
                // Status "9" in the body, or code "9" compared without case, starts a fresh login
                // and stores nothing. Any status other than "9" or "0" only logs.
                if ((loopEntity.getStatus() != null && loopEntity.getStatus().equals("9"))
                        || entityCode.equalsIgnoreCase("9")) {
                    Logger.log("XhloopMessage requestMessage loopEntity.getStatus()->"+loopEntity.getStatus());
                    new LoginManager().login();
                    return;
                } else {
                    Logger.log("XhloopMessage requestMessage loopEntity.getStatus()2->"+loopEntity.getStatus());
                    if (loopEntity.getStatus() != null && loopEntity.getStatus().equals("0")){
                        LoopEntity.Data entityData = loopEntity.getData();
                        if(entityData == null){
                            Logger.log("XhloopMessage requestMessage data = null");
                        } else {
                            List<LoopEntity.Massage> entityMassages = entityData.getMassage();
                            if(entityMassages == null){
                                Logger.log("XhloopMessage requestMessage massages = null");
                            } else {
                                // Each message is saved inside its own try, so one bad entry is
                                // logged and skipped while the rest are still saved. For example,
                                // an urgency that is not an integer makes parseInt throw.
                                for (LoopEntity.Massage massage : entityMassages){
                                    try {
                                        XhNotice xhNotice = new XhNotice();
                                        xhNotice.setMsg_content(massage.getContent());
                                        xhNotice.setMsg_time(massage.getTime());
                                        xhNotice.setSender(massage.getSender());
                                        xhNotice.setMsg_priority(Integer.parseInt(massage.getUrgency()));
                                        BusinessDatabase.getInstance().getNoticeDao().saveNotice(-1,xhNotice);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Logger.log("XhloopMessage requestMessage  Exception->"+e.getMessage());
                                    }
                                }
                                // Called once per reply after the loop, even if every entry failed
                                // to save.
                                if (listener != null) {
                                    listener.onMessagesUpdated();
                                }
                            }
                        }
                    }
                }

                Log.d(PhoneUtils.defaultValue, "XhLoopMessage==>请求成功=== requestMessage==>" + entityCode);
            }

            @Override
            public void onFailure(String msg) {
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "获取通知公告信息失败," + msg);
            }

            @Override
            public void onActionResponse(String uploadRecords) throws IOException {

            }
        };


}
