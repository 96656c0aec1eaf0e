/*
 * Prepares recorded tracks for upload and sends them, and also sends the periodic heartbeat that
 * reports position and totals. uploadTrack first runs checkLongTimeTrack, which may shorten a
 * track that crosses midnight or whose duration is out of range. It writes the new end time and
 * duration both to the Track object and to the "track" table in TrackStore. formatTrackTime turns
 * stored yyyyMMddHHmmss times into yyyy-MM-dd HH:mm:ss, and parseDateTime reads that second form
 * back to compute the start-to-end span that caps the uploaded duration. The static helpers turn
 * metres and seconds into the kilometre, hour and Chinese-unit strings that are sent or shown.
 */
package com.zallabex.zmnmodule.network3;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.calvira.dradavo.util.Logger;
import com.zallabex.zmnmodule.core.status.AppStatus;
import com.zallabex.zmnmodule.core.status.LocationProvider;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.utils.net.HttpConstatnt;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import mapcore.geometry.Bounds;
import gis.app.base.core.common.data.track.Track;
import gis.app.base.core.common.data.track.TrackPoint;
import gis.app.base.core.common.data.track.TrackRecorder;
import gis.app.base.core.common.data.track.TrackStore;

public class TrackUploader {
    private void checkLongTimeTrack(Track track, List<TrackPoint> trackPoints) {
        if (track != null){
            try {
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "checkTackIsLongTime StartTime：" +  track.getStartTime() + "   EndTime：" + track.getEndTime() + "   CreateTime:" + track.getCreateTime() + " distance:" + track.getDistance() + " time:" + track.getDuration());
                String trackCreateTime = track.getCreateTime();
                // Only tracks with a create time are checked, because that value is the key for
                // the database updates below.
                if(trackCreateTime != null && !TextUtils.isEmpty(trackCreateTime)){
                    String mStartTime = track.getStartTime();
                    String mEndTime = track.getEndTime();
                    long timeSum = track.getDuration();
                    double timeSum1 = timeSum / 3600.0;
                    // Both times must be 14 characters, the yyyyMMddHHmmss form, or nothing is
                    // changed. A null start or end time throws here and is caught by the handler
                    // at the end.
                    if(mStartTime.length() == 14 && mEndTime.length() == 14){
                        //检测到跨天
                        String mStartDay = mStartTime.substring(0, 8);
                        String mEndDay = mEndTime.substring(0, 8);


                        // The first eight characters are the day, so a differing prefix means the
                        // track crosses midnight. Example: a start at 22:00:00 with an end on the
                        // next day gives newEndTime at 23:59:59 of the start day and xh_time_sum
                        // of 7199 seconds.
                        if(!mStartDay.equals(mEndDay)){
                            //跨天了，此时修改轨迹结束时间，以及修改此轨迹时间(0点前的时长)
                            Logger.log("上传前检查到轨迹跨天了  trackCreateTime：" + trackCreateTime + "   mStartTime: " + mStartTime + "   mEndTime:" + mEndTime + "   timeSum:"+ timeSum);
                            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                            String newEndTime =  mStartDay + "235959";
                            Date startDate = format.parse(mStartTime);
                            Date newEndTimeDate = format.parse(newEndTime);
                            long xh_time_sum = Math.abs((newEndTimeDate.getTime() - startDate.getTime())/1000);


                            //修改数据库轨迹时长
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("endTime", newEndTime);
                            contentValues.put("xh_time_sum", xh_time_sum);
                            TrackStore trackStore = TrackRecorder.getInstance().trackStore;
                            if(trackStore != null){
                                // Rows are matched by track_create_time. When the recorder has no
                                // store, the update is skipped but the in-memory Track is still
                                // changed.
                                trackStore.update("track", contentValues,
                                        " track_create_time = ?", new String[] { trackCreateTime });
                            }

                            Logger.log("上传前检查到轨迹跨天了,修改结束时间以及轨迹时间 newEndTime：" + newEndTime + "   xh_time_sum: " + xh_time_sum);
                            track.setEndTime(newEndTime);
                            track.setDuration(xh_time_sum);
                            // The locals are updated too, so that the range check below works on
                            // the shortened track.
                            mEndTime = newEndTime;
                            timeSum = xh_time_sum;
                            timeSum1 = timeSum / 3600.0;

                        }

                        //判断轨迹是否超长,轨迹大于24小时就是超长（所以此时时长就是结束时间减去开始时间）
                        //超长轨迹，在上传部分修改掉时长，并且保证服务器获取为准确的时长（不能超长）
                        if (timeSum1 > 24 || timeSum <= 0) {
                            Logger.log("上传前检查到超长轨迹  trackCreateTime：" + trackCreateTime + "   mStartTime: " + mStartTime + "   mEndTime:" + mEndTime + "   timeSum:"+ timeSum);
                            //结束时间减去开始时间，计算时长，作为传给服务器的轨迹时长
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                            Date start = simpleDateFormat.parse(mStartTime);
                            Date end = simpleDateFormat.parse(mEndTime);
                            // The span is in milliseconds. The Track gets seconds, while
                            // updateTrackDuration takes the milliseconds and converts them itself.
                            double modifyDuration = end.getTime()-start.getTime();
                            track.setDuration((long) (modifyDuration / 1000)); //上传时用作时长
                            //修改轨迹时长
                            updateTrackDuration(trackCreateTime, modifyDuration);
                        }

                    }


                }


            }catch (Exception e){
                // Any failure, including a parse error, is only printed, so the upload goes on
                // with whatever values the track holds at that point.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the input unchanged when it is empty or cannot be parsed as yyyyMMddHHmmss, so
     * callers may get either format back.
     */
    public static String formatTrackTime(String createTime) {
        // yyyyMMddHHmmss
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = null;
        try {
            synchronized (sdf) {
                if(!TextUtils.isEmpty(createTime)){
                    date = sdf.parse(createTime);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date == null) {
            return createTime;
        }

        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        synchronized (sdf) {
            return sdf.format(date);
        }
    }

    /**
     * Treats distance as metres: 1500 becomes "1.50公里".
     */
    public static String formatKilometers(long distance) {
        DecimalFormat formatter = new DecimalFormat("#0.00");
        return formatter.format((double) distance / 1000) + "公里";
    }


    /**
     * Same as formatKilometers but without the unit: 12340 becomes "12.34". uploadTrack sends this
     * value as the distance.
     */
    public static String formatKilometerValue(long distance) {
        DecimalFormat formatter = new DecimalFormat("#0.00");
        return formatter.format((double) distance / 1000);


    }

    /**
     * Splits whole seconds into hours, minutes and seconds and drops leading zero units: 5 gives
     * 5秒, 65 gives 1分5秒 and 3725 gives 1时2分5秒. The cast to int limits the input to the int range.
     */
    public static String formatDuration(long duration) {
        Integer total = (int) duration;
        Integer hour = total / 3600;
        Integer minute = (total % 3600) / 60;
        Integer second = (total % 3600) % 60;
        if (hour == 0 && minute == 0) {
            return second.toString() + "秒";
        }
        if (hour == 0) {
            return minute.toString() + "分" + second.toString() + "秒";
        }
        return hour.toString() + "时" + minute.toString() + "分" + second.toString() + "秒";
    }

    /**
     * Reformats a numeric string to two decimals, so "1.5" becomes "1.50". Null or non-numeric
     * input gives "0".
     */
    public static String formatDecimal(String time) {
        String timeString = null;
        DecimalFormat formatter = new DecimalFormat("#0.00");
        try {
            timeString = formatter.format(Float.parseFloat(time));
        } catch (Exception e) {
            timeString = "0";
        }
        return timeString;
    }

    /**
     * Converts seconds to hours as a float string: 5400 gives "1.5", which formatDecimal then
     * turns into "1.50".
     */
    public static String formatHours(long duration) {
        return duration / 3600f + "";
    }


    /**
     * Returns 0 when the track is null or no session token exists, and otherwise the result of
     * HttpClient.execute. checkLongTimeTrack runs before the null check and may rewrite the
     * track's end time and duration, in memory and in the database, before anything is sent.
     */
    public int uploadTrack(Track trackData, List<TrackPoint> trackPointValues, ResponseCallback callback) {
        checkLongTimeTrack(trackData, trackPointValues);
        String startTime;
        String endTime;
        if(trackData == null){
            return  0;
        }
        ResponseHandler.Builder builder = new ResponseHandler.Builder();
        if (trackData != null) {
            builder.addParam("trackId", trackData.getTrackId() + "");
            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "上传轨迹 时间转换前 StartTime：" +  trackData.getStartTime() + "   EndTime：" + trackData.getEndTime() + "   CreateTime:" + trackData.getCreateTime());
            startTime = formatTrackTime(trackData.getStartTime());
            endTime = formatTrackTime(trackData.getEndTime());
            // The distance is truncated to whole metres before it is formatted as kilometres with
            // two decimals.
            long LongSum = new BigDecimal(trackData.getDistance()).longValue();
            String s = formatKilometerValue(LongSum);
            builder.addParam("distance", formatDecimal(s));
            builder.addParam("time", formatDecimal(formatHours(trackData.getDuration())));
        } else {
            startTime = formatTrackTime("00000000000000");
            endTime = formatTrackTime("00000000000000");
        }

        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "上传轨迹 时间转换后  StartTime：" +  startTime + "   EndTime：" + endTime + "   CreateTime:" + trackData.getCreateTime());

        long time = 0;
        try {
            // startTime and endTime are now yyyy-MM-dd HH:mm:ss, the form parseDateTime reads.
            // Example: a stored duration of 7200 seconds with a span of 3600 seconds passes time
            // again as "1.00" hours. A span of zero or less, including one caused by an
            // unparseable end time, leaves the first value alone.
            time = (int) ((parseDateTime(endTime) - parseDateTime(startTime)) / 1000);
            //传过去的轨迹时长不能大于结束时间减去开始时间
            if(trackData.getDuration() > time && time > 0){
                builder.addParam("time", formatDecimal(formatHours(time)));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        String token = UserSession.getInstance().getToken();
        // Checked only after the parameters are built. Without a token, nothing is sent.
        if (TextUtils.isEmpty(token)) {
            return 0;
        }
        builder.addParam("token", token);
        builder.addParam("startTime", startTime);
        builder.addParam("endTime", endTime);
        builder.addParam("placeName", trackData.getPlaceName());
        builder.addParam("pointModel", "position,time,speed,altitude,direction");
        Gson gson = new Gson();
        JsonArray points = new JsonArray();
        if (trackPointValues != null && !trackPointValues.isEmpty()) {
            for (TrackPoint pointValue : trackPointValues) {
                // Only points of type 2 are uploaded. Each becomes a string array of longitude,
                // latitude, formatted time, speed, altitude and direction, which follows the
                // pointModel with position split into two values.
                if (pointValue.getType() == 2) {
                    String time1 = formatTrackTime(pointValue.getTime());
                    String[] point = new String[]{
                            pointValue.getLongitude() + "",
                            pointValue.getLatitude() + "",
                            time1 + "",
                            pointValue.getSpeed() + "",
                            pointValue.getAltitude() + "",
                            pointValue.getDirection() + ""
                    };
                    JsonElement per = gson.toJsonTree(point);
                    points.add(per);
                }
            }
        }
        builder.addParam("points", points.toString());
        builder.setHost(HttpConstatnt.ROOT_IP_PORT);
        builder.setPath(HttpConstatnt.ROOT_PROJECT_SERVICE);
        builder.setAction("uploadTrack.do");
        builder.setCallback(callback);
        ResponseHandler handler = builder.build();
        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "开始上传轨迹  startTime:" + startTime + "   endTime:" + endTime + "   CreateTime:" + trackData.getCreateTime());
        return HttpClient.getInstance().execute(handler);
    }

    //更新数据库中的轨迹时长
    private void updateTrackDuration(String trackCreateTime, double modifyDuration) {

        // modifyDuration is in milliseconds and is stored as absolute seconds, but anything above
        // 24 hours is stored as 7200 seconds. Example: 90,000,000 ms is 90,000 s, or 25 hours, so
        // 7200 is written.
        ContentValues contentValues = new ContentValues();
        double xh_time_sum = Math.abs(modifyDuration) / 1000;
        double hours = xh_time_sum / 3600;
        if (hours > 24) { //超过24小时时记为2小时
            contentValues.put("xh_time_sum", 2 * 60 * 60);
        } else {
            contentValues.put("xh_time_sum", xh_time_sum);
        }
        TrackStore trackStore = TrackRecorder.getInstance().trackStore;
        Logger.log("上传前检查到超长轨迹  修改轨迹时长  xh_time_sum：" + xh_time_sum);
        if (trackStore != null) {
            trackStore.update("track", contentValues,
                    " track_create_time = ?", new String[]{trackCreateTime});
        }
    }

    /**
     * Returns epoch milliseconds for timeString read with the given pattern. It falls back to the
     * current time when either argument is empty or parsing fails.
     */
    public static long parseTimeMillis(String timeString, String pattern) {
        if (TextUtils.isEmpty(timeString) || TextUtils.isEmpty(pattern)) {
            return System.currentTimeMillis();
        }

        Date date = null;
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        try {
            if (!TextUtils.isEmpty(timeString)) {
                date = sdf.parse(timeString);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return System.currentTimeMillis();
        }
        if (date == null) {
            return System.currentTimeMillis();
        }
        return date.getTime();
    }

    /**
     * Sends the heartbeat with distance and time as given and returns the result of
     * HttpClient.execute; the response goes to callback.
     */
    public int sendHeartBeat(String distance, String time, ResponseCallback callback) {
        ResponseHandler handler = buildHeartBeatRequest(distance, time, callback);
        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "开始上传当前位置,获取通知公告信息");
        Log.e("heartBeat", "heartBeat: ");
        return HttpClient.getInstance().execute(handler);
    }

    public String getPositionReport() {
        String distance = "0";
        String time = "0";
        TrackStore trackStore = TrackRecorder.getInstance().trackStore;
        if (trackStore != null) {
            // Totals are read only when the recorder has a store. Index 0 is taken as distance and
            // index 1 as time; both stay "0" otherwise.
            int[] indexs = TrackStatistics.getTotals();
            distance = indexs[0] + "";
            time = indexs[1] + "";
        }

        ResponseHandler handler = buildHeartBeatRequest(time, distance, null);

        // No callback is set here; the response text from executeForString is returned directly to
        // the caller.
        String result = HttpClient.getInstance().executeForString(handler);

        return result;
    }

    private ResponseHandler buildHeartBeatRequest(String distance, String time, ResponseCallback callback) {
        ResponseHandler.Builder builder = new ResponseHandler.Builder();
        String token = UserSession.getInstance().getToken();
        builder.addParam("token", token);
        double x = LocationProvider.getInstance().getLongitude();
        double y = LocationProvider.getInstance().getLatitude();
        boolean isInScreen = isWithinBounds(x, y);
        // Inside the bounds, the position is sent as [x,y] in longitude, latitude order. Outside
        // them, the conditional promotes -1 to double, so the string is [-1.0,-1.0].
        String position = "[" + (isInScreen ? x : -1) + "," + (isInScreen ? y : -1) + "]";
        builder.addParam("position", position);
        builder.addParam("distance", distance);
        builder.addParam("time", time);
        builder.addParam("status", AppStatus.getInstance().getTrackStatus() + "");
        builder.setHost(HttpConstatnt.ROOT_IP_PORT);
        builder.setPath(HttpConstatnt.ROOT_PROJECT_SERVICE);
        builder.setAction("heartBeat.do");
        builder.setCallback(callback);
        return builder.build();
    }

    private boolean isWithinBounds(double x, double y) {
        Bounds screenBounds = LocationProvider.getInstance().getBounds();
        // All four edges count as inside.
        return x >= screenBounds.getMinX() && x <= screenBounds.getMaxX() &&
                y >= screenBounds.getMinY() && y <= screenBounds.getMaxY();
    }

    /**
     * Works like uploadTrack but skips checkLongTimeTrack, sends no placeName and posts to the
     * action named by HttpConstatnt.uploadLeaveOutTrack.
     */
    public int uploadSupplementTrack(Track trackData, List<TrackPoint> trackPointValues, ResponseCallback callback) {
        String startTime;
        String endTime;
        if(trackData == null){
            return  0;
        }
        ResponseHandler.Builder builder = new ResponseHandler.Builder();
        if (trackData != null) {
            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "上传轨迹 时间转换前 StartTime：" +  trackData.getStartTime() + "   EndTime：" + trackData.getEndTime());
            builder.addParam("trackId", trackData.getTrackId() + "");
            startTime = formatTrackTime(trackData.getStartTime());
            endTime = formatTrackTime(trackData.getEndTime());
            long LongSum = new BigDecimal(trackData.getDistance()).longValue();
            String s = formatKilometerValue(LongSum);
            builder.addParam("distance", formatDecimal(s));
            builder.addParam("time", formatDecimal(formatHours(trackData.getDuration())));
        } else {
            startTime = formatTrackTime("00000000000000");
            endTime = formatTrackTime("00000000000000");
        }

        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "上传轨迹 时间转换后 StartTime：" +  startTime + "   EndTime：" + endTime);


        long time = 0;
        try {
            //传过去的轨迹时长不能大于结束时间减去开始时间
            time = (int) ((parseDateTime(endTime) - parseDateTime(startTime)) / 1000);
            // Same cap as in uploadTrack: a stored duration longer than a positive end-minus-start
            // span is passed again as that span in hours.
            if(trackData.getDuration() > time && time > 0){
                builder.addParam("time", formatDecimal(formatHours(time)));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String token = UserSession.getInstance().getToken();
        if (TextUtils.isEmpty(token)) {
            return 0;
        }
        builder.addParam("token", token);
        builder.addParam("startTime", startTime);
        builder.addParam("endTime", endTime);
        builder.addParam("pointModel", "position,time,speed,altitude,direction");
        Gson gson = new Gson();
        JsonArray points = new JsonArray();
        if (trackPointValues != null && !trackPointValues.isEmpty()) {
            for (TrackPoint pointValue : trackPointValues) {
                if (pointValue.getType() == 2) {
                    String time1 = formatTrackTime(pointValue.getTime());
                    String[] point = new String[]{
                            pointValue.getLongitude() + "",
                            pointValue.getLatitude() + "",
                            time1 + "",
                            pointValue.getSpeed() + "",
                            pointValue.getAltitude() + "",
                            pointValue.getDirection() + ""
                    };
                    JsonElement per = gson.toJsonTree(point);
                    points.add(per);
                }
            }
        }
        builder.addParam("points", points.toString());
        builder.setHost(HttpConstatnt.ROOT_IP_PORT);
        builder.setPath(HttpConstatnt.ROOT_PROJECT_SERVICE);
        builder.setAction(HttpConstatnt.uploadLeaveOutTrack);
        builder.setCallback(callback);
        ResponseHandler handler = builder.build();
        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "开始补充上传轨迹");
        return HttpClient.getInstance().execute(handler);
    }

    /**
     * Parses yyyy-MM-dd HH:mm:ss into epoch milliseconds. Empty or unparseable input returns 0
     * instead of throwing, so an end time that fails to parse gives a negative span that the
     * callers' time > 0 checks skip.
     */
    public long parseDateTime(String time) throws ParseException {
        if(TextUtils.isEmpty(time)){
            return 0;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return sdf.parse(time).getTime();
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }
}
