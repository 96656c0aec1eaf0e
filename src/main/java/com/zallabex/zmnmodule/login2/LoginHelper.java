/*
 * Sends the user's login form to the server on a background thread and reports the outcome through
 * a LoginCallback. Each public entry point queues a Runnable on AsyncTask's serial executor, so
 * logins run one after another, off the calling thread, and the callback fires on that worker
 * thread. The password is MD5-hashed through CodecUtils before sending. The code-based variant
 * also RSA-encrypts the user name and the hash with a caller-supplied public key and adds a
 * verification code. Each reply body is Base64-decoded; stripJsonTail cuts out the leading status
 * code and extractJson pulls out any JSON payload after it.
 */
package com.zallabex.zmnmodule.login2;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.calvira.dradavo.callback.LoginCallback;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.NetworkUtils;
import com.zallabex.zmnmodule.log.RsaCipher;
import com.zallabex.zmnmodule.util.CodecUtils;
import com.zallabex.zmnmodule.utils.net.HttpConstatnt;
import com.zallabex.zmnmodule.login.net.interceptor.LoggingInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 登录助手类，用于处理登录 API 调用。
 */
public class LoginHelper {
    /**
     * 根据参数进行登录动作
     *
     * @param userName userName
     * @param password password
     * @param callback loginCallback
     */
    public static void login(final String userName, final String password, final LoginCallback<String> callback) {
        // Runnable 可以用lambda 表达式来生成
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            // Runs on the serial executor's worker thread, and both of its exits report through
            // callback.onLoginResult: the early offline return and the final call after the
            // request.
            @Override
            public void run() {
                // Checked before any hashing or I/O. Either NETWORK_NO as the network type or
                // isNetworkAvailable returning false is enough to fail at once with success false.
                if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_NO || !NetworkUtils.isNetworkAvailable()) {
                    callback.onLoginResult(false, "当前网络环境不可用。");
                    return;
                }
                // Only the status case "0" sets this to true; any other status, HTTP error or
                // exception leaves it false.
                boolean success = false;
                // 1. 对密码进行MD5加密
                String pwdMd5 = CodecUtils.digestHex(password);
                final String url = HttpConstatnt.baseUrl + "/" + HttpConstatnt.apiPrefix + "/sthly-v1/userLogin";
                // Stays empty when the status string matches no case in the switch, so the
                // callback then gets false and an empty message.
                String responseInfo = "";
                Log.e("login", "url-> " + url);
                // 2. 构建表单参数体，OkHttp 自动处理 URL 编码和 Content-Type: application/x-www-form-urlencoded
                RequestBody body = new FormBody.Builder().add("userName", userName).add("password", pwdMd5)
                        .build();
                // 3. 记录登录的用户名
                Logger.log("开始登录：用户名：" + userName);
                // 4. 创建 OkHttp 的 Request 对象，添加 Connection: close 头
                final Request request = new Request.Builder().addHeader("Connection", "close").post(body).url(url).build();
                // 5. 创建 OkHttpClient 实例，并设置超时时间
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS) // 连接超时
                        .readTimeout(30, TimeUnit.SECONDS) // 读取超时
                        .addInterceptor(new LoggingInterceptor("应用拦截器")) // 添加日志拦截器
                        .addNetworkInterceptor(new LoggingInterceptor("网络拦截器")) // 添加网络拦截器
                        .build();
                // Declared outside the try so the finally block can close it, whether the body was
                // read or an exception struck midway.
                Response response = null;
                // 6. 执行网络请求并处理响应
                try {
                    // Blocks this worker thread until the reply arrives, or until the 30-second
                    // connect or read timeout throws, which lands in the catch below.
                    response = client.newCall(request).execute();
                    // isSuccessful covers HTTP 200 to 299; any other code goes to the else branch
                    // with the code and reason phrase, and the body is not read.
                    if (response.isSuccessful()) {
                        // 7. 将响应体解码（Base64）并清理尾部非 JSON 字符
                        String responseInfoJsonAddSignature = CodecUtils.decodeBase64(response.body().string().trim()); // 获取响应字符串
                        // The status is the text before the first '[' or '{'; for example, a
                        // decoded "0[{"id":1}]" gives "0".
                        final String json = stripJsonTail(responseInfoJsonAddSignature);
                        // Codes other than 0, 1, 2, 3, 8 and 9 match no case and fall through with
                        // responseInfo still empty.
                        switch (json) {
                            case "0":
                                success = true;
                                // On success the message carries the JSON payload; for example,
                                // "0[{"id":1}]" yields "[{"id":1}]".
                                responseInfo = extractJson(responseInfoJsonAddSignature);
                                break;
                            case "1":
                                // For status 1 the extracted payload is appended after the fixed
                                // hint text.
                                responseInfo = "请联系管理员确认用户名或密码是否正确" + extractJson(responseInfoJsonAddSignature);
                                break;
                            case "2":
                                responseInfo = "账号未启用";
                                break;
                            case "3":
                                responseInfo = "系统内部错误";
                                break;
                            case "8":
                                responseInfo = "用户已经在其它地方登录";
                                break;
                            case "9":
                                responseInfo = "token失效";
                                break;
                        }
                    } else {
                        // The failure text starts with the URL, followed by the HTTP code and the
                        // server's reason phrase.
                        responseInfo = url + "网络请求失败：code = " + response.code() + " 错误信息：" + response.message();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Catches Exception rather than only IOException, so timeouts and errors while
                    // decoding or reading the body all become a failure message with the URL
                    // prefix.
                    responseInfo = url + "网络请求失败：" + e.getMessage();
                    Logger.log(responseInfo);
                    Logger.log(android.util.Log.getStackTraceString(e));
                } finally {
                    // Closing the response releases its connection; the null check covers an
                    // execute call that threw before the variable was assigned.
                    if (response != null) {
                        response.close();
                    }
                }
                // 8. 通过回调接口将登录结果返回给调用者
                callback.onLoginResult(success, responseInfo);
            }
        });
    }

    /**
     * 统一处理 JSON 字符串尾部可能的非 JSON 字符
     * @param raw 原始字符串
     * @return 清理后的 JSON 字符串
     */
    private static String stripJsonTail(String raw) {
        // Returns "" for null or empty input. Otherwise it cuts at the first '[' and then at the
        // first '{': "1{"msg":"x"}" gives "1", and a bare "9" stays "9".
        String json = "";
        if (!TextUtils.isEmpty(raw)) {
            if (raw.contains("[")) {
                // Cutting at '[' first and then at '{' means the earlier bracket decides the end:
                // "0{a}[b]" becomes "0{a}" and then "0".
                json = raw.substring(0, raw.indexOf('['));
            } else {
                json = raw;
            }
            if (!TextUtils.isEmpty(json)) {
                if (json.contains("{")) {
                    json = json.substring(0, json.indexOf('{'));
                }
            }
        }
        return json;
    }

    /**
     * 统一处理从字符串中按优先级提取 JSON
     * 优先级：数组[ > 对象{
     * @param raw 原始字符串
     * @return 提取后的 JSON 字符串
     */
    private static String extractJson(String raw) {
        // Trimming first lets a payload that has leading spaces still count as starting with a
        // bracket.
        raw = raw.trim();
        if (raw.startsWith("[") || raw.startsWith("{")) {
            return raw;
        }
        int startA1 = raw.indexOf('[');
        int startA2 = raw.indexOf('{');
        // Picks the earlier bracket, or whichever one exists, and gives -1 when neither is
        // present; for "0[{"a":1}]", '[' is at 1 and '{' is at 2, so start is 1.
        int start = startA1 < 0 ? startA2 : (startA2 < 0 ? startA1 : Math.min(startA1, startA2));
        // Math.max turns -1 into 0, so text with no bracket is returned whole, status code
        // included.
        return raw.substring(Math.max(0, start));
    }

    /**
     * 根据参数进行登录动作
     *
     * @param userName userName
     * @param password password
     * @param code 验证码
     * @param rsaPublicKey rsa公钥
     * @param callback loginCallback
     */
    public static void loginWithCode(final String userName, final String password,final String code,final String rsaPublicKey,final LoginCallback<String> callback) {
        // Runnable 可以用lambda 表达式来生成
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            // Follows the same flow as login above; only the endpoint path and the form fields
            // differ.
            @Override
            public void run() {
                if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_NO || !NetworkUtils.isNetworkAvailable()) {
                    callback.onLoginResult(false, "当前网络环境不可用。");
                    return;
                }
                boolean success = false;
                // 1. 对密码进行MD5加密
                String pwdMd5 = CodecUtils.digestHex(password);
                // Two-factor endpoint. The form built below sends the user name and the MD5 hash,
                // each RSA-encrypted with rsaPublicKey, plus the code as given. The log line still
                // records the plain user name.
                final String url = HttpConstatnt.baseUrl + "/" + HttpConstatnt.apiPrefix + "/twoFactorAuth/userLogin";
                String responseInfo = "";
                Log.e("login", "url-> " + url);
                // 2. 构建表单参数体，OkHttp 自动处理 URL 编码和 Content-Type: application/x-www-form-urlencoded
                RequestBody body = new FormBody.Builder()
                        .add("userName", RsaCipher.encryptRsa(userName,rsaPublicKey))
                        .add("password", RsaCipher.encryptRsa(pwdMd5,rsaPublicKey))
                        .add("code",code)
                        .build();
                // 3. 记录登录的用户名
                Logger.log("开始登录：用户名：" + userName);
                // 4. 创建 OkHttp 的 Request 对象，添加 Connection: close 头
                final Request request = new Request.Builder().addHeader("Connection", "close").post(body).url(url).build();
                // 5. 创建 OkHttpClient 实例，并设置超时时间
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS) // 连接超时
                        .readTimeout(30, TimeUnit.SECONDS) // 读取超时
                        .addInterceptor(new LoggingInterceptor("应用拦截器")) // 添加日志拦截器
                        .addNetworkInterceptor(new LoggingInterceptor("网络拦截器")) // 添加网络拦截器
                        .build();
                Response response = null;
                // 6. 执行网络请求并处理响应
                try {
                    // Same blocking call and timeouts as in login. The status parsing below is
                    // identical, so any change to status handling has to be made in both methods.
                    response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        // 7. 将响应体解码（Base64）并清理尾部非 JSON 字符
                        String responseInfoJsonAddSignature = CodecUtils.decodeBase64(response.body().string().trim()); // 获取响应字符串
                        final String json = stripJsonTail(responseInfoJsonAddSignature);
                        switch (json) {
                            case "0":
                                success = true;
                                responseInfo = extractJson(responseInfoJsonAddSignature);
                                break;
                            case "1":
                                responseInfo = "请联系管理员确认用户名或密码是否正确" + extractJson(responseInfoJsonAddSignature);
                                break;
                            case "2":
                                responseInfo = "账号未启用";
                                break;
                            case "3":
                                responseInfo = "系统内部错误";
                                break;
                            case "8":
                                responseInfo = "用户已经在其它地方登录";
                                break;
                            case "9":
                                responseInfo = "token失效";
                                break;
                        }
                    } else {
                        responseInfo = url + "网络请求失败：code = " + response.code() + " 错误信息：" + response.message();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    responseInfo = url + "网络请求失败：" + e.getMessage();
                    Logger.log(responseInfo);
                    Logger.log(android.util.Log.getStackTraceString(e));
                } finally {
                    // Released here as in login, even when the body was never read.
                    if (response != null) {
                        response.close();
                    }
                }
                // 8. 通过回调接口将登录结果返回给调用者
                callback.onLoginResult(success, responseInfo);
            }
        });
    }

}
