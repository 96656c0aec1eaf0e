/*
 * Fetches the logged-in user's profile with the stored token and the sysbh string resource, checks
 * it, and spreads its contents into shared static state. That state includes UserManager's cached
 * user, LoginSet.userLogin, XhAppConfiguration switches and parameters, AdjunctUtil size limits,
 * CloudConstant settings and an AppSettings map token. The Activity entry point reports every
 * failure and the parsed remote layer version through LoginInfoCallBack. The no-argument entry
 * point reports nothing and instead goes on to initEasemob, which starts the call kit and uploads
 * today's usage. Both read the cached user before replacing it, so its layer version carries over.
 */
package com.zallabex.zmnmodule.helper;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.util.FileUtils;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.cloudstorage.CloudConstant;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.NetworkUtils;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.helper.user_status.UserManager;
import com.zallabex.zmnmodule.utils.TagUtils;
import com.zallabex.zmnmodule.utils.XhAppConfiguration;
import com.zallabex.zmnmodule.utils.hxim.EMUtils;
import com.zallabex.zmnmodule.utils.net.MzNetExpandListener;
import com.zallabex.zmnmodule.utils.net.NetManager;
import com.zallabex.zmnmodule.utils.weight.DownloadConditionUtils;
import com.zallabex.zmnmodule.utils.weight.UploadDataUtil;

import java.io.IOException;

import main.java.com.mz_map_adjunct.utils.AdjunctUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoHelper {
    /**
     * Shared instance, created by getUInstance on first use. That method does no locking.
     */
    public static UserInfoHelper userInfoHelper;
    /**
     * Passed as the state argument of setRemoteVersion, so receivers can compare against success
     * and failure.
     */
    public static String success = "success";
    public static String failure = "failure";

    public static UserInfoHelper getUInstance() {
        if (userInfoHelper == null) {
            userInfoHelper = new UserInfoHelper();
        }
        return userInfoHelper;
    }

    /**
     * Each failure branch here calls back with remoteLayerV -1, failure and a message. The network
     * check runs first, so nothing is requested offline.
     */
    public void getUserInfo(Activity activity, LoginInfoCallBack callBack) {
        if (DownloadConditionUtils.getInstance().isNetConditionNotOkNoDialog(activity)) {
            callBack.setRemoteVersion(-1, UserInfoHelper.failure, "获取用户信息失败，请重新登录。");
            return;
        }
        NetManager.getInstance().getUserForRequest().getUserInfo(UserManager.getInstance().getUserToken(), activity.getResources().getString(R.string.sysbh), new MzNetExpandListener() {
            @Override
            public void onActionResponse(String status, String msg) {
                Logger.log(TagUtils.getInstance().getTAG() + "获取用户信息成功");
                XhUser user;
                Log.e("onActionResponse", "onActionResponse");
                // oldUser is used without a null check, so a user must already be cached by
                // UserManager. Its credentials are copied into LoginSet.userLogin before the new
                // reply is even parsed.
                XhUser oldUser = UserManager.getInstance().getXhUser();
                LoginSet.userLogin.setLoginInfo(oldUser);
                LoginSet.userLogin.setUser(oldUser.getUser());
                LoginSet.userLogin.setPwd(oldUser.getPwd());
                user = UploadDataUtil.getUser(msg);
                if (user == null) {
                    callBack.setRemoteVersion(-1, UserInfoHelper.failure, "获取用户信息失败，请重新登录。");
                    return;
                }
                // A profile missing any of the four id/org fields is rejected before any shared
                // state is updated.
                if (TextUtils.isEmpty(user.getUser_id()) ||
                        TextUtils.isEmpty(user.getOrg_id()) ||
                        TextUtils.isEmpty(user.getOrg_bh()) ||
                        TextUtils.isEmpty(user.getOrg_name())) {
                    callBack.setRemoteVersion(-1, UserInfoHelper.failure, "获取用户信息失败，缺失用户信息会影响功能使用，请重新登录。");
                    return;
                }
                // Keeps the old layer version in the stored user. The server's value is only
                // parsed below and handed to the callback, so the caller can compare the two.
                UserManager.getInstance().updateXhUserFromJsonUseOldLayerV(msg, oldUser.getLayer_version());

                initXhAppConfiguration(user);


                // Stays -1 if msg is not a JSON array, the first element lacks org_id, or
                // layer_version is missing (getString throws and the catch swallows it). Success
                // is still reported in all these cases. Example:
                // [{"org_id":"5","layer_version":"3"}] gives 3. FileUtils.parseInt is given 0 as
                // its fallback.
                int remoteLayerV = -1;
                try {
                    JSONArray jsonArray = new JSONArray(msg);
                    JSONObject object = (JSONObject) jsonArray.get(0);
                    if (object.has("org_id")) {
                        String layerV = object.getString("layer_version");
                        remoteLayerV = FileUtils.parseInt(layerV, 0);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Must follow the update above, because initUserTdtTk reads the token from the
                // user now cached in UserManager.
                initUserTdtTk();
                callBack.setRemoteVersion(remoteLayerV, UserInfoHelper.success, "");
            }

            // This single-argument response is not used by this request; nothing is reported from
            // it.
            @Override
            public void onActionResponse(String status) throws IOException {

            }

            @Override
            public void onFailure(String msg) {
                callBack.setRemoteVersion(-1, UserInfoHelper.failure, "获取用户信息失败，请重新登录。");
                Logger.log(TagUtils.getInstance().getTAG() + "获取用户信息失败，服务器返回错误：" + msg);
            }

        });
    }

    /**
     * 使用应用上下文获取用户信息，成功后初始化配置和音视频
     */
    public void getUserInfo() {
        // Silent variant: offline, unparsable or incomplete replies and server failures just
        // return, apart from the log line in onFailure.
        Context context = MapzoneApplication.getInstance().getApplicationContext();
        if (DownloadConditionUtils.getInstance().isNetConditionNotOkNoDialog(context)) {
            return;
        }
        NetManager.getInstance().getUserForRequest().getUserInfo(UserManager.getInstance().getUserToken(), context.getResources().getString(R.string.sysbh), new MzNetExpandListener() {
            @Override
            public void onActionResponse(String status, String msg) {
                Logger.log(TagUtils.getInstance().getTAG() + "获取用户信息成功");
                XhUser user;
                Log.e("onActionResponse", "onActionResponse");
                XhUser oldUser = UserManager.getInstance().getXhUser();
                LoginSet.userLogin.setLoginInfo(oldUser);
                LoginSet.userLogin.setUser(oldUser.getUser());
                LoginSet.userLogin.setPwd(oldUser.getPwd());
                user = UploadDataUtil.getUser(msg);
                if (user == null) {
                    return;
                }
                if (TextUtils.isEmpty(user.getUser_id()) ||
                        TextUtils.isEmpty(user.getOrg_id()) ||
                        TextUtils.isEmpty(user.getOrg_bh()) ||
                        TextUtils.isEmpty(user.getOrg_name())) {
                    return;
                }

                // Configuration is applied first, then the cached user is replaced, which
                // initUserTdtTk and initEasemob both read.
                initXhAppConfiguration(user);
                UserManager.getInstance().updateXhUserFromJsonUseOldLayerV(msg, oldUser.getLayer_version());
                initUserTdtTk();
                initEasemob();
            }


            @Override
            public void onActionResponse(String status) throws IOException {

            }

            @Override
            public void onFailure(String msg) {
                Logger.log(TagUtils.getInstance().getTAG() + "获取用户信息失败，服务器返回错误：" + msg);
            }

        });
    }

    /**
     * remoteLayerV is -1 on failure, and also on success when no layer version could be read.
     * state is success or failure. msg carries the error text and is empty on success.
     */
    public interface LoginInfoCallBack {
        void setRemoteVersion(int remoteLayerV, String state, String msg);
    }

    /**
     * Copies the user's token into AppSettings under TIANDITU_TOKEN_KEY. An empty or null value
     * leaves any previously stored token in place.
     */
    public void initUserTdtTk() {
        String tianditu_tk = UserManager.getInstance().getXhUser().getTianditu_tk();
        if (!TextUtils.isEmpty(tianditu_tk)) {
            AppSettings.getInstance().putString("TIANDITU_TOKEN_KEY", tianditu_tk);
        }

    }

    /**
     * Proceeds only when the network is up, enable_trtccalling is non-empty and
     * Boolean.parseBoolean gives true (case-insensitive "true"; "1" or "yes" stop here), and the
     * user token is non-empty. The three EMUtils steps then run in order: options, call kit,
     * login. The usage upload comes after them.
     */
    public void initEasemob() {
        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
        if (networkType == NetworkUtils.NetworkType.NETWORK_NO || !NetworkUtils.isConnected()) {
            return;
        }
        XhUser user = UserManager.getInstance().getXhUser();
        String token = UserManager.getInstance().getUserToken();
        String enableTrtccalling = user.getEnable_trtccalling();
        if (!TextUtils.isEmpty(enableTrtccalling)) {
            if (!Boolean.parseBoolean(enableTrtccalling)) {
                return;
            }
        } else {
            return;
        }
        if (TextUtils.isEmpty(token)) {
            return;
        }
        EMUtils emUtils = EMUtils.getInstance(MapzoneApplication.getInstance().getApplicationContext());
        emUtils.initEMOptions();
        emUtils.initEaseCallKit();
        emUtils.initEMlogin();
        uploadTodayUsed(token);
    }

    /**
     * 上传用户今日使用音视频
     *
     * @param token
     */
    public void uploadTodayUsed(String token) {
        // Fire-and-forget: the result is only logged, and failures are ignored.
        NetManager.getInstance().getUserForRequest().uploadTrtcTodayUserd(token, new MzNetExpandListener() {

            @Override
            public void onActionResponse(String status) throws IOException {

            }

            @Override
            public void onActionResponse(String status, String msg) {
                // Logs success only for HTTP status "200" with a JSON code equal to the string
                // "1000". get returns the stored value's own type, so a numeric 1000 does not
                // match.
                if (status.equalsIgnoreCase("200")) {
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        if (jsonObject.has("code")) {
                            if (jsonObject.get("code").equals("1000")) {
                                Logger.log("uploadTodayUsed->" + "上传用户今日使用音视频成功");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(String msg) {

            }
        });
    }

    /**
     * 配置参数
     *
     * @param user
     */
    public void initXhAppConfiguration(XhUser user) {
        if (user != null) {
            String msg = user.getFunction_list();
            Log.e("initXhAppConfiguration", "initXhAppConfiguration");
            if (!TextUtils.isEmpty(msg)) {
                try {
                    JSONObject jsonObjectMsg = new JSONObject(msg);
                    if (jsonObjectMsg.has("function")) {
                        JSONObject functionObj = (JSONObject) jsonObjectMsg.get("function");
                        if (functionObj.has("APP_EVENTEDIT")) {
                            XhAppConfiguration.Function.APP_EVENTEDIT = functionObj.getInt("APP_EVENTEDIT");
                        }
                        if (functionObj.has("APP_YOUMENG")) {
                            XhAppConfiguration.Function.APP_YOUMENG = functionObj.getInt("APP_YOUMENG");
                        }
                        if (functionObj.has("APP_CHECKTRACK")) {
                            XhAppConfiguration.Function.APP_CHECKTRACK = functionObj.getInt("APP_CHECKTRACK");
                        }
                        if (functionObj.has("APP_HUANXIN")) {
                            XhAppConfiguration.Function.APP_HUANXIN = functionObj.getInt("APP_HUANXIN");
                        }
                        if (functionObj.has("APP_REALTIME_TRACK")) {
                            XhAppConfiguration.Function.APP_REALTIME_TRACK = functionObj.getInt("APP_REALTIME_TRACK");
                        }
                        if (functionObj.has("APP_NEARBY_TEAMMATE")) {
                            XhAppConfiguration.Function.APP_NEARBY_TEAMMATE = functionObj.getInt("APP_NEARBY_TEAMMATE");
                        }
                        if (functionObj.has("APP_MY_TEAMMEMBER")) {
                            XhAppConfiguration.Function.APP_MY_TEAMMEMBER = functionObj.getInt("APP_MY_TEAMMEMBER");
                        }
                    }
                    if (jsonObjectMsg.has("arguments")) {
                        JSONObject argumentsObj = (JSONObject) jsonObjectMsg.get("arguments");
                        if (argumentsObj.has("ADD_TRACK_POINT")) {
                            XhAppConfiguration.FunctionParameter.ADD_TRACK_POINT = argumentsObj.getLong("ADD_TRACK_POINT");
                        }
                        if (argumentsObj.has("JOBSERVICE_TRAVERSE_TIME")) {
                            // The server sends seconds and the field holds milliseconds. Example:
                            // 30 becomes 30000. ADD_TRACK_POINT above is copied without scaling.
                            XhAppConfiguration.FunctionParameter.JOBSERVICE_TRAVERSE_TIME = argumentsObj.getLong("JOBSERVICE_TRAVERSE_TIME") * 1000;
                        }
                        if (argumentsObj.has("UPLOAD_REALTIMELOCATION")) {
                            XhAppConfiguration.FunctionParameter.UPLOAD_REALTIMELOCATION = argumentsObj.getLong("UPLOAD_REALTIMELOCATION") * 1000;
                        }
                        if (argumentsObj.has("UPLOAD_ADJUNCT_TYPE")) {
                            XhAppConfiguration.FunctionParameter.UPLOAD_ADJUNCT_TYPE = argumentsObj.getInt("UPLOAD_ADJUNCT_TYPE");
                        }
                        if (argumentsObj.has("DELETE_LOCALTRACK_INTERVALTIME")) {
                            XhAppConfiguration.FunctionParameter.DELETE_LOCALTRACK_INTERVALTIME = argumentsObj.getLong("DELETE_LOCALTRACK_INTERVALTIME");
                        }
                        if (argumentsObj.has("UPDATE_LOCALEVEVT_CHANGEORDELETE")) {
                            // The server key is read exactly as spelled here, which differs from
                            // the field name it fills.
                            XhAppConfiguration.FunctionParameter.UPDATE_LOCALEVENT_CHANGEORDELETE = argumentsObj.getLong("UPDATE_LOCALEVEVT_CHANGEORDELETE");
                        }
                        if (argumentsObj.has("UPDATE_CURRENT_LOCATION_SHOW_TYPE")) {
                            XhAppConfiguration.FunctionParameter.UPDATE_CURRENT_LOCATION_SHOW_TYPE = argumentsObj.getInt("UPDATE_CURRENT_LOCATION_SHOW_TYPE");
                        }
                        if (argumentsObj.has("userLoginSchedulerIntervalSecond")) {
                            XhAppConfiguration.FunctionParameter.userLoginSchedulerIntervalSecond = argumentsObj.getInt("userLoginSchedulerIntervalSecond");
                        }
                        if (argumentsObj.has("sendPositionIntervalSecond")) {
                            XhAppConfiguration.FunctionParameter.sendPositionIntervalSecond = argumentsObj.getInt("sendPositionIntervalSecond");
                        }
                        if (argumentsObj.has("trackSchedulerIntervalSecond")) {
                            XhAppConfiguration.FunctionParameter.trackSchedulerIntervalSecond = argumentsObj.getInt("trackSchedulerIntervalSecond");
                        }
                        if (argumentsObj.has("trackHistoryUploadDays")) {
                            XhAppConfiguration.FunctionParameter.trackHistoryUploadDays = argumentsObj.getInt("trackHistoryUploadDays");
                        }
                        if (argumentsObj.has("trackDemandTimeSecond")) {
                            XhAppConfiguration.FunctionParameter.trackDemandTimeSecond = argumentsObj.getInt("trackDemandTimeSecond");
                        }
                        if (argumentsObj.has("trackModifyDays")) {
                            XhAppConfiguration.FunctionParameter.trackModifyDays = argumentsObj.getInt("trackModifyDays");
                        }
                        if (argumentsObj.has("trackModifyCount")) {
                            XhAppConfiguration.FunctionParameter.trackModifyCount = argumentsObj.getInt("trackModifyCount");
                        }
                        if (argumentsObj.has("trackDownloadIntervalDays")) {
                            XhAppConfiguration.FunctionParameter.trackDownloadIntervalDays = argumentsObj.getInt("trackDownloadIntervalDays");
                        }
                        if (argumentsObj.has("eventSchedulerIntervalSecond")) {
                            XhAppConfiguration.FunctionParameter.eventSchedulerIntervalSecond = argumentsObj.getInt("eventSchedulerIntervalSecond");
                        }
                        if (argumentsObj.has("eventHistoryUploadDays")) {
                            XhAppConfiguration.FunctionParameter.eventHistoryUploadDays = argumentsObj.getInt("eventHistoryUploadDays");
                        }
                        if (argumentsObj.has("eventFileSize")) {
                            XhAppConfiguration.FunctionParameter.eventFileSize = argumentsObj.getInt("eventFileSize");
                            // AdjunctUtil gets the configured value times 1024. Example: 500
                            // becomes 512000. The configuration keeps the unscaled number.
                            AdjunctUtil.shijianAdjunctSize = XhAppConfiguration.FunctionParameter.eventFileSize * 1024;
                        }
                        if (argumentsObj.has("eventAttendanceFileSize")) {
                            XhAppConfiguration.FunctionParameter.eventAttendanceFileSize = argumentsObj.getInt("eventAttendanceFileSize");
                            AdjunctUtil.kaoqinAdjunctSize = XhAppConfiguration.FunctionParameter.eventAttendanceFileSize * 1024;
                        }
                        if (argumentsObj.has("logFileSize")) {
                            XhAppConfiguration.FunctionParameter.logFileSize = argumentsObj.getInt("logFileSize");
                        }
                        if (argumentsObj.has("messageSchedulerDownloadIntervalSecond")) {
                            XhAppConfiguration.FunctionParameter.messageSchedulerDownloadIntervalSecond = argumentsObj.getInt("messageSchedulerDownloadIntervalSecond");
                        }
                        if (argumentsObj.has("getTeammateInterval")) {
                            XhAppConfiguration.FunctionParameter.getTeammateInterval = argumentsObj.getInt("getTeammateInterval");
                        }
                        if (argumentsObj.has("getPersionPositionInterval")) {
                            XhAppConfiguration.FunctionParameter.getPersionPositionInterval = argumentsObj.getInt("getPersionPositionInterval");
                        }
                        if (argumentsObj.has("isUserZNRZ")) {
                            XhAppConfiguration.FunctionParameter.isUserZNRZ = argumentsObj.getBoolean("isUserZNRZ");
                        }
                        //enableobs
                        if (argumentsObj.has("ENABLEOBS")) {
                            // Cloud storage settings are replaced one by one. Keys the server
                            // leaves out keep their earlier values, so a partial reply can mix old
                            // and new settings.
                            CloudConstant.enableobs = argumentsObj.getBoolean("ENABLEOBS");
                        }
                        if (argumentsObj.has("ACCESSKEYID")) {
                            CloudConstant.ACCESSKEYID = argumentsObj.getString("ACCESSKEYID");
                        }

                        if (argumentsObj.has("ACCESSKEYSECRET")) {
                            CloudConstant.ACCESSKEYSECRET = argumentsObj.getString("ACCESSKEYSECRET");
                        }
                        if (argumentsObj.has("ENDPOINT")) {
                            CloudConstant.ENDPOINT = argumentsObj.getString("ENDPOINT");
                        }
                        if (argumentsObj.has("OBSBUCKETNAME")) {
                            CloudConstant.OBSBUCKETNAME = argumentsObj.getString("OBSBUCKETNAME");
                        }
                        if (argumentsObj.has("OBSFILEPATH")) {
                            CloudConstant.OBSFILEPATH = argumentsObj.getString("OBSFILEPATH");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
