/*
 * Pushes locally stored events and tracks to the server, and sums today's track time and distance.
 * Event upload runs as autoUploadEvent, then a single background thread, then uploadEvents.
 * uploadEvents reads unsent rows inside a configurable day window and hands each one to
 * UploadEventUtils once a session token exists. Track upload runs on the caller's thread:
 * autoUploadTrack selects the user's uncommitted recent tracks, skips the one still being recorded
 * and removes recently started ones through deleteInvalidTrack. It then sends the rest through
 * uploadTrack, whose callbacks write the result back to the track store. The static localMsg is
 * shared between starting an upload and its callbacks.
 */
package com.zallabex.zmnmodule.utils.net;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.calvira.dradavo.util.Logger;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.core.status.AppStatus;
import com.zallabex.zmnmodule.login.LoginManager;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.listener.TrackUploadListener;
import com.zallabex.zmnmodule.util.PhoneUtils;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.utils.XhAppConfiguration;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.log.date.DateUtils;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.network3.ResponseCallback;
import com.zallabex.zmnmodule.utils.weight.UploadEventUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import gis.app.base.core.common.data.track.Track;
import gis.app.base.core.common.data.track.TrackStore;
import gis.app.base.core.common.data.track.TrackRecorder;
import gis.app.base.core.common.data.track.TrackPoint;

public class AutoUploadUtils {

    /**
     * Created on the first autoUploadEvent call and reused afterwards; its single worker runs
     * upload batches one at a time, in the order they were submitted.
     */
    private static ExecutorService executorService;

    /**
     * 获取本地没有上传成功的事件
     * 
     * @return
     */
    private static List<BusinessContentBean> getNotUploadEvent() {

        // Starts as an empty list, so callers get an empty result rather than null when the query
        // throws; the exception is only printed.
        List<BusinessContentBean> businessContentBeans = new ArrayList<BusinessContentBean>();


        // 获取事件上传仅X天以内的数据，X 为后台可配置参数，取当前时间往前X天的时间点。
        String currentBeforTimeString = DateUtils.formatTime(
                System.currentTimeMillis()
                        - XhAppConfiguration.FunctionParameter.eventHistoryUploadDays
                                * 3600 * 24 * 1000,
                "yyyy-MM-dd HH:mm:ss");


        // 先取出本地未上传数据
        String sql = "";
        // insertDate is compared as text with the cutoff, which keeps time order only while
        // insertDate is stored in the same zero-padded yyyy-MM-dd HH:mm:ss layout. With
        // eventHistoryUploadDays = 7 the cutoff lies 604,800,000 ms before now. Both branches
        // select the same two status values and differ only in whether ZNRZ rows are excluded.
        if (XhAppConfiguration.FunctionParameter.isUserZNRZ) {
            // 使用智能日志模块时，智能日志业务也需要上传，不做过滤
            sql = "SELECT * FROM " + "TABLE_BUSINESS_CONTENT" + " WHERE  (uploadLoadStatus = '-1_-2_-2_1' OR uploadLoadStatus ='-1_-2_-2_3')  and  " +
                    "insertDate" + " > '"
                    + currentBeforTimeString + "'";
        } else {
            sql = "SELECT * FROM " + "TABLE_BUSINESS_CONTENT" + " WHERE  (uploadLoadStatus = '-1_-2_-2_1' OR uploadLoadStatus ='-1_-2_-2_3')  and  " +
                    "insertDate" + " > '"
                    + currentBeforTimeString + "'  and  " + "bnusinessKey" + " !=  '" + "ZNRZ" + "'";
        }

        try {
            businessContentBeans = BusinessDatabase.getInstance().getContentDao().rawQuery(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return businessContentBeans;

    }


    /**
     * 事件自动上传
     */
    public static void autoUploadEvent() {

        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
        }

        // Queues the work and returns at once; the database read and the upload calls happen on
        // the executor thread, not on the caller's.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                uploadEvents();
            }
        });

    }


    /**
     * 上传事件信息
     */
    private static void uploadEvents() {

        List<BusinessContentBean> contentDatas = getNotUploadEvent();

        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "自动上传事件总记录数：" + contentDatas.size());

        if (contentDatas.isEmpty() || contentDatas.size() == 0) {
            return;
        }

        // Without a token nothing is sent. A login is started and the events are left untouched in
        // the database, so a later autoUploadEvent call finds them again.
        if (TextUtils.isEmpty(UserSession.getInstance().getToken())) {
            LoginManager backOnLineLogin = new LoginManager();
            backOnLineLogin.login();
            return;
        }

        // Events are handed over one by one in query order; this loop neither waits for nor reads
        // their results.
        for (BusinessContentBean contentData : contentDatas) {
            UploadEventUtils.getInstance().uploadData(contentData);
        }
    }


    /**
     * Records one upload result on an event. It sets the add status, rebuilds the combined status
     * string into uploadLoadStatus and saves the bean under its uid, so getNotUploadEvent's status
     * filter then sees the new value.
     */
    private static void onDataHttpResult(BusinessContentBean businessContentBean, String status) {
        businessContentBean.getBusinessStatus().setAddStatus(status);
        // 更新事件的两个状态后重新插入事件
        businessContentBean.setUploadLoadStatus(businessContentBean.getBusinessStatus().getStatusString());

        BusinessDatabase.getInstance().getContentDao().save(businessContentBean.getBnusinessUid(), businessContentBean);
    }



    /**
     * 轨迹自动上传
     */
    public static void autoUploadTrack() {

        String userPhoneNum = UserSession.getInstance().getUser().getUser_phone_num();
        Logger.log("user_phone_num:" + userPhoneNum);
        if (TextUtils.isEmpty(userPhoneNum)) {
            return;
        }

        // 轨迹自动上传仅X天以内的数据，X 为轨迹模块后台可配置参数，取当前时间往前X天的时间点。
        String currentBeforTimeString = DateUtils.formatTime(
                System.currentTimeMillis()
                        - XhAppConfiguration.FunctionParameter.trackHistoryUploadDays
                                * 3600 * 24 * 1000,
                "yyyyMMddHHmmss");

        // The cutoff uses the yyyyMMddHHmmss layout so that it compares as text with
        // track_create_time; only rows with xh_is_commited = '-1' are picked.
        String sql_2 = "SELECT * FROM track where user_phone_num = '" + userPhoneNum
                + "' and xh_is_commited = '-1' and track_create_time > '" + currentBeforTimeString + "'";

        List<Track> track_2 = AppStatus.getInstance().getTrackStore().queryTrackBySql(sql_2);

        if (track_2.isEmpty() || track_2.size() == 0) {
            return;
        }

        for (Track trackBean : track_2) {
            if (trackBean == null) {
                continue;
            }
            // Tracks with sourceType 1 and syncStatus 0 are passed over, neither uploaded nor
            // deleted.
            if (trackBean.getSourceType() == 1 && trackBean.getSyncStatus() == 0) {
                continue;
            }

            String trackCreateTime = trackBean.getCreateTime();
            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "autoUploadTrack StartTime：" + trackBean.getStartTime() + "   EndTime：" + trackBean.getEndTime() + "    CreateTime:"
                    + trackBean.getCreateTime());

            if (trackBean != null && !PhoneUtils.isEmpty(trackCreateTime)) {
                Logger.log("TrackStatusManager.getBlueToothStateManage().getTrackCreateTime():" + AppStatus.getInstance().getTrackCreateTime());

                // 当前正在记录轨迹则不执行上传当前轨迹
                String trackCreateTime1 = TrackRecorder.getInstance().trackStore.getTrackCreateTime();

                Logger.log("trackCreateTime1:" + trackCreateTime1);

                // The track the recorder is still writing shares its create time with the
                // recorder's store, so it is skipped. The match ignores case, and a null recorder
                // time skips no track.
                if (trackCreateTime1 != null && trackCreateTime.equalsIgnoreCase(trackCreateTime1)) {
                    continue;
                }


                if (deleteInvalidTrack(trackBean.getCreateTime(), trackBean)) {
                    continue;
                }


                getTrackDescribeAndUploadTrack(trackBean, trackCreateTime);
            }
        }

    }

    /**
     * 删除无效轨迹
     * 
     * @param trackBean
     * @return
     */
    public static boolean deleteInvalidTrack(String trackCreateTime, Track trackBean) {
        // Deletes the track, by create time, when its start lies less than trackDemandTimeSecond
        // plus one second before now, and returns true only when it deleted. A null or non-numeric
        // start, or a parse failure, returns false and keeps the track. Example:
        // trackDemandTimeSecond = 60 gives judgeTime 61,000 ms, so a track started 30 s ago is
        // deleted and one started 90 s ago is kept.
        try {

            String startTime = trackBean.getStartTime();
            if (startTime == null) {
                return false;
            }

            if (!PhoneUtils.isNumber(startTime)) {
                return false;
            }

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            long dateTime = simpleDateFormat.parse(startTime).getTime();
            long nowTime = new Date().getTime();

            // A start time in the future gives a negative difference, which is below judgeTime, so
            // such a track is deleted as well.
            long timeUtil = (nowTime - dateTime);

            long judgeTime = XhAppConfiguration.FunctionParameter.trackDemandTimeSecond * 1000 + 1000;

            if (timeUtil < judgeTime) {
                AppStatus.getInstance().getTrackStore().deleteTrack(trackCreateTime);
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Holds the place description written to placeName after an upload. It is reset to empty
     * before each upload and read by the callbacks only when the response arrives, so they see
     * whatever value it holds at that moment.
     */
    private static String localMsg = "";

    /**
     * Clears localMsg and the track's place name before handing off, so the request and the later
     * database write both carry an empty description.
     */
    private static void getTrackDescribeAndUploadTrack(final Track trackBean, final String trackCreateTime) {

        localMsg = "";
        trackBean.setPlaceName(localMsg);
        uploadTrack(trackBean, trackCreateTime);


    }

    private static void uploadTrack(final Track trackBean, final String trackCreateTime) {
        List<TrackPoint> trackPoints = AppStatus.getInstance().getTrackStore().getPoints(trackCreateTime);
        Logger.log(
                TimestampProvider.getInstance().getFormattedNow() + "autoUploadTrack StartTime2：" + trackBean.getStartTime() + "   EndTime：" + trackBean.getEndTime() + "    CreateTime:" + trackBean.getCreateTime());

        AppExecutor.getInstance().getTrackApi().uploadTrack(trackBean, trackPoints, new ResponseCallback() {
            @Override
            public void onActionResponse(String response) throws IOException {

            }

            @Override
            public void onSuccess(String status, String jsonData) {

                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "轨迹上传完成，状态" + status);

                char c = '-';
                // Only status "0" counts as success: "0".hashCode() is 48, and the equals check
                // rules out other strings with the same hash. Any other status leaves c as '-',
                // matches no case and leaves the stored track unchanged.
                switch (status.hashCode()) {
                    case 48:
                        if (status.equals("0")) {
                            c = 0;
                        }
                        break;
                }
                switch (c) {
                    case 0:// 更新状态为已上传
                        TrackStore trackDataBaseMain = AppStatus.getInstance().getTrackStore();
                        if (trackDataBaseMain != null) {
                            // Marks the track as uploaded with status 1, then stores localMsg as
                            // its placeName; both writes are keyed by track_create_time.
                            trackDataBaseMain.updateUploadStatus(trackCreateTime, 1);
                            ContentValues values = new ContentValues();
                            values.put("placeName", localMsg);
                            trackDataBaseMain.update("track", values, " track_create_time = ?", new String[]{trackCreateTime});
                        }
                        TrackUploadListener trackUploadListener = AppStatus.getInstance().getTrackUploadListener();
                        if (trackUploadListener != null) {
                            trackUploadListener.onUploadSuccess();
                        }

                        break;
                }


            }

            @Override
            public void onFailure(String res) {

                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "轨迹上传失败，服务器返回：" + res);

                // 更新状态为未上传
                AppStatus.getInstance().getTrackStore().updateUploadStatus(trackCreateTime, -1);
                // 保存地点描述
                TrackStore trackDataBaseMain = AppStatus.getInstance().getTrackStore();
                if (trackDataBaseMain != null) {
                    ContentValues values = new ContentValues();
                    values.put("placeName", localMsg);
                    trackDataBaseMain.update("track", values, " track_create_time = ?", new String[]{trackCreateTime});
                }
            }
        });


    }



    /**
     * 获取当天的时长和距离
     * 
     * @return
     */
    public static int[] getCurrentDayTimeOrDistanceSum() {
        // Index 0 holds the summed xh_time_sum and index 1 the summed distance. Both stay 0 when
        // the store or the create time is missing, the time has eight characters or fewer, the
        // cursor is null or no row comes back.
        int[] timeOrDistanceSum = new int[2];
        TrackStore trackDabase = AppStatus.getInstance().getTrackStore();

        if (trackDabase == null) {
            return timeOrDistanceSum;
        }

        String trackCreateTime = AppStatus.getInstance().getTrackCreateTime();


        Cursor mCursor = null;
        // The first eight characters of the current create time serve as a LIKE prefix. In the
        // yyyyMMddHHmmss layout these are the calendar day, so every track created that day is
        // summed.
        if (!TextUtils.isEmpty(trackCreateTime) && trackCreateTime.length() > 8) {
            mCursor = trackDabase.rawQuery("SELECT sum(xh_time_sum) as totalTime,sum(distance) as totalDistance  FROM " + "track"
                    + " where track_create_time  like '"
                    + trackCreateTime.substring(0, 8) + "%' ", null);
            if (mCursor == null) {
                return timeOrDistanceSum;
            }
            if (mCursor.moveToNext()) {

                int totalTimeIndex = mCursor.getColumnIndex("totalTime");
                int totalDistanceIndex = mCursor.getColumnIndex("totalDistance");
                timeOrDistanceSum[0] = mCursor.getInt(totalTimeIndex);
                timeOrDistanceSum[1] = mCursor.getInt(totalDistanceIndex);
            }

            if (mCursor != null) {
                mCursor.close();
            }
        }

        return timeOrDistanceSum;
    }

}
