/*
 * Logs the user in with the last saved phone and password, either by an F2A code login or by the
 * userLogin network call, and reports the outcome to one LoginCallback. login() reads the
 * credentials from the "user_info" preferences, or from the UserSession user when they are
 * missing, and keeps that preferences object in info for saveCredentials to write to later. Both
 * paths end with the same success steps: applyLoginInfo, storing the token and credentials,
 * setting LoginState to 0, then initOnline, whose completion shows a toast, reports code 1 and
 * fetches user details.
 */
package com.zallabex.zmnmodule.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.ToastUtil;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.helper.config.AppConfig;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.network3.ResponseCallback;
import com.zallabex.zmnmodule.util.PhoneUtils;
import com.zallabex.zmnmodule.user.UserManager;
import com.zallabex.zmnmodule.manager.business.BusinessStructManager;

import java.io.IOException;

public class LoginManager {
    // ==============================================
    // 0) 回调接口：登录结果交给外部
    // ==============================================

    public interface LoginCallback {
        /**
         * @param code 1：成功，2：接口报错，-1：登录失败
         */
        void onResult(int code, String msg);
    }

    // ==============================================
    // 1) 对外入口：登录（自动选择 F2A 或网络接口）
    // ==============================================

    private LoginCallback callback;
    /**
     * Preferences named "user_info". Only login() assigns it and saveCredentials reads it, so it
     * stays null until login() has run on this instance.
     */
    private SharedPreferences info;

    /**
     * Results arrive asynchronously through callback, so setCallback must be called before this or
     * the results are dropped.
     */
    public void login() {

        info = MapzoneApplication.getInstance().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String lastPhone = info.getString("last_login_phone", "");
        String lastPassword = info.getString("passdword", "");

        //  (自动登录)  如果 SharedPreferences 没保存，兜底从 UserSession 取（如果 UserSession 有值）
        if (TextUtils.isEmpty(lastPhone) || TextUtils.isEmpty(lastPassword)) {
            // Reached when either the phone or the password is empty in preferences. Both values
            // are then taken from the session user, which happens whenever remember_password was
            // off at the last save, because the password was stored empty then.
            XhUser user = UserSession.getInstance().getUser();
            if (user == null) return;
            lastPhone = user.getUser_phone_num();
            lastPassword = user.getUser_password();
        }
        String phone = lastPhone;
        String password = lastPassword;


        if (AppConfig.f2aLoginEnabled) {
            // The key is stored per phone under phone + "_SSO_F2AKEY". With no key the F2A path
            // cannot run, and the caller gets -1 with an empty message.
            String f2aKey = AppSettings.getInstance().getString(phone + "_SSO_F2AKEY", null);
            if (!TextUtils.isEmpty(f2aKey)) {
                //使用F2a码免登录
                Thread thread = new Thread(new LoginTask(this, f2aKey, phone, password));
                // LoginTask runs on its own thread and, on success, comes back through
                // LoginTaskCallback into onLoginSuccess. Failures on this path never reach
                // callback.
                thread.start();
            } else if (callback != null) {
                callback.onResult(-1, "");
            }
        } else {
            try {
                String finalPhone = phone;
                String finalPassword = password;
                AppExecutor.getInstance().getApi().userLogin(phone, password, new ResponseCallback() {
                    @Override
                    public void onSuccess(String responseCode, String response) {

                        // Codes "1", "3" and "9" show a toast with the code and report -1. Code
                        // "2" reports 2 without a toast, which NetworkMonitor turns into a
                        // relogin. Any other code is treated as a success response.
                        if (responseCode.equals("1")) {
                            ToastUtil.show(MapzoneApplication.getInstance().getApplicationContext(), "登录失败，服务器繁忙，请稍后再试（errorCode:" + responseCode + "）");
                            if (callback != null) {
                                callback.onResult(-1, response);
                            }

                        } else if (responseCode.equals("2")) {
                            //2----接口报错
                            if (callback != null) {
                                callback.onResult(2, response);
                            }
                            return;


                        } else if (responseCode.equals("3")) {
                            ToastUtil.show(MapzoneApplication.getInstance().getApplicationContext(), "登录失败，服务器繁忙，请稍后再试（errorCode:" + responseCode + "）");
                            if (callback != null) {
                                callback.onResult(-1, response);
                            }

                        } else if (responseCode.equals("9")) {
                            ToastUtil.show(MapzoneApplication.getInstance().getApplicationContext(), "登录失败，服务器繁忙，请稍后再试（errorCode:" + responseCode + "）");
                            if (callback != null) {
                                callback.onResult(-1, response);
                            }


                        } else {

                            Log.d(PhoneUtils.defaultValue, "登录接口成功");

                            // A success body must be a JSON array, because applyLoginInfo reads
                            // its first element. Anything else reports -1 with that text.
                            if (!response.startsWith("[")) {
                                if (callback != null) {
                                    callback.onResult(-1, response);
                                }
                                return;
                            }
                            // 设置用户登录和密码
                            LoginSet.userLogin.setUser(finalPhone);
                            LoginSet.userLogin.setPwd(finalPassword);
                            //应用登录信息
                            if (UserSession.getInstance().applyLoginInfo(response)) {
                                // applyLoginInfo has just set the session token, so it is read
                                // back here and stored under "token" in AppSettings.
                                AppSettings.getInstance().putString("token", UserSession.getInstance().getToken());
                                // 保存登录信息到缓存
                                saveCredentials(finalPhone, finalPassword);
                                BusinessDatabase.getInstance().getUserDao().saveUser(finalPhone, finalPassword);
                                LoginState.getInstance().setState(0);
                                // Callback 1, the toast and the user detail fetch all wait for
                                // initOnline to complete. The login data is already saved before
                                // this point.
                                BusinessStructManager.getInstance().initOnline(new BusinessStructManager.ConfigListener() {
                                    @Override
                                    public void onComplete(Object data) {

                                        ToastUtil.show(MapzoneApplication.getInstance().getApplicationContext(), "登录成功");

                                        // 通知登录成功
                                        if (callback != null) {
                                            callback.onResult(1, response);
                                        }

                                        //加载用户详情
                                        UserManager.getInstance().fetchUserInfoSilently();

                                    }
                                });
                            } else if (callback != null) {
                                callback.onResult(-1, response);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String errorMsg) {

                        Log.d(PhoneUtils.defaultValue, "登录接口失败:" + errorMsg);
                        // 通知登录失败
                        if (callback != null) {
                            callback.onResult(-1, errorMsg);
                        }
                    }

                    @Override
                    public void onActionResponse(String response) throws IOException {

                    }
                });
            } catch (Exception e) {
                // Only exceptions thrown while issuing the request land here; they are printed and
                // callback is not called.
                e.printStackTrace();
            }
        }
    }


    // ==============================================
    // 2) 登录成功后的统一处理（缓存在这里统一存）
    // ==============================================
    final void onLoginSuccess(String response, String phone, String password) {
        // Success handler for the F2A path, reached from LoginTaskCallback. Phone and password are
        // written onto the session user before applyLoginInfo, because its setToken copies those
        // fields into the user's login fields before the user is handed to LoginSet. Any exception
        // is printed and callback is left uncalled.
        try {
            Log.d(PhoneUtils.defaultValue, "登录接口成功");
            Logger.write(TimestampProvider.getInstance().getFormattedNow() + "登录接口成功");
            XhUser u = UserSession.getInstance().getUser();
            u.setUser_phone_num(phone);
            u.setUser_password(password);
            //登录成功更新最新登录用户名密码
            LoginSet.userLogin.setUser(phone);
            LoginSet.userLogin.setPwd(password);

            //应用登录信息
            //applyLoginInfo() 返回 true 表示 applyLoginInfo() 通过解析 response，判为登录成功
            if (UserSession.getInstance().applyLoginInfo(response)) {
                BusinessDatabase.getInstance().getUserDao().saveUser(phone, password);
                AppSettings.getInstance().putString("token", UserSession.getInstance().getToken());
                // 保存登录信息到缓存
                saveCredentials(phone, password);
                //登录状态设置为0
                LoginState.getInstance().setState(0);
                BusinessStructManager.getInstance().initOnline(new BusinessStructManager.ConfigListener() {
                    @Override
                    public void onComplete(Object data) {

                        ToastUtil.show(MapzoneApplication.getInstance().getApplicationContext(), "登录成功");

                        // 通知登录成功
                        if (callback != null) {
                            callback.onResult(1, response);
                        }

                        //加载用户详情
                        UserManager.getInstance().fetchUserInfoSilently();

                    }
                });
            } else if (callback != null) {
                callback.onResult(-1, response);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 保存登录信息到缓存（未勾选记住密码时不保存密码）
    private void saveCredentials(String phone, String password) {
        // Nothing is saved when either value is empty. The password is written only when the
        // stored "remember_password" flag is true; otherwise an empty string replaces it. commit()
        // writes synchronously.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) return;
        info.edit()
                .putString("last_login_phone", phone)
                .putString("passdword", info.getBoolean("remember_password", false) ? password : "")
                .commit();
    }

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }
}
