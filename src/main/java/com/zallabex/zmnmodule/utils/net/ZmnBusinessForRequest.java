/*
 * Sends the app's requests to one backend: business-table edits, event lists and handling,
 * attachment uploads, live positions, track pages, app logs and device information, plus downloads
 * of event pictures and icons. Most methods fill a NetRequest.Builder with the root host, the
 * project service, an action path from the constants at the end of the class and form parameters,
 * then pass it to the HttpHelper singleton and return its int code or string. Track paging, log
 * and info upload and attachment attributes skip the builder and post through a fresh OkHttpClient
 * with a 3 second connect timeout. Log and info upload block and read a "success" flag from the
 * reply; track paging and attachment attributes return "" at once and deliver the reply to a
 * callback.
 */
package com.zallabex.zmnmodule.utils.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import cn.dradavo.mapzone.config.APPConfiguration;

import com.alibaba.fastjson.JSONObject;
import com.calvira.dradavo.util.Logger;
import com.obs.services.model.PutObjectResult;
import com.zallabex.zmnmodule.bean.XhEventPicture;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.network3.ResponseCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Holds no instance fields, so each call stands alone and depends only on its arguments, the
 * static path constants and global configuration.
 */
public class ZmnBusinessForRequest {

  /**
   * 上传业务数据
   */
  public int uploadBusinessJson(String actionType, String structKey, String businessJson,
      String businessGUID, List<XhEventPicture> deletePictures, ResponseCallback l) {
    // Each early exit returns 0 before any request is sent: a null or empty actionType here, an
    // unknown action type below, or an empty payload after that.
    if (TextUtils.isEmpty(actionType)) {
      return 0;
    }
    // Only the argument strings are logged; the pictures to delete are not printed after their
    // label.
    Logger.log("actionType->" + actionType + "   structKey->" + structKey
        + "  businessJson->" + businessJson + "   businessGUID->" + businessGUID
        + "  deletePictures->");
    NetRequest.Builder builder = new NetRequest.Builder();
    String jsonData = "";
    // The action code picks the payload: "1" builds an add, "2" a delete by GUID, "3" an update
    // with optional picture deletions. For example, actionType "2" with GUID "g1" reaches
    // getDeleteJSONData and ignores businessJson.
    if ("1".equalsIgnoreCase(actionType)) {
      jsonData = getAddJSONData(structKey, businessJson);
    } else if ("2".equalsIgnoreCase(actionType)) {
      jsonData = getDeleteJSONData(structKey, businessGUID);
    } else if ("3".equalsIgnoreCase(actionType)) {
      jsonData = getUpdateJSONData(structKey, businessGUID, businessJson, deletePictures);
    } else {
      return 0;
    }
    // The payload helpers return null if UTF-8 encoding throws, and TextUtils.isEmpty treats null
    // as empty, so that failure also ends in 0.
    if (TextUtils.isEmpty(jsonData)) {
      return 0;
    }
    // The global isShowEventEditor flag only changes the project service, appending "/v2/"; the
    // action, the single "data" parameter and the listener stay the same in both branches.
    if (APPConfiguration.DetailSettings.isShowEventEditor) {
      builder.service(HttpConstatnt.ROOT_IP_PORT)
          .projectService(HttpConstatnt.ROOT_PROJECT_SERVICE + "/v2/")
          .actionService(XH_REGISTER_DATA_TABLE_OPT)
          .addParams("data", jsonData)
          .listener(l);
    } else {
      builder.service(HttpConstatnt.ROOT_IP_PORT)
          .projectService(HttpConstatnt.ROOT_PROJECT_SERVICE)
          .actionService(XH_REGISTER_DATA_TABLE_OPT)
          .addParams("data", jsonData)
          .listener(l);
    }
    // The int returned is whatever HttpHelper.postForForm returns for this request; the reply
    // itself goes to the listener l.
    NetRequest request = builder.build();
    return HttpHelper.getInstance().postForForm(request);
  }

  /**
   * 添加业务数据的json
   *
   * @param structKey 业务表名称
   * @param businessJson 业务数据json
   * @return 业务json
   */
  private String getAddJSONData(String structKey, String businessJson) {
    // The entity records one operation, table name plus verb plus JSON, and its toString gives the
    // text that is sent.
    UploadDataEntity lEntity = new UploadDataEntity();
    lEntity.add(structKey, "add", businessJson);

    String data = null;
    try {
      // getBytes uses the platform default charset, which is UTF-8 on Android, so the round trip
      // leaves the text unchanged; URLEncoder then turns spaces into '+' and non-ASCII characters
      // into %XX bytes. Null is returned if encoding throws.
      data = URLEncoder.encode(new String(lEntity.toString().getBytes(), "UTF-8"), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return data;
  }

  /**
   * 删除业务数据的JSON
   *
   * @param structKey 业务表名称
   * @param businessGUID 业务数据的GUID
   * @return 业务数据的json
   */
  private String getDeleteJSONData(String structKey, String businessGUID) {
    UploadDataEntity lEntity = new UploadDataEntity();
    // The delete payload puts the GUID into single quotes with an unquoted key, for example "abc"
    // gives {GUID:'abc'}; a null GUID becomes the text {GUID:'null'}.
    String businessJson = "{GUID:'" + businessGUID + "'}";
    lEntity.add(structKey, "delete", businessJson);
    String data = null;
    try {
      data = URLEncoder.encode(new String(lEntity.toString().getBytes(), "UTF-8"), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return data;
  }

  /**
   * 更新业务数据的json
   *
   * @param structKey 业务表名称
   * @param businessGUID 业务数据的GUID
   * @param businessJson 业务数据的json
   * @param deletePictures 删除的图片列表
   * @return 业务数据的json
   */
  private String getUpdateJSONData(String structKey, String businessGUID, String businessJson,
      List<XhEventPicture> deletePictures) {
    // Only the file names are joined, with the directories dropped by File.getName: pictures
    // "/a/1.jpg" and "/b/2.png" give "1.jpg,2.png".
    String picName = "";
    if (deletePictures != null && deletePictures.size() > 0) {
      for (XhEventPicture p : deletePictures) {
        picName += new File(p.getXh_event_picture_name()).getName() + ",";
      }
      // Drops the comma left after the last name; the size check above ensures at least one comma
      // exists here.
      picName = picName.substring(0, picName.length() - 1);
    }

    UploadDataEntity lEntity = new UploadDataEntity();
    lEntity.add(structKey, "update", businessJson);
    // The delete-picture entry is added only when there is at least one name, keyed by the
    // record's GUID, next to the update operation.
    if (picName != null && !picName.equals("")) {
      lEntity.addDeletePicture(businessGUID, picName);
    }
    String data = null;
    try {
      data = URLEncoder.encode(new String(lEntity.toString().getBytes(), "UTF-8"), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return data;
  }

  /**
   * 根据授权码获取业务json
   */
  public String getBusinessJson(String key) {
    // Runs synchronously through getSync with a null listener, so the caller's thread waits for
    // the reply; an IOException is printed and turned into "".
    NetRequest.Builder builder = new NetRequest.Builder();
    builder.service(HttpConstatnt.ROOT_IP_PORT)
        .projectService(HttpConstatnt.ROOT_PROJECT_SERVICE)
        .actionService(XH_REGISTER_GET_BUSINESS_JSON)
        .addParams("key", key)
        .listener(null);

    NetRequest request = builder.build();
    try {
      return HttpHelper.getInstance().getSync(request);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * 下载业务附件图片
   */
  public boolean downBusinessEventPic(String xh_event_picture_name, String xh_event_picture_path) {
    // Both the server-side picture name and the local folder are required; either one empty
    // returns false without touching the disk.
    if (TextUtils.isEmpty(xh_event_picture_name) || TextUtils.isEmpty(xh_event_picture_path)) {
      return false;
    }

    // 先创建文件夹
    File fileHome = new File(xh_event_picture_path);
    // The result of mkdirs is ignored; if the folder cannot be made, opening the output file below
    // throws and the method returns false.
    if (!fileHome.exists()) {
      fileHome.mkdirs();
    }

    int byteread;
    InputStream inStream = null;
    FileOutputStream fs = null;
    byte[] buffer = new byte[2048];
    // 流关闭失败时也视为下载失败
    boolean success = false;
    try {
      // This overload takes the picture name itself rather than a NetRequest.
      inStream = HttpHelper.getInstance().DownloadFile(xh_event_picture_name);
      // The slice keeps the leading slash: "up/ev/p1.jpg" gives "/p1.jpg", which is joined to the
      // folder to make ".../p1.jpg". A name without any slash makes lastIndexOf return -1,
      // substring throws, and the catch returns false.
      String fileName = xh_event_picture_name.substring(xh_event_picture_name.lastIndexOf("/"),
          xh_event_picture_name.length());
      File file = new File(xh_event_picture_path + fileName);
      // Any file already at that path is removed first, so the result holds only the newly
      // downloaded bytes.
      if (file.exists()) {
        file.delete();
      }
      fs = new FileOutputStream(file);
      // Copies in 2048-byte chunks until read returns -1 at end of stream.
      while (((byteread = inStream.read(buffer)) != -1)) {
        fs.write(buffer, 0, byteread);
      }
      fs.flush();
      // success becomes true only after the whole copy and the flush; the finally block can still
      // set it back to false.
      success = true;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Both closes share one try, so if closing the input throws, the output close is skipped and
      // the download counts as failed.
      try {
        if (inStream != null) {
          inStream.close();
        }
        if (fs != null) {
          fs.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
        success = false;
      }
    }
    return success;
  }

  /**
   * 下载图标
   */
  public boolean downloadIcon(String iconName, String savePath) {
    if (TextUtils.isEmpty(iconName) || TextUtils.isEmpty(savePath)) {
      return false;
    }
    NetRequest.Builder builder = new NetRequest.Builder();
    // The icon is fetched by path alone, with no form parameters: iconName "a.png" gives the
    // action "businessIco/a.png".
    builder.service(HttpConstatnt.ROOT_IP_PORT)
        .projectService(HttpConstatnt.ROOT_PROJECT_SERVICE)
        .actionService(XH_REGISTER_GET_BUSINESS_ICON + iconName)
        .listener(null);
    NetRequest request = builder.build();

    InputStream inputStream = null;
    FileOutputStream fileOutputStream = null;
    // 流关闭失败时也视为下载失败
    boolean success = false;
    try {
      // This overload downloads through the prepared NetRequest rather than a bare name.
      inputStream = HttpHelper.getInstance().DownloadFile(request);
      // savePath is joined to iconName with no separator, so it must end with one: "/data/icons/"
      // + "a.png" gives "/data/icons/a.png", while "/data/icons" gives "/data/iconsa.png".
      File file = new File(savePath + iconName);
      if (file.exists()) {
        file.delete();
      }
      // decodeStream returns null when the bytes are not a decodable image; compress then throws a
      // NullPointerException, which the catch turns into false.
      Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
      fileOutputStream = new FileOutputStream(file);
      // The icon is always written as PNG whatever its source format; PNG is lossless, so the
      // quality value 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
      // The streams are also closed in finally; closing them here first lets success depend on a
      // normal close.
      inputStream.close();
      fileOutputStream.flush();
      fileOutputStream.close();
      success = true;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // A failing input close resets success to false, while a failing output close is only
      // printed and leaves success as it was.
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
          success = false;
        }
      }
      if (fileOutputStream != null) {
        try {
          fileOutputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return success;
  }

  /**
   * 上传事件的附件
   *
   * @param token 用户token
   * @param xh_event_code 事件uuid
   * @param xh_event_picture_type 照片和语音的类型
   * @param xh_event_picture_path 照片和语音的路径
   * @param l 网络回调
   * @return 200 表示成功。其他值为失败。
   */
  public int uploadAdjunctFile(String token, String xh_event_code, String xh_event_picture_type,
      String xh_event_picture_path, ResponseCallback l) {
    // Without a local file path, 0 is returned and nothing is sent; otherwise a multipart upload
    // carries token, attachType, eventCode and the file, and the code comes from
    // HttpHelper.uploadFile.
    if (TextUtils.isEmpty(xh_event_picture_path)) {
      return 0;
    }

    NetRequest.Builder builder = new NetRequest.Builder();
    builder.service(HttpConstatnt.ROOT_IP_PORT)
        .projectService(HttpConstatnt.ROOT_PROJECT_SERVICE)
        .actionService(XH_WEB_FUNCTION_UPLOAD_ATTACHMENT)
        .addParams("token", token)
        .addParams("attachType", xh_event_picture_type)
        .addParams("eventCode", xh_event_code)
        .file(new File(xh_event_picture_path))
        .listener(l);

    NetRequest request = builder.build();

    return HttpHelper.getInstance().uploadFile(request);
  }

  /**
   * 上传事件的附件（同步执行）
   *
   * @param token 用户token
   * @param xh_event_code 事件uuid
   * @param xh_event_picture_type 照片和语音的类型
   * @param xh_event_picture_path 照片和语音的路径
   * @param l 网络回调
   * @return 上传结果，路径为空时返回空字符串
   */
  public String uploadAdjunctFileExecute(String token, String xh_event_code,
      String xh_event_picture_type, String xh_event_picture_path, ResponseCallback l) {
    // Same request as uploadAdjunctFile, but sent through uploadFileExecute, which returns a
    // string; an empty path yields "".
    if (TextUtils.isEmpty(xh_event_picture_path)) {
      return "";
    }

    NetRequest.Builder builder = new NetRequest.Builder();
    builder.service(HttpConstatnt.ROOT_IP_PORT)
        .projectService(HttpConstatnt.ROOT_PROJECT_SERVICE)
        .actionService(XH_WEB_FUNCTION_UPLOAD_ATTACHMENT)
        .addParams("token", token)
        .addParams("attachType", xh_event_picture_type)
        .addParams("eventCode", xh_event_code)
        .file(new File(xh_event_picture_path))
        .listener(l);

    NetRequest request = builder.build();
    Logger.log(TimestampProvider.getInstance().getFormattedNow()
        + "开始执行上传事件的附件");
    return HttpHelper.getInstance().uploadFileExecute(request);
  }

  /**
   * 获取事件列表
   *
   * @param token 用户token
   * @param org_bh 机构标识
   * @param event_type 事件类型
   * @param pagenum 页码
   * @param rowsnum 每页条数
   * @param handle_type 处置状态
   * @param l 网络请求回调
   * @return 请求编码
   */
  public int getEventList(String token, String org_bh, String event_type, String pagenum,
      String rowsnum, String handle_type, String start_date, String end_date,
      ResponseCallback l) {
    // Sends six form fields (token, org_bh, event_type, pagenum, rowsnum, handle_type) to
    // getEventList.do, all as given, including nulls.
    NetRequest.Builder builder = new NetRequest.Builder();
    builder.service(HttpConstatnt.ROOT_IP_PORT)
        .projectService(HttpConstatnt.ROOT_PROJECT_SERVICE)
        .actionService(XH_GET_EVENT_LIST)
        .addParams("token", token)
        .addParams("org_bh", org_bh)
        .addParams("event_type", event_type)
        .addParams("pagenum", pagenum)
        .addParams("rowsnum", rowsnum)
        .addParams("handle_type", handle_type)
        .listener(l);
    // The token is left out of this log line.
    Log.i("params", "org_bh: " + org_bh + "," + "event_type: " + event_type + "," + "pagenum:"
        + pagenum + "," + "rowsnum:" + rowsnum + "," + "handle_type:" + handle_type);
    NetRequest request = builder.build();
    return HttpHelper.getInstance().postForForm(request);
  }

  /**
   * 获取事件列表
   *
   * @param token 用户token
   * @param org_bh 机构标识
   * @param event_type 事件类型
   * @param pagenum 页码
   * @param rowsnum 每页条数
   * @param handle_type 处置状态
   * @param start_date 开始日期
   * @param end_date 结束日期
   * @param l 网络请求回调
   * @return 请求编码
   */
  public int getEventList2(String token, String org_bh, String event_type, String pagenum,
      String rowsnum, String handle_type, String start_date, String end_date,
      ResponseCallback l) {
    NetRequest.Builder builder = new NetRequest.Builder();
    // The flag picks between the "v3.5.1/v2" and "v3.5.1" list paths; both branches send the same
    // eight fields, including start_date and end_date.
    if (APPConfiguration.DetailSettings.isShowEventEditor) {
      builder.service(HttpConstatnt.ROOT_IP_PORT)
          .projectService(HttpConstatnt.ROOT_PROJECT_SERVICE)
          .actionService(XH_GET_EVENT_LIST_351_v2)
          .addParams("token", token)
          .addParams("org_bh", org_bh)
          .addParams("event_type", event_type)
          .addParams("pagenum", pagenum)
          .addParams("rowsnum", rowsnum)
          .addParams("handle_type", handle_type)
          .addParams("start_date", start_date)
          .addParams("end_date", end_date)
          .listener(l);
    } else {
      builder.service(HttpConstatnt.ROOT_IP_PORT)
          .projectService(HttpConstatnt.ROOT_PROJECT_SERVICE)
          .actionService(XH_GET_EVENT_LIST_351)
          .addParams("token", token)
          .addParams("org_bh", org_bh)
          .addParams("event_type", event_type)
          .addParams("pagenum", pagenum)
          .addParams("rowsnum", rowsnum)
          .addParams("handle_type", handle_type)
          .addParams("start_date", start_date)
          .addParams("end_date", end_date)
          .listener(l);
    }
    NetRequest request = builder.build();
    Logger.log(TimestampProvider.getInstance().getFormattedNow()
        + "开始执行事件列表的下载");
    return HttpHelper.getInstance().postForForm(request);
  }

  /**
   * 事件处置工单提交
   *
   * @param token 用户token
   * @param event_uuid 事件UUID
   * @param event_type 事件类型
   * @param handle_type 处置状态
   * @param handle_describe 事件描述
   * @param handle_time 处置时间
   * @param handle_user 处置人
   * @param l 网络回调
   * @return 200 表示成功。其他值为失败。
   */
  public int eventHandle(String token, String event_uuid, String event_type, String handle_type,
      String handle_describe, String handle_time, String handle_user, ResponseCallback l) {
    // Posts the handling record as seven form fields to eventHandle.do; handle_time and the other
    // values are sent exactly as the caller formats them.
    NetRequest.Builder builder = new NetRequest.Builder();
    builder.service(HttpConstatnt.ROOT_IP_PORT)
        .projectService(HttpConstatnt.ROOT_PROJECT_SERVICE)
        .actionService(XH_EVENT_HANDLE)
        .addParams("token", token)
        .addParams("event_uuid", event_uuid)
        .addParams("event_type", event_type)
        .addParams("handle_type", handle_type)
        .addParams("handle_describe", handle_describe)
        .addParams("handle_time", handle_time)
        .addParams("handle_user", handle_user)
        .listener(l);

    NetRequest request = builder.build();
    Logger.log(TimestampProvider.getInstance().getFormattedNow()
        + "开始执行事件处置接口");
    return HttpHelper.getInstance().postForForm(request);
  }

  /**
   * 实时上传位置
   *
   * @param token 用户token
   * @param position 位置信息
   * @param distance 距离
   * @param time 时间
   * @param status 上传状态
   * @param l 回调
   * @return 200 表示成功。其他值为失败。
   */
  public int sendUserPosition(String token, String position, String distance, String time,
      String status, ResponseCallback l) {
    // Position, distance, time and status are sent as plain strings, with no parsing or validation
    // here.
    NetRequest.Builder builder = new NetRequest.Builder();
    builder.service(HttpConstatnt.ROOT_IP_PORT)
        .projectService(HttpConstatnt.ROOT_PROJECT_SERVICE)
        .actionService(XH_SEND_USER_POSITION_351)
        .addParams("token", token)
        .addParams("position", position)
        .addParams("distance", distance)
        .addParams("time", time)
        .addParams("status", status)
        .listener(l);
    NetRequest request = builder.build();
    Logger.log(TimestampProvider.getInstance().getFormattedNow()
        + "sendUserPosition.do接口实时位置上传");
    return HttpHelper.getInstance().postForForm(request);
  }

  /**
   * 分页查询巡检轨迹
   *
   * @param token 用户token
   * @param userId 用户ID
   * @param pagenum 当前页码
   * @param rowsnum 每页条数
   * @param startTime 开始时间
   * @param endTime 结束时间
   * @param listener 回调
   */
  public String getCheckTrackContent(String token, String userId, int pagenum, int rowsnum,
      String startTime, String endTime, ResponseCallback listener) {
    // An empty token returns "" with no request. The method always returns "" right away; the
    // reply comes later through listener.onSuccess on OkHttp's callback thread.
    if (TextUtils.isEmpty(token)) {
      return "";
    }
    // A new client is made for each call, with only the connect timeout changed from OkHttp's
    // defaults.
    OkHttpClient okHttpClient = new OkHttpClient.Builder()
        .connectTimeout(3000, TimeUnit.MILLISECONDS)
        .build();
    // 上行路径
    final String actionService =
        HttpConstatnt.ROOT_IP_PORT + "/" + HttpConstatnt.ROOT_PROJECT_SERVICE + "/track/page";
    // 创建Mutipart
    MultipartBody.Builder multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
    // pagenum and rowsnum are turned into decimal text: page 2 with 20 rows sends "2" and "20".
    multipartBody.addFormDataPart("token", token);
    multipartBody.addFormDataPart("userId", userId);
    multipartBody.addFormDataPart("pagenum", pagenum + "");
    multipartBody.addFormDataPart("rowsnum", rowsnum + "");
    multipartBody.addFormDataPart("startTime", startTime);
    multipartBody.addFormDataPart("endTime", endTime);
    // 构建Request
    Request.Builder requestBuilder = new Request.Builder();
    // 把请求参数给到构建请求的工具
    Call call = okHttpClient.newCall(
        requestBuilder.url(actionService).post(multipartBody.build()).build());
    //异步请求并设置回调函数
    call.enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        //请求失败时候的回调
        Log.e("obsUploadAdjunct", e.toString());
      }

      // listener is called for every HTTP status, errors included, with the status as text and the
      // body read in full; onFailure above only logs and never reaches listener.
      @Override
      public void onResponse(Call call, Response response) throws IOException {
        //请求成功时候的回调
        listener.onSuccess(response.code() + "", response.body().string());
        Log.e("obsUploadAdjunct", response.message());
      }
    });
    return "";
  }

  /**
   * 巡检日志上传
   *
   * @param authId 授权码
   * @param appName 应用名称
   * @param phoneNumber 手机号码
   * @param file 日志文件
   * @param token token值
   * @param userId 用户ID
   * @param userName 用户名称
   * @param logContent 日志内容
   * @param adjunctName 附件名称
   * @param appId 应用ID
   */
  public boolean uploadAppLog(String authId, String appName, String phoneNumber, File file,
      String token, String userId, String userName, String logContent, String adjunctName,
      String appId) {
    // result stays false unless a 200 reply carries "success": true; any exception in the block is
    // caught and leaves it false.
    boolean result = false;
    try {
      // The URL is ROOT_IP_PORT followed directly by XH_SEND_LOG, which begins with "/", without
      // the project service that the builder-based calls use.
      OkHttpClient okHttpClient = new OkHttpClient.Builder()
          .connectTimeout(3000, TimeUnit.MILLISECONDS)
          .build();
      // 上行路径
      final String actionService =
          HttpConstatnt.ROOT_IP_PORT + ZmnBusinessForRequest.XH_SEND_LOG;
      // 创建mulitipartBody,用于发起请求
      MultipartBody.Builder multipartBody = new MultipartBody.Builder();
      // 设置数据类型为multipart
      multipartBody.setType(MultipartBody.FORM);
      // 创建 文件类型 的RequestBody
      RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
      // 多个文件传输怎么办 往这里数组，这个form表单中添加多个file参数
      multipartBody.addFormDataPart("file", file.getName(), requestBody);
      // 添加其他类型的参数
      multipartBody.addFormDataPart("authId", authId);
      // Text fields follow the file part in the same multipart form; the file part is labelled
      // with media type multipart/form-data and the file's own name.
      multipartBody.addFormDataPart("appName", appName);
      multipartBody.addFormDataPart("phoneNumber", phoneNumber);
      multipartBody.addFormDataPart("token", token);
      multipartBody.addFormDataPart("userId", userId);
      multipartBody.addFormDataPart("userName", userName);
      multipartBody.addFormDataPart("logContent", logContent);
      multipartBody.addFormDataPart("adjunctName", adjunctName);
      multipartBody.addFormDataPart("appId", appId);
      // 构建Request
      Request.Builder requestBuilder = new Request.Builder();
      // 把请求参数给到构建请求的工具
      Call call = okHttpClient.newCall(
          requestBuilder.url(actionService).post(multipartBody.build()).build());
      //发起同步请求
      Response r = call.execute();
      // call.execute() above blocks until the response headers arrive, so this method runs
      // synchronously on the caller's thread.
      int code = r.code();
      Logger.log(TimestampProvider.getInstance().getFormattedNow() + "日志上传code：" + code);

      // The body is read and parsed only for status 200. A body that is not a JSON object, or a
      // "success" value that is not a boolean, throws and falls to the catch, leaving result
      // false.
      if (code == 200) {
        String res = r.body().string();
        Logger.log("uploadAppLog response.body().string():" + res);
        JSONObject resJson = JSONObject.parseObject(res);
        if (resJson.containsKey("success")) {
          result = (boolean) resJson.get("success");
          if (result) {
            Logger.log(
                TimestampProvider.getInstance().getFormattedNow() + "uploadAppLog 日志上传成功" + file.getName());
          } else {
            Logger.log(
                TimestampProvider.getInstance().getFormattedNow() + "uploadAppLog 日志上传失败" + file.getName());
          }
        } else {
          Logger.log(
              TimestampProvider.getInstance().getFormattedNow() + "uploadAppLog 日志上传失败" + file.getName());
        }
      } else {
        Logger.log(
            TimestampProvider.getInstance().getFormattedNow() + "uploadAppLog 日志上传失败" + file.getName());
        // On a non-200 status the response is closed without reading its body.
        r.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * 软件信息上传
   *
   * @param authId 授权码
   * @param appId 包名
   * @param userId 用户ID
   * @param phoneNumber 手机号码
   * @param userName 用户名称
   * @param deviceId 手机唯一识别码
   * @param deviceModel 设备型号
   * @param deviceBrand 设备品牌
   * @param uiVersion UI版本
   * @param systemVersion 系统版本
   * @param androidVersion android系统版本
   * @param appVersion app版本号
   * @param exInfo 附加信息
   * @param token 令牌
   */
  public boolean uploadAppInfo(String authId, String appId, String userId, String phoneNumber,
      String userName, String deviceId, String deviceModel, String deviceBrand, String uiVersion,
      String systemVersion, String androidVersion, String appVersion, String exInfo,
      String token) {
    // Same synchronous pattern as uploadAppLog, but the fields go in a URL-encoded form body
    // instead of multipart, and every failure path sets result to false explicitly.
    boolean result = false;
    // 日志打印
    Logger.log("上传信息：uploadAppInfo->" + authId);
    Logger.log("上传信息：uploadAppInfo->" + appId);
    Logger.log("上传信息：uploadAppInfo->" + userId);
    Logger.log("上传信息：uploadAppInfo->" + phoneNumber);
    Logger.log("上传信息：uploadAppInfo->" + userName);
    Logger.log("上传信息：uploadAppInfo->" + deviceId);
    Logger.log("上传信息：uploadAppInfo->" + deviceModel);
    Logger.log("上传信息：uploadAppInfo->" + deviceBrand);
    Logger.log("上传信息：uploadAppInfo->" + uiVersion);
    Logger.log("上传信息：uploadAppInfo->" + systemVersion);
    Logger.log("上传信息：uploadAppInfo->" + androidVersion);
    Logger.log("上传信息：uploadAppInfo->" + appVersion);
    // Each field is logged in argument order on its own line, all with the same prefix, so the
    // lines can only be told apart by position.
    Logger.log("上传信息：uploadAppInfo->" + exInfo);
    // 令牌不写入日志
    Logger.log("上传信息：uploadAppInfo->" + (TextUtils.isEmpty(token) ? "" : "***"));
    try {
      OkHttpClient okHttpClient = new OkHttpClient.Builder()
          .connectTimeout(3000, TimeUnit.MILLISECONDS)
          .build();
      // 上行路径
      final String actionService =
          HttpConstatnt.ROOT_IP_PORT + ZmnBusinessForRequest.XH_SEND_APPINFO;
      Logger.log("上传信息：" + actionService);
      // Fourteen fields are posted in the order of the method's arguments, with the token last.
      FormBody formBody = new FormBody.Builder()
          .add("authId", authId)
          .add("appId", appId)
          .add("userId", userId)
          .add("phoneNumber", phoneNumber)
          .add("userName", userName)
          .add("deviceId", deviceId)
          .add("deviceModel", deviceModel)
          .add("deviceBrand", deviceBrand)
          .add("uiVersion", uiVersion)
          .add("systemVersion", systemVersion)
          .add("androidVersion", androidVersion)
          .add("appVersion", appVersion)
          .add("exInfo", exInfo)
          .add("token", token)
          .build();
      // 构建Request
      Request.Builder requestBuilder = new Request.Builder();
      // 把请求参数给到构建请求的工具
      Call call = okHttpClient.newCall(
          requestBuilder.url(actionService).post(formBody).build());
      //发起同步请求
      Response r = call.execute();
      int code = r.code();
      Logger.log(TimestampProvider.getInstance().getFormattedNow() + "软件信息上传code：" + code);
      // As in uploadAppLog, only a 200 reply with a boolean "success" member can make result true.
      if (code == 200) {
        String res = r.body().string();
        Logger.log("uploadAppLog response.body().string():" + res);
        JSONObject resJson = JSONObject.parseObject(res);
        if (resJson.containsKey("success")) {
          result = (boolean) resJson.get("success");
          if (result) {
            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "uploadAppInfo 软件信息上传成功");
          } else {
            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "uploadAppInfo 软件信息上传失败");
          }
        } else {
          Logger.log(TimestampProvider.getInstance().getFormattedNow() + "uploadAppInfo 软件信息上传失败");
          result = false;
        }
      } else {
        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "uploadAppInfo 软件信息上传失败");
        r.close();
        result = false;
      }
    } catch (Exception e) {
      Logger.log("uploadAppInfo Exception :" + e.getMessage());
      e.printStackTrace();
      result = false;
    }
    return result;
  }

  /**
   * 上传事件附件的属性信息
   *
   * @param token 用户token
   * @param eventCode 事件uuid
   * @param fileType 照片和语音的类型
   * @param putObjectResult OBS上传结果
   * @param listener 网络回调
   * @return 空字符串，结果通过回调返回
   */
  public String obsUploadAdjunctFileExecute(String token, String eventCode, String fileType,
      PutObjectResult putObjectResult, ResponseCallback listener) {
    // Registers an attachment already stored through the storage client: the object key from
    // putObjectResult is sent as filePath, with sourceType fixed at "2". Returns "" at once; the
    // reply goes to listener.
    OkHttpClient okHttpClient = new OkHttpClient.Builder()
        .connectTimeout(3000, TimeUnit.MILLISECONDS)
        .build();
    // 上行路径
    final String actionService =
        HttpConstatnt.ROOT_IP_PORT + "/" + HttpConstatnt.ROOT_PROJECT_SERVICE
            + "/event/file/attribute/add";
    // The path is built by hand as host + "/" + project service + "/event/file/attribute/add"
    // rather than from the constants below.
    Logger.log("附件上传地址 :" + actionService);
    // 创建Mutipart
    MultipartBody.Builder multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
    multipartBody.addFormDataPart("token", token);
    multipartBody.addFormDataPart("fileType", fileType);
    multipartBody.addFormDataPart("eventCode", eventCode);
    multipartBody.addFormDataPart("filePath", putObjectResult.getObjectKey());
    multipartBody.addFormDataPart("sourceType", "2");
    // 令牌不写入日志
    Logger.log("附件上传token :" + (TextUtils.isEmpty(token) ? "" : "***"));
    Logger.log("附件上传fileType :" + fileType);
    Logger.log("附件上传eventCode :" + eventCode);
    Logger.log("附件上传filePath :" + putObjectResult.getObjectKey());
    Logger.log("附件上传sourceType :" + "2");
    // 构建Request
    Request.Builder requestBuilder = new Request.Builder();
    // 把请求参数给到构建请求的工具
    Call call = okHttpClient.newCall(
        requestBuilder.url(actionService).post(multipartBody.build()).build());
    //异步请求并设置回调函数
    call.enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        //请求失败时候的回调
        Log.e("obsUploadAdjunct", e.toString());
      }

      // listener receives the status code and the body for every HTTP status; a network failure is
      // only logged in onFailure.
      @Override
      public void onResponse(Call call, Response response) throws IOException {
        //请求成功时候的回调
        listener.onSuccess(response.code() + "", response.body().string());
        Log.e("obsUploadAdjunct", response.message());
      }
    });
    return "";
  }

  // 事件列表下载
  public static final String XH_GET_EVENT_LIST = "getEventList.do";
  /**
   * Versioned event-list paths, relative to the project service; getEventList2 picks between this
   * one and the "v2" path below according to isShowEventEditor.
   */
  public static final String XH_GET_EVENT_LIST_351 = "v3.5.1/getEventList.do";
  public static final String XH_GET_EVENT_LIST_351_v2 = "v3.5.1/v2/getEventList.do";

  // 事件处置提交
  public static final String XH_EVENT_HANDLE = "eventHandle.do";

  // 实时位置上传
  public static final String XH_SEND_USER_POSITION_351 = "v3.5.1/sendUserPosition.do";

  // 巡检日志与软件信息上传
  public static String XH_SEND_LOG = "/patrol/mobile/app/uploadAppLog";
  /**
   * This path and XH_SEND_LOG above begin with "/" and are added straight onto ROOT_IP_PORT; both
   * are non-final, so assigning them at runtime changes where log and info uploads are posted.
   */
  public static String XH_SEND_APPINFO = "/patrol/mobile/app/uploadAppInfo";
  // 根据授权码查业务json
  public static final String XH_REGISTER_GET_BUSINESS_JSON = "v2/getBusinessJson.do";
  // 根据授权码查询到的图标
  public static final String XH_REGISTER_GET_BUSINESS_ICON = "businessIco/";
  // 业务表的事件上传
  public static final String XH_REGISTER_DATA_TABLE_OPT = "dataTableOpt.do";
  // 网页功能 -- 上传附件
  public static final String XH_WEB_FUNCTION_UPLOAD_ATTACHMENT = "uploadAttach.do";
}
