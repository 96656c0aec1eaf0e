/*
 * Builds and stores a summary event for a patrol track. It loads the track by the user's phone
 * number and a track key, writes its distance and duration, and counts business-content rows whose
 * insertDate lies within the track's start and end, grouped and named by business key. The text is
 * saved as a new "ZNRZ" record and passed to UploadEventUtils. collectCurrentTrackEvents takes the
 * key from AppStatus and collectTrackEvents receives it as an argument.
 */
package com.zallabex.zmnmodule.log;

import cn.dradavo.mapzone.application.MapzoneApplication;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.calvira.dradavo.util.Logger;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.util.PhoneUtils;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.network3.TrackUploader;
import com.zallabex.zmnmodule.manager.business.BusinessStructManager;
import com.zallabex.zmnmodule.core.status.AppStatus;
import com.zallabex.zmnmodule.core.status.LocationProvider;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.utils.weight.UploadEventUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import gis.app.base.core.common.data.track.Track;
import com.zallabex.zmnmodule.log.date.DateUtils;

import org.json.JSONObject;

public class TrackEventCollector {
    /**
     * Converts a compact yyyyMMddHHmmss value into the dashed layout, so that it compares as text
     * against insertDate. Input that cannot be parsed becomes the current time.
     */
    private String formatTrackTime(String trackTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = null;
        try {
            date = sdf.parse(trackTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date == null) {
            date = new Date();
        }
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = sdf2.format(date);
        return dateStr;
    }

    private void saveCollectionEvent(String sj_miaoshu) {
        // 上报事件
        Logger.log("uploadEvent");
        BusinessContentBean bean = new BusinessContentBean();
        // "ZNRZ" marks the record as this kind of event. The status "1" is later copied to the
        // upload status.
        bean.setBnusinessKey("ZNRZ");
        // 事件主键
        bean.setBnusinessUid(UUID.randomUUID().toString());
        bean.getBusinessStatus().setStatus("1");

        // insertDate and COLLECTION_TIME come from two separate calls, so they may differ
        // slightly.
        bean.setInsertDate(DateUtils.getCurrentTime(6));

        // The coordinates are those known when the event is saved, not those of the track.
        bean.setGpsX(LocationProvider.getInstance().getLongitude());
        bean.setGpsY(LocationProvider.getInstance().getLatitude());
        // 组装事件的json串
        JSONObject jsonObject = new JSONObject();
        // A failing put is only printed, so whatever fields were added before it are still saved.
        try {

            String sj_shijian = DateUtils.getCurrentTime(6);

            jsonObject.put("GUID", bean.getBnusinessUid());
            jsonObject.put("COLLECTION_TIME", sj_shijian);
            jsonObject.put("UPLOADE_TIME", bean.getInsertDate());
            jsonObject.put("LONGITUDE", LocationProvider.getInstance().getLongitude() + "");
            jsonObject.put("LATITUDE", LocationProvider.getInstance().getLatitude() + "");
            jsonObject.put("RZ_MIAOSHU", sj_miaoshu);
        } catch (Exception e) {
            e.printStackTrace();
        }

        bean.setBnusinessJson(jsonObject.toString());
        Logger.log("uploadEvent jsonObject.toString()" + jsonObject.toString());
        bean.setUploadLoadStatus(bean.getBusinessStatus().getStatus());
        Logger.log("事件表:uploadEvent");
        // The record is saved locally under its UUID before the upload starts, so it persists
        // whatever the upload result is.
        BusinessDatabase.getInstance().getContentDao().save(bean.getBnusinessUid(), bean);
        // The listener is set on the shared UploadEventUtils and replaces any earlier one. Only
        // result code "1" is logged as success.
        UploadEventUtils.getInstance().setUploadEventListener(new UploadEventUtils.UploadEventListener() {
            @Override
            public void uploadEventHttpResult(String code, String msg) {
                // 智能日志统计回调
                if (code.equalsIgnoreCase("1")) {
                    Log.d(PhoneUtils.defaultValue, "智能日志事件统计成功");
                    Logger.log("uploadEvent" + " 智能日志事件统计成功");
                }
            }
        });
        UploadEventUtils.getInstance().uploadEvent(bean);


    }

    /*
     * 统计当前巡护的事件，显示其中
     */
    public void collectCurrentTrackEvents() {
        Logger.log("collectEventByCurrentTrack");

        // 当前的巡护数据
        String currentTrackPrimaryKey = AppStatus.getInstance().getTrackCreateTime();

        // With no current key the track controller is completed, but the method does not return,
        // and the lookup below still runs with that key.
        if (TextUtils.isEmpty(currentTrackPrimaryKey)) {

            MapzoneApplication.getInstance().getTrackController().complete();

        }

        Logger.log("collectEventByCurrentTrack trackCreateTime->" + currentTrackPrimaryKey);
        String dev_id = UserSession.getInstance().getUser().getUser_phone_num();
        // 根据 trackCreateTime字段作为Track的主键值
        Track currentTrack = AppStatus.getInstance().getTrackStore().queryTrack(dev_id, currentTrackPrimaryKey);
        if (currentTrack == null) {
            return;
        }

        String startTime = currentTrack.getStartTime();
        String endTime = currentTrack.getEndTime();
        // Both ends are required because they bound the count query.
        if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) {
            return;
        }

        Logger.log("collectEventByCurrentTrack startTime->" + startTime + "   endTime-> " + endTime);

        StringBuilder sb_sj_miaoshu = new StringBuilder();
        sb_sj_miaoshu.append(buildTrackSummary(currentTrack));

        // The range is inclusive. Comparing the times as text works because both sides use the
        // same fixed-width, zero-padded layout.
        String sql = "SELECT bnusinessKey, count(*) FROM TABLE_BUSINESS_CONTENT "
                + " WHERE "
                // 创建时间
                + " insertDate >='" + formatTrackTime(startTime) + "' AND insertDate <= '" + formatTrackTime(endTime)
                + "'"
                + " "
                + " GROUP BY bnusinessKey ;";

        Logger.log("collectEventByCurrentTrack eventQuerySql->" + sql);

        Cursor cursor = BusinessDatabase.getInstance().getContentDao().rawQuery(sql, null);
        if (cursor != null) {

            // Ensures the heading is written once, and only if at least one row has a non-zero
            // count.
            boolean hasNext = false;

            // 滤除总条数为0的数据
            while (cursor.moveToNext()) {

                String bnusinessKey = cursor.getString(cursor.getColumnIndex("bnusinessKey"));
                String count = cursor.getString(cursor.getColumnIndex("count(*)"));
                if (TextUtils.isEmpty(count) || "0".equalsIgnoreCase(count)) {
                    continue;
                }
                // 查找事件定义表
                BusinessStructManager instance = BusinessStructManager.getInstance();
                // A key missing from the struct map is listed with an empty name.
                BusinessStruct businessStruct = (BusinessStruct) instance.getStructMap().get(bnusinessKey);
                String name = businessStruct == null ? "" : businessStruct.getName();
                if (!hasNext) {
                    sb_sj_miaoshu.append("当前巡护的各事件记录数：" + "\n");
                    hasNext = true;
                }
                // Each kept row adds a line of the form "<name> 总条数:<count>".
                sb_sj_miaoshu.append(name + " 总条数:" + count + "\n");

            }
            // 关闭游标
            cursor.close();

        }

        // With no matching rows, the event still carries the distance and duration lines.
        String sj_miaoshu = sb_sj_miaoshu.toString();
        Logger.log("collectEventByCurrentTrack sj_miaoshu->" + sj_miaoshu);

        // 发起上报事件
        saveCollectionEvent(sj_miaoshu);

    }

    /*
     * 统计指定巡护的事件，显示其中
     */
    public void collectTrackEvents(String currentTrackPrimaryKey) {
        Logger.log("collectEventByCurrentTrack trackCreateTime->" + currentTrackPrimaryKey);
        String dev_id = UserSession.getInstance().getUser().getUser_phone_num();
        // 根据 trackCreateTime字段作为Track的主键值
        Track currentTrack = AppStatus.getInstance().getTrackStore().queryTrack(dev_id, currentTrackPrimaryKey);
        if (currentTrack == null) {
            return;
        }

        String startTime = currentTrack.getStartTime();
        String endTime = currentTrack.getEndTime();
        if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) {
            return;
        }

        Logger.log("collectEventByCurrentTrack startTime->" + startTime + "   endTime-> " + endTime);

        StringBuilder sb_sj_miaoshu = new StringBuilder();
        sb_sj_miaoshu.append(buildTrackSummary(currentTrack));

        String sql = "SELECT bnusinessKey, count(*) FROM TABLE_BUSINESS_CONTENT "
                + " WHERE "
                // 创建时间
                + " insertDate >='" + formatTrackTime(startTime) + "' AND insertDate <= '" + formatTrackTime(endTime)
                + "'"
                + " "
                + " GROUP BY bnusinessKey ;";

        Logger.log("collectEventByCurrentTrack eventQuerySql->" + sql);

        Cursor cursor = BusinessDatabase.getInstance().getContentDao().rawQuery(sql, null);
        if (cursor != null) {

            boolean hasNext = false;

            // 滤除总条数为0的数据
            while (cursor.moveToNext()) {

                String bnusinessKey = cursor.getString(cursor.getColumnIndex("bnusinessKey"));
                String count = cursor.getString(cursor.getColumnIndex("count(*)"));
                if (TextUtils.isEmpty(count) || "0".equalsIgnoreCase(count)) {
                    continue;
                }
                // 查找事件定义表
                BusinessStructManager instance = BusinessStructManager.getInstance();
                BusinessStruct businessStruct = (BusinessStruct) instance.getStructMap().get(bnusinessKey);
                String name = businessStruct == null ? "" : businessStruct.getName();
                if (!hasNext) {
                    sb_sj_miaoshu.append("当前巡护的各事件记录数：" + "\n");
                    hasNext = true;
                }
                sb_sj_miaoshu.append(name + " 总条数:" + count + "\n");

            }
            // 关闭游标
            cursor.close();

        }

        String sj_miaoshu = sb_sj_miaoshu.toString();
        Logger.log("collectEventByCurrentTrack sj_miaoshu->" + sj_miaoshu);

        // 发起上报事件
        saveCollectionEvent(sj_miaoshu);
    }

    /**
     * The distance is converted through BigDecimal and truncated to a long before kilometre
     * formatting. The closing CRLF starts the event-count heading on a new line.
     */
    private String buildTrackSummary(Track currentTrack) {
        final StringBuilder sb = new StringBuilder();
        sb.append("当前巡护的总里程")
                .append(":")
                .append(
                        TrackUploader
                                .formatKilometers(new BigDecimal(currentTrack.getDistance()).longValue()))
                .append("，总时间:")
                .append(
                        TrackUploader.formatDuration(currentTrack.getDuration()))
                .append("\r\n");
        return sb.toString();
    }
}
