/*
 * Loads the logged-in user's details from the server using the session token and spreads them into
 * shared static state. fetchUserInfo and fetchUserInfoSilently both call getLoginUserInfo on the
 * AppExecutor API. On success they copy the session user into LoginSet.userLogin, parse the reply,
 * and require user, org id, org number and org name. They then store the reply in UserSession,
 * apply the function_list settings through applyAppConfig and save the Tianditu token. The first
 * variant reports a layer version and status through ResultCallback; the silent one only logs.
 */
package com.zallabex.zmnmodule.user;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.util.FileUtils;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.cloudstorage.CloudConstant;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.NetworkUtils;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.utils.XhAppConfiguration;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.network3.ResponseCallback;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.utils.weight.NetworkChecker;
import com.zallabex.zmnmodule.utils.weight.UserJsonParser;

import java.io.IOException;

import main.java.com.mz_map_adjunct.config.AdjunctConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户管理器，负责用户信息的获取、解析和管理
 */
public class UserManager {
    /** 单例实例 */
    public static UserManager instance;

    /** 成功状态字符串 */
    public static String SUCCESS_STATUS = "success";

    /** 失败状态字符串 */
    public static String FAILURE_STATUS = "failure";

    /**
     * 获取单例实例
     * 
     * @return UserManager实例
     */
    public static UserManager getInstance() {
        // Creates the instance on the first call and returns the stored one on later calls.
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    /**
     * 用户信息结果回调接口
     */
    public interface ResultCallback {
        /**
         * 获取结果回调
         * 
         * @param layer_version 图层版本
         * @param status 状态（成功/失败）
         * @param message 消息（失败时的错误信息）
         */
        void onResult(int layer_version, String status, String message);
    }

    /**
     * 获取用户信息
     * 
     * @param activity Activity实例，用于检查网络和读取资源
     * @param callback 结果回调
     */
    public void fetchUserInfo(final Activity activity, ResultCallback callback) {
        // The offline check happens before any request. The callback then gets layer version -1
        // and FAILURE_STATUS directly on the calling thread.
        if (NetworkChecker.getInstance().isNetworkUnavailable(activity)) {
            callback.onResult(-1, FAILURE_STATUS, "获取用户信息失败，请重新登录。");
            return; // 网络不可用，直接返回
        }

        // The token comes from UserSession and the system number from the sysbh string resource;
        // results arrive through the ResponseCallback methods below.
        AppExecutor.getInstance().getApi().getLoginUserInfo(UserSession.getInstance().getToken(), activity.getResources().getString(R.string.sysbh), new ResponseCallback() {

            @Override
            public void onActionResponse(String response) throws IOException {

            }

            // value holds the server reply. It is parsed twice: once by UserJsonParser into an
            // XhUser, and once below as a raw JSONArray for layer_version.
            @Override
            public void onSuccess(String key, String value) {
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "获取用户信息成功");
                Log.e("onActionResponse", "onActionResponse");
                // LoginSet.userLogin receives the session's existing user, name and password
                // before the reply is checked, so it is updated even when the parse or field check
                // fails.
                XhUser user = UserSession.getInstance().getUser();
                LoginSet.userLogin.setLoginInfo(user);
                LoginSet.userLogin.setUser(user.getUser());
                LoginSet.userLogin.setPwd(user.getPwd());
                XhUser userInfo = UserJsonParser.parse(value);
                // A null parse result means the reply could not be turned into a user, and nothing
                // is stored in UserSession.
                if (userInfo == null) {
                    callback.onResult(-1, FAILURE_STATUS, "获取用户信息失败，请重新登录。");
                    return;
                }
                // 成功后保存用户信息
                if (TextUtils.isEmpty(userInfo.getUser_id()) || TextUtils.isEmpty(userInfo.getOrg_id()) || TextUtils.isEmpty(userInfo.getOrg_bh()) || TextUtils.isEmpty(userInfo.getOrg_name())) {
                    // All four of user_id, org_id, org_bh and org_name must be non-empty; a single
                    // empty field rejects the whole reply before UserSession is touched.
                    callback.onResult(-1, FAILURE_STATUS, "获取用户信息失败，缺失用户信息会影响功能使用，请重新登录。");
                    return;
                }
                // Stores the raw reply in the session together with the layer_version of the user
                // that was held before this update.
                UserSession.getInstance().applyUserInfo(value, user.getLayer_version());
                applyAppConfig(userInfo);
                // Stays -1 when the reply is not a JSON array, when its first element is not an
                // object or has no org_id, or when layer_version is absent. For example,
                // [{"org_id":"7","layer_version":"3"}] passes "3" to FileUtils.parseInt.
                int layer_version = -1;
                try {
                    JSONArray jsonArray = new JSONArray(value);
                    Object obj = jsonArray.get(0);
                    if (obj instanceof JSONObject) {
                        JSONObject jo = (JSONObject) obj;
                        if (jo.has("org_id")) {
                            layer_version = FileUtils.parseInt(jo.getString("layer_version"), 0);
                        }
                    }
                } catch (Exception e) {
                    // A parsing error here is only printed; the flow still goes on to a
                    // SUCCESS_STATUS result with layer_version -1.
                    e.printStackTrace();
                }
                // Called after applyUserInfo, so it reads whatever user that call left in
                // UserSession.
                saveTiandituToken();
                // The success result carries an empty message.
                callback.onResult(layer_version, SUCCESS_STATUS, "");
            }

            @Override
            public void onFailure(String value) {
                // Server errors reach the caller as the same generic re-login message; the
                // server's text only goes to the log.
                callback.onResult(-1, FAILURE_STATUS, "获取用户信息失败，请重新登录。");
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "获取用户信息失败，服务器返回错误：" + value);
            }
        });
    }

    /**
     * 检查TRTC功能是否启用
     */
    public void checkTrtcEnabled() {
        // Returns when offline, using the same two NetworkUtils checks as the login code.
        if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_NO || !NetworkUtils.isNetworkAvailable()) {
            return;
        }
        XhUser user = UserSession.getInstance().getUser();
        String token = UserSession.getInstance().getToken();
        String enableTrtcCalling = user.getEnable_trtccalling();
        if (!TextUtils.isEmpty(enableTrtcCalling) && Boolean.parseBoolean(enableTrtcCalling)) {
            TextUtils.isEmpty(token);
        }
    }

    /**
     * 保存天地图令牌
     */
    public void saveTiandituToken() {
        XhUser user = UserSession.getInstance().getUser();
        String tiandituTk = user.getTianditu_tk();
        // An empty or missing token leaves any value already stored under TIANDITU_TOKEN_KEY
        // untouched.
        if (!TextUtils.isEmpty(tiandituTk)) {
            AppSettings.getInstance().putString("TIANDITU_TOKEN_KEY", tiandituTk);
        }
    }

    /**
     * 静默获取用户信息
     */
    public void fetchUserInfoSilently() {
        // Uses the application context because no Activity is available; when offline it returns
        // quietly, since there is no callback to inform.
        Context context = MapzoneApplication.getInstance().getApplicationContext();
        if (NetworkChecker.getInstance().isNetworkUnavailable(context)) {
            return; // 网络不可用，直接返回
        }

        // Sends the same request as fetchUserInfo, but every outcome is handled here and the
        // caller receives nothing back.
        AppExecutor.getInstance().getApi().getLoginUserInfo(UserSession.getInstance().getToken(), context.getResources().getString(R.string.sysbh), new ResponseCallback() {

            @Override
            public void onActionResponse(String response) throws IOException {

            }

            @Override
            public void onSuccess(String key, String value) {
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "获取用户信息成功");
                Log.e("onActionResponse", "onActionResponse");
                XhUser user = UserSession.getInstance().getUser();
                LoginSet.userLogin.setLoginInfo(user);
                LoginSet.userLogin.setUser(user.getUser());
                LoginSet.userLogin.setPwd(user.getPwd());
                XhUser userInfo = UserJsonParser.parse(value);

                // A null parse or a missing required field ends the handler silently, after
                // LoginSet.userLogin has already been updated above.
                if (userInfo == null) {
                    return;
                }
                // 成功后保存用户信息
                if (TextUtils.isEmpty(userInfo.getUser_id()) || TextUtils.isEmpty(userInfo.getOrg_id()) || TextUtils.isEmpty(userInfo.getOrg_bh()) || TextUtils.isEmpty(userInfo.getOrg_name())) {
                    return;
                }
                // Applies the configuration before storing the reply in UserSession, whereas
                // fetchUserInfo stores first; applyAppConfig only uses the parsed userInfo.
                applyAppConfig(userInfo);
                UserSession.getInstance().applyUserInfo(value, user.getLayer_version());
                saveTiandituToken();
                // A step that fetchUserInfo does not take; no layer_version is computed on this
                // path.
                checkTrtcEnabled();
            }

            @Override
            public void onFailure(String value) {
                // Failure is only logged, with a timestamp prefix and the server's text.
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "获取用户信息失败，服务器返回错误：" + value);
            }
        });
    }

    /**
     * 应用应用配置
     * 
     * @param user 用户信息对象
     */
    public void applyAppConfig(XhUser user) {
        // A null user is ignored, and an empty function_list is also skipped with no change to any
        // setting.
        if (user == null) {
            return;
        }

        String FunctionList = user.getFunction_list();
        Log.e("initXhAppConfiguration", "initXhAppConfiguration");
        if (!TextUtils.isEmpty(FunctionList)) {
            try {
                // function_list is a JSON string with optional "function" and "arguments" objects.
                // Each key is read only if present, so absent keys keep their current static
                // values.
                JSONObject jsonObject = new JSONObject(FunctionList);
                if (jsonObject.has("function")) {
                    JSONObject functionJO = (JSONObject) jsonObject.get("function");
                    if (functionJO.has("APP_EVENTEDIT")) {
                        functionJO.getInt("APP_EVENTEDIT");
                    }
                    if (functionJO.has("APP_YOUMENG")) {
                        functionJO.getInt("APP_YOUMENG");
                    }
                    if (functionJO.has("APP_CHECKTRACK")) {
                        functionJO.getInt("APP_CHECKTRACK");
                    }
                    if (functionJO.has("APP_HUANXIN")) {
                        functionJO.getInt("APP_HUANXIN");
                    }
                    if (functionJO.has("APP_REALTIME_TRACK")) {
                        functionJO.getInt("APP_REALTIME_TRACK");
                    }
                    if (functionJO.has("APP_NEARBY_TEAMMATE")) {
                        functionJO.getInt("APP_NEARBY_TEAMMATE");
                    }
                    if (functionJO.has("APP_MY_TEAMMEMBER")) {
                        functionJO.getInt("APP_MY_TEAMMEMBER");
                    }
                }
                // "arguments" is checked independently of "function", so a missing function block
                // does not skip it.
                if (jsonObject.has("arguments")) {
                    JSONObject argumentJO = (JSONObject) jsonObject.get("arguments");
                    if (argumentJO.has("ADD_TRACK_POINT")) {
                        argumentJO.getLong("ADD_TRACK_POINT");
                    }
                    if (argumentJO.has("JOBSERVICE_TRAVERSE_TIME")) {
                        argumentJO.getLong("JOBSERVICE_TRAVERSE_TIME");
                    }
                    if (argumentJO.has("UPLOAD_REALTIMELOCATION")) {
                        argumentJO.getLong("UPLOAD_REALTIMELOCATION");
                    }
                    if (argumentJO.has("UPLOAD_ADJUNCT_TYPE")) {
                        argumentJO.getInt("UPLOAD_ADJUNCT_TYPE");
                    }
                    if (argumentJO.has("DELETE_LOCALTRACK_INTERVALTIME")) {
                        // getLong accepts numbers or numeric strings and throws JSONException for
                        // other text.
                        XhAppConfiguration.FunctionParameter.DELETE_LOCALTRACK_INTERVALTIME = argumentJO.getLong("DELETE_LOCALTRACK_INTERVALTIME");
                    }
                    if (argumentJO.has("UPDATE_LOCALEVEVT_CHANGEORDELETE")) {
                        argumentJO.getLong("UPDATE_LOCALEVEVT_CHANGEORDELETE");
                    }
                    if (argumentJO.has("UPDATE_CURRENT_LOCATION_SHOW_TYPE")) {
                        argumentJO.getInt("UPDATE_CURRENT_LOCATION_SHOW_TYPE");
                    }
                    if (argumentJO.has("userLoginSchedulerIntervalSecond")) {
                        // The intervals and day counts below are copied unchanged into
                        // XhAppConfiguration.FunctionParameter. There is no range check, so 0 or
                        // negative numbers pass straight through.
                        XhAppConfiguration.FunctionParameter.userLoginSchedulerIntervalSecond = argumentJO.getInt("userLoginSchedulerIntervalSecond");
                    }
                    if (argumentJO.has("sendPositionIntervalSecond")) {
                        XhAppConfiguration.FunctionParameter.sendPositionIntervalSecond = argumentJO.getInt("sendPositionIntervalSecond");
                    }
                    if (argumentJO.has("trackSchedulerIntervalSecond")) {
                        XhAppConfiguration.FunctionParameter.trackSchedulerIntervalSecond = argumentJO.getInt("trackSchedulerIntervalSecond");
                    }
                    if (argumentJO.has("trackHistoryUploadDays")) {
                        XhAppConfiguration.FunctionParameter.trackHistoryUploadDays = argumentJO.getInt("trackHistoryUploadDays");
                    }
                    if (argumentJO.has("trackDemandTimeSecond")) {
                        XhAppConfiguration.FunctionParameter.trackDemandTimeSecond = argumentJO.getInt("trackDemandTimeSecond");
                    }
                    if (argumentJO.has("trackModifyDays")) {
                        XhAppConfiguration.FunctionParameter.trackModifyDays = argumentJO.getInt("trackModifyDays");
                    }
                    if (argumentJO.has("trackModifyCount")) {
                        XhAppConfiguration.FunctionParameter.trackModifyCount = argumentJO.getInt("trackModifyCount");
                    }
                    if (argumentJO.has("trackDownloadIntervalDays")) {
                        argumentJO.getInt("trackDownloadIntervalDays");
                    }
                    if (argumentJO.has("eventSchedulerIntervalSecond")) {
                        XhAppConfiguration.FunctionParameter.eventSchedulerIntervalSecond = argumentJO.getInt("eventSchedulerIntervalSecond");
                    }
                    if (argumentJO.has("eventHistoryUploadDays")) {
                        XhAppConfiguration.FunctionParameter.eventHistoryUploadDays = argumentJO.getInt("eventHistoryUploadDays");
                    }
                    if (argumentJO.has("eventFileSize")) {
                        XhAppConfiguration.FunctionParameter.eventFileSize = argumentJO.getInt("eventFileSize");
                        // The AdjunctConfig limit is the server value times 1024; for example, an
                        // eventFileSize of 500 becomes 512000.
                        AdjunctConfig.maxEventFileSize = XhAppConfiguration.FunctionParameter.eventFileSize * 1024;
                    }
                    if (argumentJO.has("eventAttendanceFileSize")) {
                        XhAppConfiguration.FunctionParameter.eventAttendanceFileSize = argumentJO.getInt("eventAttendanceFileSize");
                        // Uses the same scaling as eventFileSize: 200 becomes 204800.
                        AdjunctConfig.maxAttendanceFileSize = XhAppConfiguration.FunctionParameter.eventAttendanceFileSize * 1024;
                    }
                    if (argumentJO.has("logFileSize")) {
                        XhAppConfiguration.FunctionParameter.logFileSize = argumentJO.getInt("logFileSize");
                    }
                    if (argumentJO.has("messageSchedulerDownloadIntervalSecond")) {
                        XhAppConfiguration.FunctionParameter.messageSchedulerDownloadIntervalSecond = argumentJO.getInt("messageSchedulerDownloadIntervalSecond");
                    }
                    if (argumentJO.has("getTeammateInterval")) {
                        XhAppConfiguration.FunctionParameter.getTeammateInterval = argumentJO.getInt("getTeammateInterval");
                    }
                    if (argumentJO.has("getPersionPositionInterval")) {
                        XhAppConfiguration.FunctionParameter.getPersionPositionInterval = argumentJO.getInt("getPersionPositionInterval");
                    }
                    if (argumentJO.has("isUserZNRZ")) {
                        // getBoolean accepts a JSON boolean or the strings "true" and "false" in
                        // any letter case; any other value throws JSONException.
                        XhAppConfiguration.FunctionParameter.isUserZNRZ = argumentJO.getBoolean("isUserZNRZ");
                    }
                    if (argumentJO.has("ENABLEOBS")) {
                        // Object-storage settings go into CloudConstant static fields, and each
                        // one is replaced only when its key is present.
                        CloudConstant.enableobs = argumentJO.getBoolean("ENABLEOBS");
                    }
                    if (argumentJO.has("ACCESSKEYID")) {
                        // getString turns a non-string value into its text form instead of
                        // failing.
                        CloudConstant.ACCESSKEYID = argumentJO.getString("ACCESSKEYID");
                    }
                    if (argumentJO.has("ACCESSKEYSECRET")) {
                        CloudConstant.ACCESSKEYSECRET = argumentJO.getString("ACCESSKEYSECRET");
                    }
                    if (argumentJO.has("ENDPOINT")) {
                        CloudConstant.ENDPOINT = argumentJO.getString("ENDPOINT");
                    }
                    if (argumentJO.has("OBSBUCKETNAME")) {
                        CloudConstant.OBSBUCKETNAME = argumentJO.getString("OBSBUCKETNAME");
                    }
                    if (argumentJO.has("OBSFILEPATH")) {
                        CloudConstant.OBSFILEPATH = argumentJO.getString("OBSFILEPATH");
                    }
                }
            } catch (JSONException e) {
                // A JSONException from any key stops the rest of the parsing, while fields
                // assigned before it keep their new values.
                e.printStackTrace();
            }
        }
    }
}
