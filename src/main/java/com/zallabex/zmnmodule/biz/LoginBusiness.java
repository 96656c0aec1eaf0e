/*
 * Logs a user in against the server and reports the outcome through a LoginCallback. The work runs
 * on a background executor. It checks connectivity, posts the user name and MD5 of the password as
 * a form, Base64-decodes the reply, and splits it into a leading status code (getCode) and a JSON
 * payload (getJsonData). The callback gets true with the payload for code "0", or false with a
 * message.
 */
package com.zallabex.zmnmodule.biz;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.calvira.dradavo.callback.LoginCallback;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.NetworkUtils;
import com.zallabex.zmnmodule.biz.login.bean.ZMNInterceptor;
import com.zallabex.zmnmodule.utils.net.HttpConstatnt;
import com.zallabex.zmnmodule.utils.string.CryptographyUtil;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoginBusiness {


    public static void login(String user, String pwd, LoginCallback<String> callback) {
        // SERIAL_EXECUTOR runs one task at a time, so overlapping login calls queue up instead of
        // racing. The callback fires on that background thread, not on the caller's thread.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_NO || !NetworkUtils.isConnected()) {
                    callback.onLoginResult(false, "当前网络环境不可用。");
                    return;
                }
                boolean isSuccess = false;
                // Stays empty for a code not listed in the switch. That includes an empty code,
                // which ends up in default, so the callback gets false with an empty message.
                String resultCode = "";
		String pwdMD5 = CryptographyUtil.getMD5(pwd);
                String url = HttpConstatnt.ROOT_IP_PORT + "/" + HttpConstatnt.ROOT_PROJECT_SERVICE + "/sthly-v1/userLogin";
                Log.e("login", "url-> " + url);
                FormBody body = new FormBody.Builder()
                        .add("userName", user)
                        .add("password", pwdMD5)
                        .build();
                Logger.log("开始登录：用户名：" + user);
                Request request = new Request.Builder()
                        .addHeader("Connection", "close")
                        .post(body)
                        .url(url)
                        .build();
                // A new client is built per call. Each request goes through the application
                // interceptor once and the network interceptor once per network attempt.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .addInterceptor(new ZMNInterceptor("应用拦截器"))
                        .addNetworkInterceptor(new ZMNInterceptor("网络拦截器"))
                        .build();
                Response response = null;
                try {
                    response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String responseSrc = response.body().string();
                        String responseData = CryptographyUtil.convertBase64ToString(responseSrc.trim());
                        // Example: decoded "0[{...}]" gives code "0", and the payload "[{...}]" is
                        // handed back. For "1" the payload is appended to the message.
                        switch (getCode(responseData)) {
                            case "0":
                                resultCode = getJsonData(responseData);
                                isSuccess = true;
                                break;
                            case "1":
                                resultCode = "请联系管理员确认用户名或密码是否正确" + getJsonData(responseData);
                                break;
                            case "2":
                                resultCode = "账号未启用";
                                break;
                            case "3":
                                resultCode = "系统内部错误";
                                break;
                            case "8":
                                resultCode = "用户已经在其它地方登录";
                                break;
                            case "9":
                                resultCode = "token失效";
                                break;
                            default:
                                break;
                        }
                    } else {
                        resultCode = url + "网络请求失败：code = " + response.code() + " 错误信息：" + response.message();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    resultCode = url + "网络请求失败：" + e.getMessage();
                    Logger.log(resultCode);
                    Logger.log(Log.getStackTraceString(e));
                } finally {
                    // Closes the response on success, on a non-2xx status and after an exception,
                    // so the connection is released before the callback runs.
                    if (null != response) {
                        response.close();
                    }
                }
                callback.onLoginResult(isSuccess, resultCode);
            }
        });

    }

    /**
     * Returns the trimmed text from its first '[' or '{' onward, whichever comes earlier. Example:
     * "0{\"a\":1}" gives "{\"a\":1}". With neither bracket, start is -1 and Math.max turns it into
     * 0, so the whole trimmed text is returned.
     */
    private static String getJsonData(String data) {
        String trim = data.trim();
        boolean isJsonData = trim.startsWith("[") || trim.startsWith("{");
        String result = trim;
        if (!isJsonData) {
            int startLast = trim.indexOf('[');
            int objectLast = trim.indexOf('{');
            int start = startLast < 0 ? objectLast : (objectLast < 0 ? startLast : Math.min(startLast, objectLast));
            result = trim.substring(Math.max(0, start));
        }
        return result;
    }

    /**
     * Takes the text before the first '[', then cuts again before the first '{'. Example: "0{[1]}"
     * becomes "0{" and then "0". Text with no bracket is returned whole. Null or empty input gives
     * "". Nothing is trimmed, so "0 [..." yields "0 ", which matches no case.
     */
    private static String getCode(String data) {
        String code = "";
        if (!TextUtils.isEmpty(data)) {
            code = data;
            if (code.contains("[")) {
                code = code.substring(0, code.indexOf('['));
            }
            if (!TextUtils.isEmpty(code) && code.contains("{")) {
                code = code.substring(0, code.indexOf('{'));
            }
        }
        return code;
    }

}
