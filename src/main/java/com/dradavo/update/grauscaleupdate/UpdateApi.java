package com.dradavo.update.grauscaleupdate;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.calvira.dradavo.callback.ResultCallback;
import com.dradavo.update.grauscaleupdate.model.UpdateResult;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 更新服务接口：把设备与版本信息发给更新服务器（UpdateConfig.SERVER_URL，失败时用备用地址），
 * 服务器返回 {"code","message","data":{need_update,version,update_info,download_address,force_update,exinfo}}，
 * 结果在主线程回调（状态为 code，1000 表示有新版本）。
 */
public class UpdateApi {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS).build();

    public UpdateApi(Context context) {
        this.context = context;
    }

    public void requestUpdate(String appId, String deviceId, String androidId, String platform, String versionCode,
            Location location, final ResultCallback<UpdateResult> callback) {
        final FormBody body = buildForm(appId, deviceId, androidId, platform, "", versionCode, location);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = -1;
                String msg;
                UpdateResult result = null;
                try {
                    JSONObject json = new JSONObject(post(body));
                    status = Integer.parseInt(json.optString("code", "-1"));
                    msg = json.optString("message", "");
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        result = new UpdateResult();
                        result.setNeedUpdate(data.optBoolean(UpdateConfig.KEY_NEED_UPDATE));
                        result.setVersion(data.optString(UpdateConfig.KEY_VERSION));
                        result.setUpdateInfo(data.optString(UpdateConfig.KEY_UPDATE_INFO));
                        result.setDownloadAddress(data.optString(UpdateConfig.KEY_DOWNLOAD_ADDRESS));
                        result.setForceUpdate(data.optBoolean(UpdateConfig.KEY_FORCE_UPDATE));
                        result.setExinfo(data.optString(UpdateConfig.KEY_EXINFO));
                    }
                } catch (Exception e) {
                    msg = String.valueOf(e.getMessage());
                }
                deliver(callback, status, msg, result);
            }
        }).start();
    }

    public void verifyUpdate(String appId, String deviceId, String androidId, String platform, String runMode,
            String versionCode, Location location, final ResultCallback<String> callback) {
        final FormBody body = buildForm(appId, deviceId, androidId, platform, runMode, versionCode, location);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = -1;
                String msg;
                String data = null;
                try {
                    JSONObject json = new JSONObject(post(body));
                    status = Integer.parseInt(json.optString("code", "-1"));
                    msg = json.optString("message", "");
                    data = json.optString("data", null);
                } catch (Exception e) {
                    msg = String.valueOf(e.getMessage());
                }
                deliver(callback, status, msg, data);
            }
        }).start();
    }

    private <T> void deliver(final ResultCallback<T> callback, final int status, final String msg, final T data) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.dispatch(status, msg, data);
            }
        });
    }

    private FormBody buildForm(String appId, String deviceId, String androidId, String platform, String runMode,
            String versionCode, Location location) {
        FormBody.Builder builder = new FormBody.Builder()
                .add(UpdateConfig.KEY_AUTH_CODE, nonNull(appId))
                .add(UpdateConfig.KEY_APP_ID, nonNull(deviceId))
                .add(UpdateConfig.KEY_DEVICE_ID, nonNull(androidId))
                .add(UpdateConfig.KEY_RUN_MODE, nonNull(runMode))
                .add("platform", nonNull(platform))
                .add(UpdateConfig.KEY_DEVICE_MODEL, nonNull(Build.MODEL))
                .add(UpdateConfig.KEY_DEVICE_BRAND, nonNull(Build.BRAND))
                .add(UpdateConfig.KEY_ANDROID_VERSION, nonNull(Build.VERSION.RELEASE))
                .add(UpdateConfig.KEY_SYSTEM_VERSION, nonNull(Build.DISPLAY))
                .add(UpdateConfig.KEY_APP_VERSION, nonNull(versionCode))
                .add(UpdateConfig.KEY_EXINFO, nonNull(UpdateManager.getInstance().getUserInfo()));
        if (location != null) {
            builder.add(UpdateConfig.KEY_LOCATION_LON, String.valueOf(location.getLongitude()))
                    .add(UpdateConfig.KEY_LOCATION_LAT, String.valueOf(location.getLatitude()))
                    .add(UpdateConfig.KEY_LOCATION_TIME, String.valueOf(location.getTime()));
        }
        return builder.build();
    }

    private String post(FormBody body) throws Exception {
        try {
            return post(UpdateConfig.SERVER_URL, body);
        } catch (Exception e) {
            return post(UpdateConfig.SERVER_URL_FALLBACK, body);
        }
    }

    private String post(String server, FormBody body) throws Exception {
        Request request = new Request.Builder().url(server + UpdateConfig.VERIFY_UPDATE_PATH).post(body).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("更新服务器返回 " + response.code());
            }
            return response.body().string();
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
