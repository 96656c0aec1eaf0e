package com.dradavo.update.grauscaleupdate;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.dradavo.update.grauscaleupdate.model.UpdateResult;
import com.calvira.dradavo.callback.ResultCallback;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.AppUtils;
import com.calvira.dradavo.util.NetworkUtils;

import cn.dradavo.mapzone.utils.ServiceUtils;

import java.util.ArrayList;

/**
 * 更新管理
 */

public class UpdateManager {


    public static UpdateManager instance;

    private UpdateManager() {
    }

    /**
     * 获取单例
     *
     * @return
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    public UpdateApi requester;
    private Context context;

    public void init(Context context, String appId, String deviceId
            , String androidId,String runMode, String serverUrl) {
        this.context = context;
        this.appId = appId;
        this.deviceId = deviceId;
        int code = AppUtils.getVersionCode(context);//获取应用程序的版本号
        this.versionCode = code + "";
        //未设置时读取系统 ANDROID_ID
        if (TextUtils.isEmpty(androidId)) {
           androidId = "";
            if (context != null) {
                androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        this.androidId = androidId;

        this.runMode = runMode;
        requester = new UpdateApi(context);
    }

    public static boolean isUpdating = false;

    private String platform = "1";

    private String appId;
    private String deviceId;
    private String androidId;
    private Location lastLocation;
    private String versionCode;
    private String runMode;

    public void setRunMode(String runMode) {
        this.runMode = runMode;
    }

    private String serverMessage;
    public String serverStatus;

    public void requestUpdate(final ResultCallback<UpdateResult> callback) {
        if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_NO) {//没网络不联网
            return;
        }
        if (!NetworkUtils.isServerAvailable()) {//服务器不可用不联网
            return;
        }
        if (requester == null) {
            return;
        }

        requester.requestUpdate(appId, deviceId, androidId, platform, versionCode, lastLocation, new ResultCallback<UpdateResult>() {
            @Override
            protected void onResult(int status, String msg, UpdateResult updateModel) throws Exception {
                if (callback != null) {
                    callback.dispatch(status, msg, updateModel);
                }
                UpdateManager.isUpdating = false;
                if (status == 1000) {//成功
                    String[] s = msg.split(":");
                    if (s.length == 2) {
                        serverStatus = s[0];
                        serverMessage = s[1];
                    }
                    if (context != null) {
                        Intent intent = new Intent(context, DialogActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(UpdateConfig.KEY_INTENT_TYPE, UpdateConfig.TYPE_DOWNLOAD);
                        ArrayList<Location> locations = new ArrayList<Location>();
                        locations.add(lastLocation);
                        intent.putParcelableArrayListExtra("Location", locations);
                        intent.putExtra(UpdateConfig.KEY_NEW_VERSION, updateModel.getVersion());
                        intent.putExtra(UpdateConfig.KEY_UPDATE_INFO_EXTRA, updateModel.getUpdateInfo());
                        intent.putExtra(UpdateConfig.KEY_FORCE_UPDATE_FLAG, updateModel.getForceUpdate());
                        context.startActivity(intent);
                    }

                }
            }
        });
    }

    public void checkUpdate() {
        if (UpdateManager.isUpdating) {
            return;
        }
        UpdateManager.isUpdating = true;

        startLocationService(new ResultCallback<String>() {

            @Override
            protected void onResult(int status, String msg, String data) throws Exception {
                requestUpdate(null);
            }
        });
    }

    private ResultCallback<String> locationCallback;

    public void verifyUpdate(final ResultCallback<String> callback) {
        if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_NO) {//没网络不联网
            return;
        }
        if (!NetworkUtils.isServerAvailable()) {//服务器不可用不联网
            return;
        }
        if (requester == null) {
            return;
        }
        requester.verifyUpdate(appId, deviceId, androidId, platform, runMode, versionCode, lastLocation ,callback);

    }

    public void startLocationService(ResultCallback<String> callback) {
        locationCallback = callback;
        if (context == null) {
            return;
        }
        //判断定位服务是否在运行
        if (!ServiceUtils.isServiceRunning(context, UpdateLocationService.class.getName())) {
            Intent intent = new Intent(context, UpdateLocationService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    public void setLocation(Location location) {
        if (location == null) {//读取保存的位置
            String locationString = AppSettings.getInstance().getString(UpdateConfig.EXTRA_UPDATE_LOCATION);//配置参数
            if (!TextUtils.isEmpty(locationString) && locationString.contains(":")) {
                String[] ss = locationString.split(":");
                if (ss.length == 2) {
                    Location local = new Location("UPDATE");
                    local.setLongitude(Double.parseDouble(ss[0]));
                    local.setLatitude(Double.parseDouble(ss[1]));
                    local.setTime(System.currentTimeMillis());
                    lastLocation = local;
                }
            }
        } else {//最新位置
            lastLocation = location;
        }
        String locationString = "";
        if (location != null) {
            locationString = location.getLongitude() + "   " + location.getLatitude();
        }

        //定位结束后停止定位服务
        if (context != null) {
            if (ServiceUtils.isServiceRunning(context, UpdateLocationService.class.getName())) {
                Intent intent = new Intent(context, UpdateLocationService.class);
                context.stopService(intent);
            }
        }
        if (locationCallback != null) {
            locationCallback.dispatch(UpdateConfig.STATUS_LOCATION_DONE, "获取位置结束",locationString);
        }
    }


    // 当前用户信息（JSON），随更新检查作为附加信息发送
    private String userInfo = "";

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    public String getUserInfo() {
        return userInfo;
    }
}
