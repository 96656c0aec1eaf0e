/*
 * Runs a captcha-then-login flow that ends in a one-time code. A block-puzzle dialog yields a
 * captcha token. A background task then fetches a server public key, RSA-encrypts the hashed
 * password and the user name with it, posts them with the token, decrypts the returned secret key
 * with the same public key and derives an OTP from it. Outcomes reach the caller only through
 * LoginCallback, so setActivity and setCallback must be called on the shared instance before
 * showCaptchaDialog.
 */
package com.zallabex.zmnmodule.log;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.calvira.dradavo.task.ProgressTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.util.AppSettings;
import com.zallabex.zmnmodule.http.HttpClientWrapper;
import com.zallabex.zmnmodule.util.CodecUtils;
import com.zallabex.zmnmodule.verification.LoginResultInfo;
import com.zallabex.zmnmodule.verification.MzF2AModule;
import com.zallabex.zmnmodule.verification.network.RetrofitUtils;
import com.zallabex.zmnmodule.verification.widget.BlockPuzzleDialog;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static LoginManager instance;
    Activity activity;
    public LoginCallback callback;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
            // The static client is created only together with the singleton, so requestLogin and
            // requestPublicKey depend on getInstance having run first.
            httpClient = new HttpClientWrapper(10000, 10000, 10000);
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The same client instance is used for both the public-key request and the login request.
     */
    public static HttpClientWrapper httpClient;


    /**
     * Shows the puzzle. A completed puzzle leads into login, while closing the dialog any other
     * way reports onFailure with an empty message.
     */
    public void showCaptchaDialog(final String userName, final String password) {

        final BlockPuzzleDialog dialog = new BlockPuzzleDialog(activity);
        dialog.setOnResultsListener(new BlockPuzzleDialog.OnResultsListener() {
            @Override
            public void onResultsClick(final String captchaVerification) {
                // The dismiss listener is cleared before dismissing, so that a successful puzzle
                // does not also fire the empty-message failure.
                dialog.setOnDismissListener(null);
                dialog.dismiss();
                // The background step only passes the token through, and onResult then either
                // starts login or reports an empty token as a failure.
                ProgressTask loginTask = new ProgressTask(activity, "验证中……",
                        new TaskCallback() {
                            @Override
                            public Object runInBackground() throws Exception {
                                return captchaVerification;
                            }

                            @Override
                            public boolean onResult(Context context, Object o) throws Exception {
                                if (!TextUtils.isEmpty(captchaVerification)) {
                                    login(userName, password, captchaVerification);
                                } else {
                                    callback.onFailure("滑块返回值为空，验证失败，！");
                                }
                                return false;
                            }

                            @Override
                            public void onStart(Context context) throws Exception {

                            }
                        });
                loginTask.execute();

            }
        });
        dialog.show();

        // The listener is attached after show. It fires on every dismissal that has not gone
        // through the results path above.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //  验证码弹窗关闭
                callback.onFailure("");
            }
        });
    }

    /**
     * Chains the two requests in one background task. runInBackground returns a String error
     * message on failure and a HashMap on success, and onResult branches on that type.
     */
    final void login(final String userName, final String password, final String captchaVerification) {
        ProgressTask loginTask = new ProgressTask(activity, "登录中……",
                new TaskCallback() {
                    @Override
                    public Object runInBackground() throws Exception {
                        LoginResultInfo publicKeyInfo = requestPublicKey();
                        if (!publicKeyInfo.isSuccess()) {
                            // If the key request fails, its error message is returned and the
                            // login request is never sent.
                            return publicKeyInfo.getErrorMsg();
                        } else {
                            // 解析公钥
                            String pub_key_tmp = publicKeyInfo.getBody();
                            // The body holds the "datas" string stored by requestPublicKey, which
                            // must be JSON with a "publicKey" field.
                            JSONObject jsonObject = new JSONObject(pub_key_tmp);
                            final String pub_key = jsonObject.getString("publicKey");

                            if (TextUtils.isEmpty(pub_key)) {
                                return "获取公钥失败！";
                            }

                            // The password is replaced by its hex digest before encryption, so the
                            // raw password is never sent.
                            String newPassword = CodecUtils.digestHex(password);
                            // 密码MD5加密
                            String encrityPwd = RsaCipher.encryptRsa(newPassword, pub_key);
                            //用户名加密
                            String encrityUserName = RsaCipher.encryptRsa(userName, pub_key);
                            LoginResultInfo resultInfo = requestLogin(encrityUserName, encrityPwd, captchaVerification);

                            if (resultInfo.isSuccess()) {
                                String datas = (String) resultInfo.getDatas();
                                JSONObject datasJson = new JSONObject(datas);
                                // The server returns the secret key RSA-encrypted, and decrypting
                                // it with the public key recovers the plain value that seeds the
                                // OTP generator.
                                String secretKeyRSA = (String) datasJson.get("secretKey");
                                String secretKey = RsaCipher.decryptRsa(secretKeyRSA, pub_key);
                                String verifyCode = "" + MzF2AModule.getInstance().getCode(secretKey);

                                // The key is stored per user under "<userName>_SSO_F2AKEY".
                                AppSettings.getInstance().putString(userName + "_SSO_F2AKEY", secretKey);
                                // The map keys set here are exactly the ones onResult reads back.
                                HashMap<String, String> params = new HashMap<>();
                                params.put("pub_key", pub_key);
                                params.put("otpCode", verifyCode);
                                return params;
                            } else {
                                return resultInfo.getErrorMsg();
                            }
                        }
                    }

                    @Override
                    public boolean onResult(Context context, Object o) throws Exception {
                        // 成功或者失败
                        // 如果是失败，则错误的信息弹窗
                        if (o instanceof HashMap) {
                            HashMap<String, String> map = (HashMap<String, String>) o;
                            callback.onSuccess(map.get("otpCode"), map.get("pub_key"));
                        } else {
                            String errorMsg = (String) o;
                            // A null or empty error falls back to a generic message, so onFailure
                            // always receives some text from this path.
                            if (TextUtils.isEmpty(errorMsg)) {
                                errorMsg = "获取口令失败";
                            }
                            callback.onFailure(errorMsg);
                        }
                        return false;
                    }

                    @Override
                    public void onStart(Context context) throws Exception {

                    }
                });
        loginTask.execute();
    }

    /**
     * Posts the encrypted credentials and the captcha token as a multipart form, and records the
     * outcome in a LoginResultInfo instead of throwing. A non-200 status sets only the status code
     * and a message. A JSON body with success false gets a detailed message. Success stores the
     * "datas" string.
     */
    public LoginResultInfo requestLogin(String userName, String password, String captchaVerification) {
        LoginResultInfo info = new LoginResultInfo();
        // 请求地址
        String url = RetrofitUtils.BaseUrl + "/verify/getSecurityKey";

        try {

            RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("userName", userName)
                    .addFormDataPart("password", password)
                    .addFormDataPart("captchaVerification", captchaVerification)
                    .build();

            // 请求
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            // 开始请求

            Response response = httpClient.execute2(request);
            int code = response.code();
            info.setCode(code);

            // The body is never read on this path, so the response is closed explicitly.
            if (code != 200) {
                String errorMsg = "登录失败";
                errorMsg += "\n\n相关信息:" + "\ncode=" + code;
                // 相关的地址信息
                errorMsg += "\n地址：" + url;
                info.setErrorMsg(errorMsg);

                response.close();
                return info;
            }
            // 原始返回数据
            String rawBody = response.body().string();
            info.setBody(rawBody);
            JSONObject jsonObj = new JSONObject(rawBody);
            // 是否成功
            boolean success = jsonObj.getBoolean("success");
            info.setSuccess(success);
            if (!success) {

                String bodyCode = "";
                // Here "code", "msg" and "errorMsg" are optional and default to "". For example,
                // {"success":false,"msg":"x"} gives "x", then a blank line, "相关信息:", "code=",
                // "msg=x", "errorMsg=" and the address line.
                if (jsonObj.has("code"))
                    bodyCode = jsonObj.getString("code");
                // 返回体中的code，非HTTP状态码
                info.setBodyCode(bodyCode);

                String msg = "";
                if (jsonObj.has("msg"))
                    msg = jsonObj.getString("msg");

                String errorMsg = msg;
                errorMsg += "\n\n相关信息:" + "\ncode=" + bodyCode;
                errorMsg += "\nmsg=" + msg;

                String errorMsg2 = "";
                if (jsonObj.has("errorMsg"))
                    errorMsg2 = jsonObj.getString("errorMsg");
                errorMsg += "\nerrorMsg=" + errorMsg2;

                // 相关的地址信息
                errorMsg += "\n地址：" + url;

                info.setErrorMsg(errorMsg);

            } else {
                // Stored as datas; login parses it as JSON and reads "secretKey".
                String datas = jsonObj.getString("datas");
                info.setDatas(datas);
            }

        } catch (IOException | JSONException e) {

            // Network and parse errors are labelled the same way.
            info.setSuccess(false);
            String errorMsg = "登录失败";
            errorMsg += "\n\n相关信息:" + "\nIOException=" + e.toString();
            errorMsg += "\n地址：" + url;

            info.setErrorMsg(errorMsg);

        } catch (Exception e) {
            // Any other exception is also printed, so the result is always returned and never
            // thrown.
            e.printStackTrace();

            info.setSuccess(false);
            String errorMsg = "登录失败";
            errorMsg += "\n\n相关信息:" + "\nIOException=" + e.toString();
            errorMsg += "\n地址：" + url;
            info.setErrorMsg(errorMsg);

        }
        return info;
    }

    /**
     * Fetches the public key with an empty JSON-typed POST. Unlike requestLogin, a failure body
     * must contain "code", "msg" and "errorMsg"; if one is missing, the JSONException handler
     * reports a generic failure instead. On success "datas" goes into body, because that is what
     * login reads.
     */
    public LoginResultInfo requestPublicKey() {
        LoginResultInfo info = new LoginResultInfo();

        // 请求地址
        String url = RetrofitUtils.BaseUrl + "verify/getPublicKey";
        RequestBody responseBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), "");
        // 请求
        Request request = new Request.Builder()
                .url(url)
                .post(responseBody)
                .build();


        // 开始请求
        Response response;
        try {
            response = httpClient.execute2(request);

            int code = response.code();
            info.setCode(code);
            if (code != 200) {
                String errorMsg = "获取公钥失败";
                errorMsg += "\n\n相关信息:" + "\ncode=" + code;
                // 相关的地址信息
                errorMsg += "\n地址：" + url;
                info.setErrorMsg(errorMsg);

                // The body is not read here, so the response is closed before returning.
                response.close();
                return info;
            }
            // 返回数据
            String rawBody = response.body().string();
            JSONObject jsonObj = new JSONObject(rawBody);
            // 是否成功
            boolean success = jsonObj.getBoolean("success");
            info.setSuccess(success);
            if (!success) {

                String bodyCode = jsonObj.getString("code");
                info.setBodyCode(bodyCode);

                String msg = jsonObj.getString("msg");
                String errorMsg = msg;
                errorMsg += "\n\n相关信息:" + "\ncode=" + bodyCode;
                errorMsg += "\nmsg=" + msg;

                String errorMsg2 = jsonObj.getString("errorMsg");
                errorMsg += "\nerrorMsg=" + errorMsg2;

                // 相关的地址信息
                errorMsg += "\n地址：" + url;

                info.setErrorMsg(errorMsg);

            } else {
                String datas = jsonObj.getString("datas");
                // Stored with setBody, not setDatas, because login reads the key JSON through
                // getBody.
                info.setBody(datas);
            }
        } catch (IOException e1) {
            e1.printStackTrace();

            info.setSuccess(false);
            String errorMsg = "获取公钥失败";
            errorMsg += "\n\n相关信息:" + "\nIOException=" + e1.toString();
            errorMsg += "\n地址：" + url;

            info.setErrorMsg(errorMsg);

        } catch (JSONException e) {
            // Parse failures, including missing fields in a failure body, end up here with success
            // false.
            e.printStackTrace();
            // json解析异常
            info.setSuccess(false);
            String errorMsg = "获取公钥失败";
            errorMsg += "\n\n相关信息:" + "\nIOException=" + e.toString();
            errorMsg += "\n地址：" + url;

            info.setErrorMsg(errorMsg);

        }

        return info;

    }

    /**
     * Must be set before showCaptchaDialog, because every outcome calls the callback.
     */
    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    /**
     * onFailure receives "" when the user closes the puzzle without finishing it. onSuccess
     * receives the OTP code and the public key.
     */
    public interface LoginCallback {

        void onFailure(String msg);

        void onSuccess(String optCode, String publickKey);

    }
}
