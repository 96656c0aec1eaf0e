/*
 * Reconciles locally recorded tracks in the track store with the server copies, after first
 * repairing inconsistent local rows. check() sets the time window, then on a worker thread runs
 * four repairs in order: it fills zero or empty time and distance, creates track rows for orphan
 * points, caps tracks longer than a day and re-uploads them, and shortens durations that exceed
 * end minus start. It then posts to the main looper, which queues deleteHandler (backup plus purge
 * of old tracks) after 30 s and, when a network is present, trackHanler after 120 s. trackHanler
 * loads committed, unchecked tracks inside the window, requests the server list (logging in first
 * if needed) and starts checkLocalAndService. That walk moves through the local list one track at
 * a time using the shared checkIndex and forIndex fields, and sets check_type on each row it
 * resolves.
 */
package com.zallabex.zmnmodule.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.alibaba.fastjson.JSONArray;
import com.calvira.dradavo.systemDB.ExternalDBHelper;
import com.calvira.dradavo.utils.DataServiceUtils;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.NetworkUtils;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.core.status.AppStatus;
import com.zallabex.zmnmodule.helper.module_helper.XHMainTrackHelper;
import com.zallabex.zmnmodule.login.LoginManager;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.log.date.DateUtils;
import com.zallabex.zmnmodule.network3.ResponseCallback;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.network3.TrackUploader;
import com.zallabex.zmnmodule.utils.net.ZmnBusinessForRequest;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.util.PhoneUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import main.cn.forestar.mapzone.map_controls.gis.geometry.GeoPoint;
import main.cn.forestar.mapzone.map_controls.gis.geometry.coordinatesystem.CoordinateSystem;
import gis.app.base.core.common.data.track.Track;
import gis.app.base.core.common.data.track.TrackStore;
import gis.app.base.core.common.data.track.TrackRecorder;
import gis.app.base.core.common.data.track.TrackPoint;
import main.cn.forestar.mapzone.map_controls.gis.utilities.MapUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckTrackUtils {

 private String CHECKTYPESTARTBEAN = "CHECKTYPESTARTBEAN";

 /**
  * The two Sql bounds use the compact yyyyMMddHHmmss form for comparison with track_create_time,
  * and the other two use the dashed form sent to the server. initCheckTime rewrites all four from
  * trackModifyDays at the start of each check(), so these initial values matter only if that
  * method fails before assigning.
  */
 public String checkStartTimeSql = "20221201000000";
 public String checkEndTimeSql = "20231230000000";
 public String checkStartTime = "2022-12-01 00:00:00";
 public String checkEndTime = "2023-12-30 00:00:00";
 /**
  * Read only by getUserPhoneNum; when null, the phone number comes from LoginSet instead of shared
  * preferences.
  */
 private Context context;
 /**
  * When non-null, server items whose converted start time equals this track's start time are
  * dropped from the server list.
  */
 private Track lastTrackBeanUseByCheck = null;
 /**
  * Create time of the track being recorded right now, if any; it is reset on each message so a
  * finished recording is not kept out of later runs.
  */
 private String currentTrackName = "";
 private String userPhoneNum = "";


 /**
  * A Handler built without a Looper binds to the looper of the thread that constructs
  * CheckTrackUtils, so the object must be created on a looper thread such as the main thread. The
  * message's what value is ignored.
  */
 private final Handler trackHanler = new Handler() {
  @Override
  public void handleMessage(Message msg) {

   currentTrackName = "";
   boolean hasOpenTrack = false;
   // Track status 1 marks an active recording; that track's row is kept out of the comparison
   // because it is still changing.
   if (AppStatus.getInstance().getTrackStatus() == 1) {
    hasOpenTrack = true;
   }
   if (hasOpenTrack) {
    //正在记录的轨迹不参与校验
    currentTrackName = TrackRecorder.getInstance().trackStore.getTrackCreateTime();
   }

   userPhoneNum = "";
   // The phone number is looked up only after setMainTrackHelper has supplied a helper. Without
   // one it stays empty and the method returns, so no reconciliation happens.
   if (xhMainTrackHelper != null) {
    userPhoneNum = getUserPhoneNum();
   }

   if (TextUtils.isEmpty(userPhoneNum)) {
    return;
   }

   TrackStore trackDataBase = AppStatus.getInstance().getTrackStore();
   // A store with no open database cannot be queried, so the run ends here without contacting the
   // server.
   if (trackDataBase.getDb() == null) {
    return;
   }

   // Selects rows that have never been checked, were created strictly inside the window, belong to
   // this phone and were committed ('1'). Rows that checkLocalTrack inserted with xh_is_commited
   // -1 never match.
   String str = "SELECT  * FROM  track where (check_type is null or check_type = '') and (track_create_Time > " + checkStartTimeSql + " and  track_create_Time < " + checkEndTimeSql + " and  user_phone_num  =  '" + userPhoneNum + "' and xh_is_commited =  '1')";
   List<Track> trackBeans = trackDataBase.queryTrackBySql(str);
   if (trackBeans == null || trackBeans.size() <= 0) {
    return;
   }
   // Runs when the server replies. It builds Track objects only when the transport code is "200"
   // and the body's status is "0"; otherwise it only logs.
   ResponseCallback mzNetExpandListener = new ResponseCallback() {
    @Override
    public void onFailure(String str) {

     Logger.log(TimestampProvider.getInstance().getFormattedNow() + "校验数据 MzNetExpandListener,onFailure" + str);
    }

    @Override
    public void onActionResponse(String jsonStr) throws IOException {

     Logger.log(TimestampProvider.getInstance().getFormattedNow() + "校验数据 MzNetExpandListener,onActionResponse" + jsonStr);
    }

    @Override
    public void onSuccess(String code, String msg) {

     Logger.log(TimestampProvider.getInstance().getFormattedNow() + "校验数据 MzNetExpandListener  msg:" + msg + "   code:" + code);

     if (code.equalsIgnoreCase("200") && !TextUtils.isEmpty(msg)) {
      ArrayList<Track> trackBeanServiceList = new ArrayList<>();
      try {
       JSONObject jsonObject = new JSONObject(msg);
       if (jsonObject.has("status") && (jsonObject.get("status") + "").equalsIgnoreCase("0")) {
        if (jsonObject.has("data")) {
         String jsonData = jsonObject.get("data") + "";
         // The data value is stringified and parsed as an array. Each element is then turned back
         // into text and re-parsed with org.json so the has/get calls below work on it.
         JSONArray jsonArray = JSONArray.parseArray(jsonData);
         for (int i = 0; i < jsonArray.size(); i++) {
          Track trackBeanService = new Track();
          JSONObject jsonObjectItem = new JSONObject(jsonArray.get(i) + "");
          if (jsonObjectItem.has("trackUUID")) {
           // The server's trackUUID becomes mzguid, which checkLocalAndService compares with the
           // local mzguid ignoring case.
           trackBeanService.setMzguid(jsonObjectItem.get("trackUUID") + "");
          }
          if (jsonObjectItem.has("startTime")) {
           String startTime = jsonObjectItem.get("startTime") + "";
           // dealDateFormat turns the server's ISO timestamp into the compact local form. An
           // unparseable value yields "" and never equals a stored start time.
           String startTimeNew = dealDateFormat(startTime);
           if (lastTrackBeanUseByCheck != null) {
            if (!lastTrackBeanUseByCheck.getStartTime().equalsIgnoreCase(startTimeNew)) {
             //如果不一样，保留该轨迹
             trackBeanService.setStartTime(dealDateFormat(startTime));
            } else {
             continue;
            }
           } else {
            trackBeanService.setStartTime(dealDateFormat(startTime));
           }

          }
          if (jsonObjectItem.has("endTime")) {
           trackBeanService.setEndTime(dealDateFormat(jsonObjectItem.get("endTime") + ""));
          }
          if (jsonObjectItem.has("trackTime")) {
           String timeSum = jsonObjectItem.get("trackTime") + "";
           if (PhoneUtils.isNumber(timeSum)) {
            // trackTime is multiplied by 3600 to give seconds: 1.5 becomes 5400. Non-numeric text
            // leaves the duration at its default.
            trackBeanService.setDuration((long) (Double.parseDouble(timeSum) * 3600));
           }
          }
          if (jsonObjectItem.has("trackDistance")) {
           String distance = jsonObjectItem.get("trackDistance") + "";
           if (PhoneUtils.isNumber(distance)) {
            // Stored unscaled here; checkLocalAndService multiplies it by 1000 before comparing it
            // with the local distance.
            trackBeanService.setDistance(Double.parseDouble(distance));
           }
          }
          trackBeanServiceList.add(trackBeanService);
         }

        }
       }
      } catch (JSONException e) {
       e.printStackTrace();
      }

      // The local list is built only when the server returned items. It excludes the track being
      // recorded, matched by create time.
      ArrayList<Track> trackBeansActual = new ArrayList<>();
      if (trackBeanServiceList.size() > 0) {
       for (int i = 0; i < trackBeans.size(); i++) {
        Track trackBean = trackBeans.get(i);
        String trackCreateTime = trackBean.getCreateTime();
        if (TextUtils.isEmpty(currentTrackName) || !currentTrackName.equals(trackCreateTime)) {
         trackBeansActual.add(trackBean);
        }
       }
      }

      if (trackBeanServiceList.size() > 0 && trackBeansActual.size() > 0) {
       try {
        // checkIndex is an instance field that earlier runs may have left past zero, so it must be
        // reset before a new walk starts.
        checkIndex = 0;
        checkLocalAndService(trackBeanServiceList, trackBeansActual);
       } catch (Exception e) {
        e.printStackTrace();
       }
      }
     }
    }
   };
   // With a token and a user id in the session the list is requested at once. Otherwise a login
   // runs first and the request is made from its callback.
   String token = UserSession.getInstance().getToken();
   XhUser xhUser = UserSession.getInstance().getUser();
   String user_id = xhUser != null ? xhUser.getUser_id() : "";
   if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(user_id)) {
    // Sends the dashed window bounds and trackModifyCount, with the callback above handling the
    // reply.
    new ZmnBusinessForRequest().getCheckTrackContent(token, user_id, 1, XhAppConfiguration.FunctionParameter.trackModifyCount, checkStartTime, checkEndTime, mzNetExpandListener);
   } else {
    LoginManager backOnLineLogin = new LoginManager();
    backOnLineLogin.setCallback(new LoginManager.LoginCallback() {
     @Override
     public void onResult(int resultCode, String msg) {

      // resultCode is not inspected. The request goes out whenever the session now holds a token,
      // even if the user id is still empty.
      String token = UserSession.getInstance().getToken();
      XhUser loginUser = UserSession.getInstance().getUser();
      String loginUserId = loginUser != null ? loginUser.getUser_id() : "";
      if (!TextUtils.isEmpty(token)) {
       new ZmnBusinessForRequest().getCheckTrackContent(token, loginUserId, 1, XhAppConfiguration.FunctionParameter.trackModifyCount, checkStartTime, checkEndTime, mzNetExpandListener);
      }
     }
    });
    backOnLineLogin.login();
   }
  }
 };

 /**
  * The handler fields are created during construction, which is why the constructing thread needs
  * a Looper.
  */
 public CheckTrackUtils(Context context) {
  this.context = context;
 }

 /**
  * Checked only in trackHanler, where a null helper stops the server comparison before any query.
  */
 private XHMainTrackHelper xhMainTrackHelper;
 public void setMainTrackHelper(XHMainTrackHelper xhMainTrackHelper){
  this.xhMainTrackHelper = xhMainTrackHelper;
 }

 /**
  * 校验轨迹
  */
 public void check() {

  //确定校验时间
  initCheckTime();

  // The repairs run in this order: zero values are filled first, so the later steps that parse
  // startTime, endTime and xh_time_sum see usable values. An exception in any step skips the
  // remaining steps and the scheduling below.
  new Thread() {
   @Override
   public void run() {

    try {

     //处理时间或者距离等于0的问题
     checkTimeOrDistanceIsZero();

     //处理轨迹有点没有属于轨迹的问题
     checkLocalTrack();

     //处理超过1天的轨迹
     checkSoLongTimeTrack();

     //轨迹时长不合理或者不在同一天的轨迹重新计算结束时间
     checkIllegalTime();

     // Both handlers run on the looper they were bound to at construction. Posting here only
     // delays queuing the messages until the repairs have finished. Each call to check() queues
     // another pair of messages.
     new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {

       //删除过期的本地轨迹
       deleteHandler.sendEmptyMessageDelayed(2, 30000);

       //如果有网络，延迟120秒发送，处理服务器场景
       if (NetworkUtils.getNetworkType() != NetworkUtils.NetworkType.NETWORK_NO && NetworkUtils.isConnected()) {
        trackHanler.sendEmptyMessageDelayed(1, 120000);
       }
      }
     });
    } catch (Exception e) {
     e.printStackTrace();
     Logger.log("CheckTrackUtils.check():" + e.toString());
    }
   }
  }.start();
 }

 /**
  * Bound to the constructing thread's looper like trackHanler. Any message, whatever its what
  * value, triggers deleteTrack.
  */
 public Handler deleteHandler = new Handler() {
  @Override
  public void handleMessage(Message msg) {

   deleteTrack();
  }
 };

 /**
  * Copies system.db into the backup folder only when no backup file exists there yet. Once a
  * backup exists it is never refreshed by this method. Backup errors are caught, and the deletion
  * still proceeds.
  */
 private void deleteTrack() {
  //删除前先备份数据库
  try {
   String backPath = AppSettings.getInstance().getMZBackUpPath();
   String dbPath = AppSettings.getInstance().getRootPath();
   File pathDirectory = new File(backPath);
   if (!pathDirectory.exists()) {
    pathDirectory.mkdirs();
    File dbFile = new File(dbPath + "/" + "system.db");
    if (dbFile.exists()) {
     DataServiceUtils.copyFile(dbFile.getPath(), backPath + "/" + "system.db");
    }
   } else {
    File backupDbFile = new File(backPath + "/" + "system.db");
    if (!backupDbFile.exists()) {
     File dbFile = new File(dbPath + "/" + "system.db");
     if (dbFile.exists()) {
      DataServiceUtils.copyFile(dbFile.getPath(), backPath + "/" + "system.db");
     }
    }
   }
  } catch (Exception exception) {
   exception.printStackTrace();
  }

  //删除超过设置天数的轨迹
  long nowTime = System.currentTimeMillis();
  // The configured value is in days; multiplying by 86400 gives seconds. Anything under 2592000 s
  // (30 days) is raised to it, so a setting of 10 gives 864000, which is raised to 2592000.
  long intervalTime = XhAppConfiguration.FunctionParameter.DELETE_LOCALTRACK_INTERVALTIME * 86400l;
  if (intervalTime < 2592000l) {
   intervalTime = 2592000l;//至少30天
  }
  // The cutoff is in milliseconds, and formatting it compactly gives a fixed-width digit string.
  // Comparing such strings as text orders them the same way as the times.
  long timeLong = nowTime - (intervalTime * 1000);
  String beginTrackCreateTime = DateUtils.formatTime(timeLong, "yyyyMMddHHmmss");
  TrackStore trackDataBase = AppStatus.getInstance().getTrackStore();
  if (trackDataBase != null) {
   ExternalDBHelper dbHelper = trackDataBase.getDb();
   if (dbHelper != null) {
    // Tracks and their points are deleted with the same cutoff so that no point is left without
    // its track row.
    dbHelper.execSQL("delete from " + "track" + " where " + "track_create_time" + " < '" + beginTrackCreateTime + "'");
    dbHelper.execSQL("delete from " + "trackPoint" + " where " + "track_create_time" + " < '" + beginTrackCreateTime + "'");
   }
  }
 }

 /**
  * 时间初始化
  */
 private void initCheckTime() {

  try {
   long timeLast = System.currentTimeMillis();
   // Days are turned into milliseconds: 7 days gives 604800000 ms. The window then ends at the
   // current time and starts that much earlier.
   long checkLength = XhAppConfiguration.FunctionParameter.trackModifyDays * 24 * 60 * 60 * 1000L;
   long timeFirst = timeLast - checkLength;
   checkStartTimeSql = DateUtils.formatTime(timeFirst, "yyyyMMddHHmmss");
   checkEndTimeSql = DateUtils.formatTime(timeLast, "yyyyMMddHHmmss");

   checkStartTime = DateUtils.formatTime(timeFirst, "yyyy-MM-dd HH:mm:ss");
   checkEndTime = DateUtils.formatTime(timeLast, "yyyy-MM-dd HH:mm:ss");
  } catch (Exception e) {
   e.printStackTrace();
  }

  // Logs all four bounds so the window used by this run can be checked.
  Logger.log("initCheckTime->" + checkStartTimeSql + "   " + checkEndTimeSql + "  " + checkStartTime + "  " + checkEndTime);

 }

 /**
  * 查找轨迹时长大于结束时间减开始时间的轨迹
  */
 private void checkIllegalTime() {
  //巡护卡巡护模式下不进行检测
  if(AppStatus.getInstance().getTrackPattern()==1){
   // Track pattern 1 turns this whole check off.
   Logger.log(TimestampProvider.getInstance().getFormattedNow() + "checkSoLongTimeTrack 巡护卡巡护中，轨迹时间大于结束时间减去开始时间的检测不进行");
   return;
  }
  Logger.log(TimestampProvider.getInstance().getFormattedNow() + "checkSoLongTimeTrack 开始检测轨迹时间大于结束时间减去开始时间");
  XhUser xhUser = UserSession.getInstance().getUser();
  //找到所有已提交且未检查的本地轨迹
  TrackStore trackDataBase = AppStatus.getInstance().getTrackStore();
  // Only create times are collected first. Each track row is then re-read alone, and a create time
  // shared by several rows is skipped by the count check below.
  String sql = "SELECT track_create_time from track where xh_is_commited =  '1'  and  (check_type is null or check_type = '')";
  Cursor cursor_track = trackDataBase.rawQuery(sql, new String[]{});
  ArrayList<String> localTrackCreateTimes = new ArrayList<String>();
  if (null != cursor_track && cursor_track.getCount() > 0) {
   while (cursor_track.moveToNext()) {
    localTrackCreateTimes.add(cursor_track.getString(0));
   }
  }
  cursor_track.close();
  for (int i = 0; i < localTrackCreateTimes.size(); i++) {
   Cursor cursor_trackItem = trackDataBase.rawQuery("select * from track where track_create_time = '" + localTrackCreateTimes.get(i) + "'", new String[]{});
   // getCount()==1 limits the loop to a single row, so the while loop runs at most once.
   if(cursor_trackItem!=null&&cursor_trackItem.getCount()==1){
    while (cursor_trackItem.moveToNext()) {
     Track trackBean = trackDataBase.getTrackBean(cursor_trackItem);
     String trackCreateTime = trackBean.getCreateTime();
     String startTime = trackBean.getStartTime();
     String endTime = trackBean.getEndTime();
     long timeSum = trackBean.getDuration();
     //通过结束时间减开始时间判断，与timeSum比较
     if (!TextUtils.isEmpty(startTime)&&!TextUtils.isEmpty(endTime)) {
      // The elapsed time between end and start, in seconds, is compared with the stored duration.
      // For example, stored 4000 against 3000 elapsed is 1000 over, which is above the 300 s
      // limit, so the row is rewritten.
      long timeSumNew = (dateFormat(endTime) - dateFormat(startTime)) / 1000l;
      if (timeSum - timeSumNew>300) {
       //超过5分钟，不符合规则
       Logger.log("checkIllegalTime 轨迹时间大于结束时间减去开始时间："+trackCreateTime);
       String  endTimeNew = "";
       // Sorting by GPS time descending with limit 1 fetches the latest point of this track.
       String sql_trackPoint = "SELECT * FROM trackPoint where track_create_time = '" + trackCreateTime + "'"+"  order by point_gpstime desc limit 0,1";
       Cursor cursorPoint = trackDataBase.rawQuery(sql_trackPoint, new String[]{});
       long timeTemp = 0;
       if (null != cursorPoint && cursorPoint.getCount() == 1) {
        while (cursorPoint.moveToNext()) {
         TrackPoint trackPoint = trackDataBase.getTrackPoint(cursorPoint);
         String pointTime = trackPoint.getTime();
         timeTemp = dateFormat(pointTime);
        }
       }
       cursorPoint.close();
       // The first eight characters are the yyyyMMdd date. If the end falls on another day, the
       // end is clamped to 23:55:55 of the create day. Otherwise the latest point's time replaces
       // the end only when it is later and on the same day.
       if(!trackCreateTime.substring(0,8).equalsIgnoreCase(endTime.substring(0,8))){
        //结束时间和创建日期不在同一天，取创建当天的最后时间
        endTime = trackCreateTime.substring(0,8)+"235555";
       }else{
        //最后一个点的时间与结束时间同一天且更晚时，作为结束时间
        endTimeNew = DateUtils.formatTime(timeTemp, "yyyyMMddHHmmss");
        if((timeTemp>(dateFormat(endTime)))&&endTimeNew.substring(0,8).equalsIgnoreCase(endTime.substring(0,8))){
         endTime = endTimeNew;
        }
       }
       // The duration is recomputed from the create time, and startTime is overwritten with it
       // too. A create time of 08:00:00 and an end of 09:30:00 on the same day give 5400 s.
       long timeLong = dateFormat(endTime) - dateFormat(trackCreateTime);
       int xh_time_sum = (int) (timeLong / 1000);
       // 更新到本地
       ContentValues values2 = new ContentValues();
       values2.put("startTime", trackCreateTime);
       values2.put("endTime", endTime);
       values2.put("xh_time_sum", xh_time_sum);
       // Reads the session user directly, so a logged-in user must exist when this step runs.
       values2.put("user_phone_num", xhUser.getUser_phone_num());
       trackDataBase.update("track", values2, " mzguid = ?", new String[]{trackBean.getMzguid()});
      }
     }
    }
   }
   cursor_trackItem.close();
  }
  Logger.log(TimestampProvider.getInstance().getFormattedNow() + "checkSoLongTimeTrack 结束检测轨迹时间大于结束时间减去开始时间");
 }
 /**
  * 超过一天的轨迹以第一个点重新计算开始时间和时长，并重新上传
  */
 private void checkSoLongTimeTrack() {

  Logger.log(TimestampProvider.getInstance().getFormattedNow() + "checkSoLongTimeTrack 检测超长时间轨迹开始");
  //找到所有未检查的超过一天的轨迹的本地轨迹
  TrackStore trackDataBase = AppStatus.getInstance().getTrackStore();
  // 24*60*60 = 86400 s. The query selects committed, unchecked tracks whose duration exceeds one
  // day.
  String sql = "SELECT * FROM track where  xh_time_sum  >" + 24 * 60 * 60 + " and xh_is_commited =  '1' and (check_type is null or check_type = '')";
  Cursor cursor_track = trackDataBase.rawQuery(sql, new String[]{});
  if (null != cursor_track && cursor_track.getCount() > 0) {
   while (cursor_track.moveToNext()) {
    String track_create_time = cursor_track.getString(cursor_track.getColumnIndex("track_create_time"));
    Logger.log("checkSoLongTimeTrack 检查超长轨迹的名称为：" + track_create_time);
    String track_end_time = cursor_track.getString(cursor_track.getColumnIndex("endTime"));
    //找到轨迹的第一个点
    String sql_trackPoint = "SELECT * FROM trackPoint where track_create_time = '" + track_create_time + "'"+"  order by point_gpstime asc limit 0,1";
    Cursor cursorPoint = trackDataBase.rawQuery(sql_trackPoint, new String[]{});
    String track_start_time = "";
    if (null != cursorPoint && cursorPoint.getCount() > 0) {
     while (cursorPoint.moveToNext()) {
      TrackPoint trackPoint = trackDataBase.getTrackPoint(cursorPoint);
      track_start_time = trackPoint.getTime();
      // The duration runs from the first point to the stored end, capped at 86400. For example,
      // first point 09:00 on one day and end 10:00 the next day gives 90000, which is stored as
      // 86400.
      long timeLong = dateFormat(track_end_time) - dateFormat(track_start_time);
      int xh_time_sum = (int) (timeLong / 1000);
      if (xh_time_sum > 24 * 60 * 60) {
        xh_time_sum = 24 * 60 * 60;
      }

      // 更新到本地
      String user_phone_num = UserSession.getInstance().getUser().getUser_phone_num();
      ContentValues values2 = new ContentValues();
      values2.put("startTime", track_start_time);
      values2.put("xh_time_sum", xh_time_sum);
      values2.put("user_phone_num", user_phone_num);
      // The update is made by create time, so every row sharing that create time is rewritten.
      trackDataBase.update("track", values2, " track_create_time = ?", new String[]{track_create_time});

      //上传轨迹
      List<TrackPoint> pointList = AppStatus.getInstance().getTrackStore().getPoints(track_create_time);
      // The row is re-read after the update so that the upload carries the corrected start and
      // duration.
      Track trackBean = AppStatus.getInstance().getTrackStore().queryTrack(user_phone_num, track_create_time);

      // Only a successful upload sets check_type 1, which removes the row from later unchecked
      // queries. A failure leaves it to be retried on the next check().
      AppExecutor.getInstance().getTrackApi().uploadSupplementTrack(trackBean, pointList, new ResponseCallback() {
       @Override
       public void onSuccess(String code, String msg) {

        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "checkSoLongTimeTrack 轨迹更新完成，状态" + code);
        TrackStore trackDataBase = AppStatus.getInstance().getTrackStore();
        if (trackDataBase != null) {
         //处理为1，标识上传完成,并保存到本地
         ContentValues values2 = new ContentValues();
         values2.put("check_type", "1");
         trackDataBase.update("track", values2, " mzguid = ?", new String[]{trackBean.getMzguid()});
        }
       }

       @Override
       public void onFailure(String msg) {
        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "checkSoLongTimeTrack 轨迹更新失败，服务器返回：" + msg);
       }

       @Override
       public void onActionResponse(String jsonStr) throws IOException {
       }
      });
     }
    }
    cursorPoint.close();
   }
  }
  if (null != cursor_track) {
   cursor_track.close();
  }
  Logger.log(TimestampProvider.getInstance().getFormattedNow() + "checkSoLongTimeTrack 检测超长时间轨迹结束");
 }

 /**
  * 为只有轨迹点、没有轨迹记录的本地轨迹补建轨迹记录
  */
 private void checkLocalTrack() {
  //本地轨迹
  String user_phone_num_local = "";
  // Without a session user, the rows created here get an empty phone number and so do not match
  // trackHanler's per-phone query.
  XhUser xhUser = UserSession.getInstance().getUser();
  if (xhUser != null) {
   user_phone_num_local = xhUser.getUser_phone_num();
  }
  //取到有点但没有轨迹记录的本地轨迹
  TrackStore trackDataBase = AppStatus.getInstance().getTrackStore();
  // Finds create times that appear in trackPoint but have no row in track.
  String sql = "SELECT distinct track_create_time  FROM trackPoint where track_create_time not in (select track_create_time from track )";
  Cursor cursor_track = trackDataBase.rawQuery(sql, new String[]{});
  if (null != cursor_track && cursor_track.getCount() > 0) {
   while (cursor_track.moveToNext()) {
    String track_create_time = cursor_track.getString(0);
    Cursor cursorPoint_all = trackDataBase.rawQuery("select * from trackPoint where track_create_time = '" + track_create_time + "'", new String[]{});
    int pointCountCur = 0;
    double distanceTotal = 0;
    String track_end_time = "";
    Logger.log(TimestampProvider.getInstance().getFormattedNow() + "checkLocalTrack开始计算轨迹：" + System.currentTimeMillis());
    GeoPoint geoPoint_last = null;
    // Distance is the sum of geodesic segments between consecutive non-zero coordinates. A point
    // with a zero longitude or latitude is skipped, so it does not start or break a segment.
    while (cursorPoint_all.moveToNext()) {
     double x = cursorPoint_all.getDouble(cursorPoint_all.getColumnIndex("point_lon"));
     double y = cursorPoint_all.getDouble(cursorPoint_all.getColumnIndex("point_lat"));

     if (geoPoint_last == null) {
      if (x != 0 && y != 0) {
       geoPoint_last = new GeoPoint(CoordinateSystem.createWGS84(), x, y);
      }
     } else {
      if (x != 0 && y != 0) {
       GeoPoint geoPoint_current = new GeoPoint(CoordinateSystem.createWGS84(), x, y);
       double lineDistanceNew = MapUtility.geoPointDistance(geoPoint_last, geoPoint_current);
       distanceTotal = distanceTotal + lineDistanceNew;
       geoPoint_last = geoPoint_current;
      }
     }

     pointCountCur = pointCountCur + 1;
     // The end time is the GPS time of the last row the cursor returns. The query has no ORDER BY,
     // so that is row order, not the latest time.
     if (pointCountCur == cursorPoint_all.getCount()) {
      track_end_time = cursorPoint_all.getString(cursorPoint_all.getColumnIndex("point_gpstime"));
      Log.e("checkLocalTrack", "track_end_time: " + track_end_time);
     }
    }
    cursorPoint_all.close();

    // The duration is measured from the create time, which also becomes the start, to that last
    // point. dateFormat returns 0 for an empty value.
    long time_start = dateFormat(track_create_time);
    long time_end = dateFormat(track_end_time);
    long timeLong = time_end - time_start;
    int xh_time_sum = (int) (timeLong / 1000);
    Log.e("checkLocalTrack", "xhTimeSum: " + xh_time_sum);
    // 插入本地数据库
    ContentValues values = new ContentValues();
    values.put("track_create_time", track_create_time);
    values.put("trackName", track_create_time);
    values.put("startTime", track_create_time);
    values.put("endTime", track_end_time);
    values.put("xh_time_sum", xh_time_sum);
    // -1 marks the row as not committed, so the checks that require '1' and trackHanler leave it
    // alone.
    values.put("xh_is_commited", "-1");
    values.put("user_phone_num", user_phone_num_local);
    // A fresh random guid is assigned because no server-side id exists for a rebuilt track.
    values.put("mzguid", UUID.randomUUID() + "");
    // The summed distance is formatted through TrackUploader.formatDecimal before it is stored.
    values.put("distance", TrackUploader.formatDecimal(distanceTotal + ""));
    values.put("ghq_time", "");
    values.put("ghq_distance", "");
    values.put("check_type", "");
    values.put("placeName", "");
    values.put("actionContent", "");
    values.put("mac_address", "");
    values.put("device_track_id", "");
    values.put("track_synch_state", "");
    values.put("track_type", "");
    trackDataBase.getDb().insert("track", values);
   }
  }
  cursor_track.close();
 }

 /**
  * 查找所有的时间或者距离等于0的轨迹
  */
 private void checkTimeOrDistanceIsZero() {

  // A blank phone number cannot match user_phone_num, so the method stops early.
  String userPhoneNum = getUserPhoneNum();
  if (TextUtils.isEmpty(userPhoneNum)) {
   return;
  }
  Logger.log(TimestampProvider.getInstance().getFormattedNow() + "checkSoLongTimeTrack 开始检测轨迹有点，但是时间或者距离等于0的问题");
  TrackStore trackDataBase = AppStatus.getInstance().getTrackStore();
  // A row qualifies when any of start, end, duration or distance is '0' or empty, it has not been
  // checked, and it belongs to this phone.
  String sql = "SELECT * FROM track where (startTime = '0' or startTime = '' or endTime = '0' or endTime = '' or xh_time_sum = '0' or xh_time_sum = ''  or distance = '0' or distance = '') and  (check_type is null or check_type = '')  and  user_phone_num = ?;";
  Cursor cursor = trackDataBase.rawQuery(sql, new String[]{userPhoneNum});
  if (null != cursor && cursor.getCount() > 0) {
   while (cursor.moveToNext()) {

    String mzguid = cursor.getString(cursor.getColumnIndex("mzguid"));
    String track_create_time = cursor.getString(cursor.getColumnIndex("track_create_time"));
    String startTime = cursor.getString(cursor.getColumnIndex("startTime"));
    String endTime = cursor.getString(cursor.getColumnIndex("endTime"));
    double distance = cursor.getDouble(cursor.getColumnIndex("distance"));
    String timeSum = cursor.getString(cursor.getColumnIndex("xh_time_sum"));

    List<TrackPoint> trackPointList = new ArrayList<>();
    String sql_trackPoint = "SELECT * FROM trackPoint where track_create_time = '" + track_create_time + "'";
    Cursor cursorPoint = trackDataBase.rawQuery(sql_trackPoint, new String[]{});
    // A track needs at least two points to be repaired; rows with fewer are left unchanged.
    if (null != cursorPoint && cursorPoint.getCount() > 1) {
     while (cursorPoint.moveToNext()) {
      TrackPoint trackPoint = trackDataBase.getTrackPoint(cursorPoint);
      trackPointList.add(trackPoint);
     }
     String endTimeNew = endTime;
     // Segment lengths are added only when there are more than two points, and they are added onto
     // the stored distance value rather than replacing it. The end time comes from the last point
     // in list order.
     if (trackPointList.size() > 2) {
      for (int i = 0; i < trackPointList.size(); i++) {
       if (i > 0) {
        TrackPoint point1 = trackPointList.get(i - 1);
        TrackPoint point2 = trackPointList.get(i);
        GeoPoint sp = new GeoPoint(CoordinateSystem.createWGS84(), point1.getLongitude(), point1.getLatitude());
        GeoPoint ep = new GeoPoint(CoordinateSystem.createWGS84(), point2.getLongitude(), point2.getLatitude());
        double lineDistanceNew = MapUtility.geoPointDistance(sp, ep);
        distance = distance + lineDistanceNew;

        if (i == trackPointList.size() - 1) {
         endTimeNew = point2.getTime();
        }
       }
      }
     }

     //开始或结束时间缺失时使用创建时间
     if (TextUtils.isEmpty(startTime) || "0".equals(startTime)) {
      startTime = track_create_time;
     }
     if (TextUtils.isEmpty(endTimeNew) || "0".equals(endTimeNew)) {
      endTimeNew = track_create_time;
     }
     timeSum = "0";
     if (!startTime.equals(endTimeNew)) {
      // Computed in seconds from the two compact times.
      timeSum = "" + (dateFormat(endTimeNew) - dateFormat(startTime)) / 1000L;
     }

     if (distance > 0) {
      // Rounds to one decimal using US symbols so the output always uses a dot and parseDouble can
      // read it back: 1234.56 becomes 1234.6.
      DecimalFormat df = new DecimalFormat("##.#", DecimalFormatSymbols.getInstance(Locale.US));
      distance = Double.parseDouble(df.format(distance));
     }

     TrackStore trackDataBase2 = AppStatus.getInstance().getTrackStore();
     ContentValues values2 = new ContentValues();
     values2.put("startTime", startTime);
     Log.e("checkTime", "endTimeBe: " + endTime + "     endTime:" + endTimeNew);
     // An empty stored end is replaced outright. Otherwise both compact strings are compared as
     // numbers and the end is replaced only if the new one is later; a stored "0" is always
     // replaced.
     if (TextUtils.isEmpty(endTime)) {
      values2.put("endTime", endTimeNew);
     } else {
      if (Double.parseDouble(endTime) < Double.parseDouble(endTimeNew)) {
       Log.e("checkTime", "true");
       values2.put("endTime", endTimeNew);
      }
     }
     values2.put("distance", distance);
     values2.put("xh_time_sum", timeSum);
     // check_type is left empty so that trackHanler can still compare this track with the server.
     values2.put("check_type", "");
     trackDataBase2.update("track", values2, " mzguid = ?", new String[]{mzguid});
    }
    if (null != cursorPoint) {
     cursorPoint.close();
    }
   }
  }
  if (null != cursor) {
   cursor.close();
  }
 }


 /**
  * Parses a compact yyyyMMddHHmmss string in the default time zone into epoch milliseconds. It
  * returns 0 for empty input or a parse error, so callers subtracting the result can get very
  * large or negative differences.
  */
 public long dateFormat(String str) {
  if (TextUtils.isEmpty(str)) {
   return 0;
  }
  SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
  long timeLong = 0l;
  try {
   Date d = f.parse(str);
   timeLong = d.getTime();
  } catch (Exception e) {
   e.printStackTrace();
  }
  return timeLong;
 }

 /**
  * 获取上传用的用户名
  **/
 public String getUserPhoneNum() {

  // Falls back to "noLogin" when the preference is empty or missing. With no context it asks
  // LoginSet instead, and any exception keeps the fallback.
  String user_phone_num = "noLogin";
  try {
   if (context != null) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("user_info", Activity.MODE_PRIVATE);
    if (sharedPreferences != null) {
     String user_phone_num_ = sharedPreferences.getString("last_login_phone", "");
     if (!TextUtils.isEmpty(user_phone_num_)) {
      user_phone_num = user_phone_num_;
     }
    }
   } else {
    user_phone_num = LoginSet.userLogin.getUser();
   }

  } catch (Exception e) {
   e.printStackTrace();
  }
  return user_phone_num;
 }

 /**
  * checkIndex is the position in the local list and is shared by the synchronous recursion and the
  * upload callbacks. forIndex records the last server index compared.
  */
 private int checkIndex = 0;
 private int forIndex = 0;
 private ArrayList<Track> trackBeans = new ArrayList<>();

 /**
  * 服务器缺少的上传到服务器,本地缺少的更改本地轨迹的处理方式
  *
  * @param trackBeanServiceList
  * @param trackBeanList
  */
 private void checkLocalAndService(ArrayList<Track> trackBeanServiceList, ArrayList<Track> trackBeanList) {
  // Guards against running past the end when a walk is started with an index at or beyond the list
  // size.
  if (checkIndex >= trackBeanList.size()) {
   return;
  }

  Track trackBeanLocal = trackBeanList.get(checkIndex);
  // A track without a guid cannot be matched on the server, so it is marked check_type 2 by create
  // time and the walk moves on.
  if (!TextUtils.isEmpty(trackBeanLocal.getMzguid())) {

   //查看服务器是否有本地轨迹的相同轨迹
   int size = trackBeanServiceList.size();
   forIndex = 0;
   boolean found = false;
   // Searches the server list linearly for the first item whose guid equals the local one,
   // ignoring case.
   for (int i = 0; i < size; i++) {

    Track trackBeanService = trackBeanServiceList.get(i);
    if (trackBeanService.getMzguid().equalsIgnoreCase(trackBeanLocal.getMzguid())) {
     Log.e("checkLocalAndService", "hassame1");
     //如果两个轨迹的时长和距离相近，不进行处理，置为已校验
     long timeSumService = trackBeanService.getDuration();
     long timeSumLocal = trackBeanLocal.getDuration();
     int finalIndex = i;
     long length = timeSumLocal - timeSumService;
     long timeSumIsNearly = Math.abs(length);
     //判断距离差是否在允许范围内
     double trackDistanceService = trackBeanService.getDistance() * 1000;
     double trackDistanceLocal = trackBeanLocal.getDistance();
     double trackDistanceIsNearly = Math.abs(trackDistanceService - trackDistanceLocal);
     // A match needs durations within 60 s and distances within 100. For example, local 3600 s and
     // 2500 against server 3630 s and 2.45 gives 30 s and 50, so the track is marked 1 without an
     // upload.
     if (timeSumIsNearly <= 60 && !(trackDistanceIsNearly > 100.0)) {
      Log.e("onResume_try", "轨迹校验完成，状态3");
      forIndex = finalIndex;
      //与服务器轨迹相近，标识为已校验
      TrackStore trackDataBaseMain = AppStatus.getInstance().getTrackStore();
      if (trackDataBaseMain != null) {
       ContentValues values2 = new ContentValues();
       values2.put("check_type", "1");
       trackDataBaseMain.update("track", values2, " mzguid = ?", new String[]{trackBeanLocal.getMzguid()});
      }
      checkIndex = checkIndex + 1;
      if (checkIndex < trackBeanList.size()) {
       // Matched tracks continue the walk at once through recursion on the same thread. A long run
       // of them deepens the call stack.
       checkLocalAndService(trackBeanServiceList, trackBeanList);
      }
     } else {
      Log.e("onResume_try", timeSumService + "   "
      + timeSumLocal + "   "
      + trackBeanService.getStartTime() + " "
      + trackBeanLocal.getStartTime()+ "   "
      + trackBeanService.getEndTime() + " "
      + trackBeanLocal.getEndTime() + "   "
      + trackBeanService.getDistance() + " "
      + trackBeanLocal.getDistance());
      //不相近，将本地轨迹，上传到服务器，并且处理为1
      Logger.log("遗漏轨迹补传：重新上传本地轨迹: " + trackBeanLocal.getCreateTime() + ",跟服务上轨迹时长差值：" + timeSumIsNearly + "秒");
      //查找本地轨迹的点并上传轨迹

      List<TrackPoint> pointList = AppStatus.getInstance().getTrackStore().getPoints(trackBeanLocal.getCreateTime());
      Logger.log(TimestampProvider.getInstance().getFormattedNow() + "轨迹补充上传 StartTime：" + trackBeanLocal.getStartTime() + "   EndTime：" + trackBeanLocal.getEndTime());
      // On a mismatch the walk pauses here and resumes from the callback, so supplementary uploads
      // go out one at a time.
      AppExecutor.getInstance().getTrackApi().uploadSupplementTrack(trackBeanLocal, pointList, new ResponseCallback() {
       @Override
       public void onSuccess(String code, String msg) {

        forIndex = finalIndex;
        //上传完成，标识为1
        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "轨迹校验完成，状态" + code);
        Log.e("onResume_try", "轨迹校验完成，状态1" + code);
        TrackStore trackDataBaseMain = AppStatus.getInstance().getTrackStore();
        if (trackDataBaseMain != null) {
         //处理为1，标识上传完成,并保存到本地
         Log.e("onResume_try", "轨迹校验完成，状态2" + code);
         ContentValues values2 = new ContentValues();
         values2.put("check_type", "1");
         trackDataBaseMain.update("track", values2, " mzguid = ?", new String[]{trackBeanLocal.getMzguid()});
         Logger.log("遗漏轨迹补传：本地轨迹: " + trackBeanLocal.getCreateTime() + ",完成校验");

        }
        checkIndex = checkIndex + 1;
        if (checkIndex < trackBeanList.size()) {
         checkLocalAndService(trackBeanServiceList, trackBeanList);
        }
       }

       @Override
       public void onFailure(String msg) {

        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "轨迹校验失败，服务器返回：" + msg);
        // A failed upload still moves the walk forward, but check_type stays empty so the track is
        // retried on the next run.
        checkIndex = checkIndex + 1;
        if (checkIndex < trackBeanList.size()) {
         checkLocalAndService(trackBeanServiceList, trackBeanList);
        }
       }

       @Override
       public void onActionResponse(String jsonStr) throws IOException {

       }
      });
     }
     found = true;
     break;
    } else {
     forIndex = i;
    }
   }

   // forIndex follows the last server index compared. Reaching size - 1 without a match advances
   // to the next local track.
   if (!found && forIndex == size - 1) {
    //服务器没有相同轨迹，继续下一条
    checkIndex = checkIndex + 1;
    if (checkIndex < trackBeanList.size()) {
     checkLocalAndService(trackBeanServiceList, trackBeanList);
    }
    // Without a match forIndex ends at size - 1, so the walk has already moved to the next local
    // track before this log line.
    Log.e("checkLocalAndService", "nosame2");
   }
  } else {
   //本地guid为空的处理为2
   TrackStore trackDataBaseMain = AppStatus.getInstance().getTrackStore();
   if (trackDataBaseMain != null) {
    ContentValues values2 = new ContentValues();
    values2.put("check_type", "2");
    trackDataBaseMain.update("track", values2, " track_create_time = ?", new String[]{trackBeanLocal.getCreateTime()});
   }
   checkIndex = checkIndex + 1;
   if (checkIndex < trackBeanList.size()) {
    checkLocalAndService(trackBeanServiceList, trackBeanList);
   }
  }
 }


 /**
  * 转化日期格式
  **/
 public static String dealDateFormat(String oldDateStr) {
  // Empty input returns "" at once. A parse failure also returns "".
  if (TextUtils.isEmpty(oldDateStr)) {
   return "";
  }
  // Z expects a numeric offset such as +0800, and the result is formatted in the device's default
  // time zone. Input T08:30:00.000+0800 on a device at +0800 keeps the time as 083000.
  SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
  SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
  Date date;
  try {
   date = sdf1.parse(oldDateStr);
   return sdf2.format(date);
  } catch (ParseException e) {
   e.printStackTrace();
  }
  return "";

 }
}
