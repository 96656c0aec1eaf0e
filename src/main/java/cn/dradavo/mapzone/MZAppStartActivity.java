/*
 * Runs the startup screen that decides how the app is entered. On a fresh launch it copies server
 * addresses from resources into static network settings and asks for runtime permissions. Once
 * every permission is held, it creates storage folders, unpacks bundled assets, starts the update
 * check and the run log, and then chooses between the login page, an online auto-login and an
 * offline auto-login. Control passes from checkAndRequestPermissions (or
 * onRequestPermissionsResult) to initAppData, then to loginHandler, checkNetworkAndAutoLogin,
 * onlineLogin or loginFallback, and finally offlineLogin, before XHMainActivity or XhLoginActivity
 * opens. The phoneNumber and password fields are loaded by the handler and read by every login
 * step, and request code 10000 ties both permission requests to the result callback.
 */
package cn.dradavo.mapzone;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.dradavo.mapzone.config.APPConfigReflection;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constant.AppConstants;
import cn.dradavo.mapzone.util.FileUtils;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.mz_baseas.core.screen.ScreenConfig;
import com.calvira.dradavo.callback.ResultCallback;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.NetworkUtils;
import com.mzauthorization.DeviceInfo;
import com.zallabex.zmnmodule.activity.BaseZHActivity;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.activity.XhLoginActivity;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.user.UserManager;
import com.zallabex.zmnmodule.business.config.ConfigLoader;
import com.zallabex.zmnmodule.business.state.OnlineStatusManager;
import com.zallabex.zmnmodule.login.LoginValidator;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.login2.LoginHelper;
import com.zallabex.zmnmodule.log.LoginManager;
import com.zallabex.zmnmodule.tool.ResourceConfig;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.tool.config.AppConfig;
import com.zallabex.zmnmodule.tool.db.BusinessDatabase;
import com.zallabex.zmnmodule.tool.log.LogTag;
import com.zallabex.zmnmodule.network3.ApiConfig;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.tool.network.AppInfoConfig;
import com.zallabex.zmnmodule.tool.network.PingHelper;
import com.zallabex.zmnmodule.network3.ResponseCallback;
import com.zallabex.zmnmodule.verification.LoginResultInfo;
import com.zallabex.zmnmodule.verification.MzF2AModule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import main.cn.forestar.mapzone.map_controls.notify.NotificationHelper;

import org.json.JSONObject;

/**
 * The splash activity is built on BaseZHActivity, which calls onInitActivity and
 * onRetryPermissions. Every path through it ends either by opening another activity and finishing,
 * or by leaving a dialog on screen.
 */
public class MZAppStartActivity extends BaseZHActivity {

    /**
     * Holds the phone number from the "user_info" preferences key "last_login_phone". loginHandler
     * fills it before any login method runs, and every login path sends it to the server, the
     * validator or the session.
     */
    private String phoneNumber;
    /**
     * Holds the password stored under the "passdword" key, spelled as it stands. It is filled and
     * read alongside phoneNumber.
     */
    private String password;
    /**
     * Lists the runtime permissions, chosen by SDK level in initSplash. showPermissionDialog,
     * showSettingsPermissionDialog and onRetryPermissions request the same array again. It stays
     * null when initSplash takes the finish branch.
     */
    public String[] permissions;

    @Override
    protected void onInitActivity(Bundle savedInstanceState) {
        // Android requires the no-title feature to be requested before any content view is set,
        // and setContentView only runs later, in initSplash.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ResourceConfig.apply(getResources());
        super.onInitActivity(savedInstanceState);
        // Authorization checking is switched off before the splash flow starts, so nothing later
        // in this activity waits on it.
        APPConfiguration.projectFunction.isVerifyAuthorization = false;
        initSplash();
    }

    private void initSplash() {
        // Each server address or service path is copied from string resources into static
        // ApiConfig fields. They are set here, before any login call, because the login service
        // and config loader run only after this method.
        ApiConfig.rootIpPort = getResources().getString(
                com.mapzone.zmn.R.string.ROOT_IP_PORT);
        ApiConfig.rootIpPortRoot = getResources().getString(
                com.mapzone.zmn.R.string.ROOT_IP_PORT_ROOT);
        ApiConfig.rootProjectService = getResources().getString(
                com.mapzone.zmn.R.string.ROOT_PROJECT_SERVICE);
        ApiConfig.pxzsRootIpPort = getResources().getString(
                com.mapzone.zmn.R.string.PXZS_ROOT_IP_PORT);
        ApiConfig.pxzsService = getResources().getString(
                com.mapzone.zmn.R.string.PXZS_SERVICE);
        getResources().getString(com.mapzone.zmn.R.string.XH_SEND_LOG);
        // The app info string goes into AppInfoConfig, which the network tooling reads later.
        AppInfoConfig.appInfo = getResources().getString(
                com.mapzone.zmn.R.string.XH_SEND_APPINFO);
        ApiConfig.qingjiaService = getResources().getString(com.mapzone.zmn.R.string.QINGJIA_SERVICE);

        // The notification helper is given this activity and the launcher drawable, so
        // notifications can be posted once the user is logged in.
        NotificationHelper.getInstance().init(this, com.mz_baseas.R.drawable.ic_launcher);

        // The splash continues only for a fresh launch at the root of its task. If the app is
        // already running and the launcher brings it to the front, the task is not root or the
        // BROUGHT_TO_FRONT flag is set, so this activity finishes and the existing screen shows
        // instead.
        if (isTaskRoot()
                && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
            // Splash mode is turned off before the layout is inflated, so the base activity treats
            // this as a normal content screen.
            setSplashMode(false);
            setContentView(com.mapzone.zmn.R.layout.xh_activity_splash);
            // On API 30 and above, storage is covered by the all-files access check in the
            // permission methods, so only phone state and fine location are requested here. Below
            // API 30, the full list includes external storage, camera, phone, audio, SMS and
            // vibration.
            if (Build.VERSION.SDK_INT >= 30) {
                permissions = new String[]{
                        Manifest.permission.READ_PHONE_STATE,//获取设备信息权限
                        Manifest.permission.ACCESS_FINE_LOCATION,//获取设备位置信息权限
                };
            } else {
                permissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,//存储访问权限
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,//存储修改权限
                        Manifest.permission.ACCESS_FINE_LOCATION,//获取设备位置信息权限
                        Manifest.permission.READ_PHONE_STATE,//获取设备信息权限
                        Manifest.permission.CAMERA,//获取设备摄像头权限
                        Manifest.permission.CALL_PHONE,//拨打电话权限
                        Manifest.permission.RECORD_AUDIO,//录制音频权限
                        Manifest.permission.SEND_SMS,//发送短信权限
                        Manifest.permission.VIBRATE,//允许振动权限
                };
            }

            // This starts the permission chain. initAppData, and with it the whole login flow,
            // runs only once this chain finds every required permission granted.
            checkAndRequestPermissions(permissions);

            String appName = getString(com.mapzone.api.R.string.app_name);
            String version = getString(com.mapzone.zmn.R.string.app_version);
            String sysVersion = Build.VERSION.RELEASE; // 获取系统版本
            String sysCode = Build.MODEL; // 手机型号
            String sysDevice = Build.DEVICE; // 设备
            // App name, version, OS release, model and device are joined with no separators into a
            // single log line for diagnostics.
            String sysMessage = "" + appName + version + sysVersion + sysCode
                    + sysDevice;
            Logger.log("" + sysMessage);
            Logger.log("打开启动页面MZAppStartActivity" + System.currentTimeMillis());
        } else {
            finish();
        }
    }

    /**
     * The handler is created on the main thread when the activity is constructed, so handleMessage
     * runs on the UI thread. initAppData posts to it with a one-second delay.
     */
    private final Handler loginHandler = new Handler() {

        // The stored automatic_login flag decides the route. If it is false or missing, the login
        // page opens. If it is true, the stored credentials are checked and a network check and
        // login follow.
        @Override
        public void handleMessage(Message msg) {
            // The credentials are read once here and read again inside the branch. Both reads use
            // the same keys and defaults, so phoneNumber and password end up with the same values
            // either way.
            SharedPreferences prefs = getSharedPreferences("user_info", Context.MODE_PRIVATE);
            phoneNumber = prefs.getString("last_login_phone","");
            password = prefs.getString("passdword","");
            if (prefs != null && prefs.getBoolean("automatic_login", false)) {
                Logger.log("打开启动页面MZAppStartActivity: 准备自动登录");
                phoneNumber = prefs.getString("last_login_phone", "");
                password = prefs.getString("passdword", "");
                // In local mode a stored code, kept in AppSettings under the phone number as its
                // key, is also required, because onlineLogin needs it to derive a login code. In
                // the other mode only the phone number and password must be non-empty.
                if (AppConfig.localMode) {
                    final String smsCode = AppSettings.getInstance().getString(phoneNumber + "", null);
                    if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(password) || TextUtils.isEmpty(smsCode)) {
                        Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名或者密码或者登录凭证为空，自动登录失败，进入登录页面");
                        openLoginPage();
                    } else {
                        Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在执行自动登录");
                        // The business database is pointed at this user before either login path
                        // runs, so the online and offline paths both work against that user's
                        // data.
                        BusinessDatabase.getInstance().setCurrentUser(phoneNumber);

                        checkNetworkAndAutoLogin();
                    }
                } else {
                    if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(password)) {
                        Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在执行自动登录");
                        BusinessDatabase.getInstance().setCurrentUser(phoneNumber);

                        checkNetworkAndAutoLogin();

                    } else {
                        Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名或者密码或者登录凭证为空，自动登录失败，进入登录页面");
                        openLoginPage();
                    }
                }
            } else {
                Logger.log("打开启动页面MZAppStartActivity: 准备进入登录页面");
                openLoginPage();
            }
        }
    };

    /**
     * 检查网络状态，并执行自动登录逻辑
     */
    private void checkNetworkAndAutoLogin() {
        // Login goes online only if the device reports a network type other than none and says a
        // network is available. It then pings a public web host: if the host is reachable,
        // onlineLogin runs; if not, the fallback usually ends in offlineLogin. With no network at
        // all, it goes straight to the fallback.
        if (NetworkUtils.getNetworkType() != NetworkUtils.NetworkType.NETWORK_NO && NetworkUtils.isNetworkAvailable()) {
            Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在执行自动登录：网络是连接状态");
            PingHelper.ping("http://www.baidu.com", new PingHelper.PingCallback() {
                @Override
                public void onPingResult(boolean isReachable, String output) {
                    Logger.log("打开启动页面MZAppStartActivity: ping服务器http://www.baidu.com：状态：" + isReachable + "" + output);
                    Log.d(LogTag.TAG, "" + isReachable + "" + output);
                    if (isReachable) {
                        Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在执行自动登录：网络是连接状态，根据ping百度的结果执行在线登录");
                        onlineLogin();
                    } else {
                        Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在执行自动登录：网络是连接状态，根据ping百度的结果执行离线登录");
                        loginFallback("网络连接不可用，检查网络是否连通");
                    }
                }
            });
        } else {
            Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在执行自动登录：网络是没有连接状态");
            loginFallback("网络连接不可用，检查网络是否打开");
        }
    }

    private void initAppData() {
        // The steps run in a fixed order: update check, run log, folder and asset setup, base-map
        // icon registration, then config reflection. Login is scheduled only after all of them.
        checkUpdate();

        // The run log is started after the permission chain has finished, so its storage
        // permission check sees the final grant state.
        initRunLog(this);

        initStorage();
        boolean falg = false;
        try {
            // The containsKey guard adds this base-map icon only if the key is missing, so an icon
            // already registered under the same name is never replaced.
            if (!AppConstants.baseMapIcons.containsKey("天地图行政图")) {
                AppConstants.baseMapIcons.put("天地图行政图", com.mapzone.zmn.R.drawable.ic_tian_di_tu_xz);
            }
            APPConfigReflection appConfigReflection = new APPConfigReflection(
                    this);
            // If reflectionConfig returns false, the method returns before the login handler is
            // posted, and the splash stays on screen with no further navigation. If it throws, the
            // exception is printed and login is still scheduled below.
            falg = appConfigReflection.reflectionConfig();
            if (!falg) {
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // 投递空的 Runnable，消息会交给 loginHandler.handleMessage 处理
        loginHandler.postDelayed(null, 1000);
    }

    private String getDeviceId() {
        // The device's serial number is used as the id for update checks. If it is null or empty,
        // the hardware info id is used instead, and the result can still be null or empty if
        // neither source gives a value.
        DeviceInfo deviceInfo = new DeviceInfo(this);
        deviceInfo.collect();
        String mId = deviceInfo.getSerialNumber();
        if (mId == null || TextUtils.isEmpty(mId)) {
            mId = deviceInfo.getHardwareInfo().getId();
        }
        if (!TextUtils.isEmpty(mId)) {
            if (mId.length() < 20) {
                int len = 20 - mId.length();
                StringBuffer buff = new StringBuffer();
                buff.append(mId);
                for (int i = 0; i < len; i++) {
                    buff.append("");
                }
                mId = buff.toString();
            }
        }
        return mId;
    }

    // 打开登录页面
    private void openLoginPage() {
        // The activity finishes after starting the login page, so pressing Back there does not
        // return to the splash.
        Intent intent = new Intent(this, XhLoginActivity.class);
        startActivity(intent);
        finish();
    }

    // 进入主页面
    private void openMainPage() {
        // Opens the main screen with no remoteVersion extra and finishes the splash. It serves the
        // offline login path, while online paths use openMainWithVersion.
        Intent intent = new Intent(this, XHMainActivity.class);
        startActivity(intent);
        finish();
    }

    // 离线登录方法
    private void offlineLogin() {
        // LoginValidator checks the stored credentials locally and returns a code. Code 0 loads
        // the local config and enters the main screen offline; codes 1 to 4 send the user to the
        // login page; any other code changes nothing, and the splash stays. hideProgress is called
        // once the switch returns, whichever case ran.
        showProgress(null);
        int validationResult = new LoginValidator(phoneNumber, password).validate();
        switch (validationResult) {
            case 0:
                ConfigLoader.getInstance().loadLocalConfig(new ConfigLoader.ConfigListener() {

                    @Override
                    public void onComplete(Object obj) {
                        com.calvira.dradavo.util.ToastUtil.show(MZAppStartActivity.this, "");
                        // 记录登录用户信息
                        SharedPreferences prefs = getSharedPreferences("user_info", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("last_login_phone", phoneNumber);
                        editor.putString("passdword", password);
                        editor.commit();

                        // 记录登录凭证和用户名信息
                        LoginSet.userLogin.setUser(phoneNumber);
                        LoginSet.userLogin.setPwd(password);

                        // 设置登录用户
                        XhUser user = UserSession.getInstance().getUser();
                        user.setUser_phone_num(phoneNumber);
                        user.setUser_password(password);
                        UserManager.getInstance().applyAppConfig(user);

                        // The session is marked offline, which is the only state difference from
                        // the online success paths.
                        OnlineStatusManager.getInstance().setOnline(false);

                        openMainPage();
                        Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在 执行离线登录 " +
                                " 离线登录成功");
                    }
                });
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                openLoginPage();
                break;
            default:
                break;
        }
        hideProgress();
    }

    // 在线登录方法
    private void onlineLogin() {
        // In local mode, login needs the stored code for this phone number; if that code is empty,
        // the method returns without starting a request. In the other mode, the login service is
        // called directly with phone and password, and its callbacks decide between the main
        // screen, the login page and offline login.
        showProgress(null);

        if (AppConfig.localMode) {
            final String smsCode = AppSettings.getInstance().getString(phoneNumber + "", null);
            if (TextUtils.isEmpty(smsCode)) {
                return;
            } else {
                // 获取公钥
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LoginResultInfo info = LoginManager.getInstance().requestPublicKey();
                        if (!info.isSuccess()) {
                            loginFallback("");
                            return;
                        }
                        try {
                            String body = info.getBody();
                            // The response body must be JSON with a "publicKey" field. If the
                            // field is missing or the body cannot be parsed, a JSONException is
                            // thrown and caught below, and the fallback runs.
                            String key = new JSONObject(body).getString("publicKey");
                            // A one-time code is derived from the stored code and sent together
                            // with the phone number, password and public key.
                            String totpCode = MzF2AModule.getInstance().getCode(smsCode) + "";
                            LoginHelper.loginWithCode(phoneNumber, password, totpCode, key, new com.calvira.dradavo.callback.LoginCallback<String>() {
                                @Override
                                protected void onResult(final boolean isSucess, final String msg) throws Exception {
                                    // The login callback may arrive on a background thread, so
                                    // progress and navigation are handed to the UI thread here.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgress();
                                            if (msg.contains("")) {
                                                com.calvira.dradavo.view.DialogUtils.showMessage(MZAppStartActivity.this, "");
                                            } else {


                                                if (isSucess) {
                                                    Logger.log("打开登录页面XhLoginActivity: 准备登录  点击登录按钮  登录成功");
                                                    onLoginSuccess(msg);
                                                } else {
                                                    Logger.log("");
                                                    loginFallback("" + msg);
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            loginFallback("");
                        }
                    }
                }).start();
            }

        } else {
            try {

                // The login service reports the outcome through this callback. onSuccess handles a
                // server response, and onFailure goes to the fallback.
                AppExecutor.getInstance().getLoginService().login(phoneNumber, password, new ResponseCallback() {
                    @Override
                    public void onSuccess(String tag, String data) {
                        Log.d(LogTag.TAG, "登录接口成功:" + data);

                        // A successful login response is expected to start with "[". Any other
                        // body, for example "{\"error\":1}", is treated as unusable, and the app
                        // logs in offline instead.
                        if (!data.startsWith("[")) {
                            offlineLogin();
                            return;
                        }
                        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "登录接口成功:" + data);

                        // The session user and LoginSet receive the credentials before
                        // applyLoginInfo parses the response, so those values are set even when
                        // parsing fails and offline login follows.
                        XhUser user = UserSession.getInstance().getUser();
                        user.setUser_phone_num(phoneNumber);
                        user.setUser_password(password);
                        // 记录登录凭证和用户名信息
                        LoginSet.userLogin.setUser(phoneNumber);
                        LoginSet.userLogin.setPwd(password);
                        // If applyLoginInfo cannot use the response, progress is hidden and
                        // offline login runs with the same stored credentials.
                        boolean applySuccess = UserSession.getInstance().applyLoginInfo(data);
                        if (!applySuccess) {
                            Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在 执行在线登录 parseLoginParams 存在错误  执行离线登录 ");
                            hideProgress();
                            offlineLogin();
                            return;
                        }
                        // loadConfig reports an error as a non-empty object. In that case the
                        // error is shown and the login page opens; with null or an empty value,
                        // user info is fetched next.
                        ConfigLoader.getInstance().loadConfig(new ConfigLoader.ConfigListener() {

                            @Override
                            public void onComplete(Object obj) {
                                hideProgress();

                                if (obj != null && !TextUtils.isEmpty(String.valueOf(obj))) {
                                    com.calvira.dradavo.view.DialogUtils.showMessage(MZAppStartActivity.this, "数据初始化失败，可能网络不稳定导致事件请求失败，具体错误：\n" + obj);
                                    openLoginPage();
                                    return;
                                }
                                Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在 执行在线登录 登录成功 ");
                                UserManager.getInstance().fetchUserInfo(MZAppStartActivity.this, new UserManager.ResultCallback() {
                                    @Override
                                    public void onResult(final int remoteVersion, String status, final String msg) {
                                        // Only SUCCESS_STATUS opens the main screen, passing the
                                        // remote version as an extra. Any other status shows the
                                        // message and leaves the splash in place.
                                        if (status.equals(UserManager.SUCCESS_STATUS)) {

                                            openMainWithVersion(remoteVersion);
                                        } else {
                                            com.calvira.dradavo.view.DialogUtils.showMessage(
                                                    MZAppStartActivity.this,
                                                    msg);
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        // A failed online login goes to loginFallback. onlineLogin is only reached
                        // when automatic_login is true, so this normally ends in offlineLogin
                        // rather than the login page.
                        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "" + errorMessage);
                        Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在 执行在线登录 登录失败 ");
                        loginFallback("");
                    }

                    @Override
                    public void onActionResponse(String responseBody) throws IOException {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 确保目录存在
     *
     * @param path 目录路径
     */
    private void ensureDirectory(String path) {
        // mkdirs also creates any missing parent folders. Its return value is ignored, so a folder
        // that could not be created is not reported.
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Handles a successful code-based login. It applies the login info, saves the user in the
     * business database, loads the config, then fetches user info before opening the main screen.
     * If the login info cannot be applied, it falls back to offlineLogin. Unlike the password path
     * in onlineLogin, a config error here shows a dialog but does not open the login page. Any
     * exception is shown in a dialog.
     */
    private void onLoginSuccess(String data) {
        try {

            Log.d(LogTag.TAG, "登录接口成功:" + data);
            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "登录接口成功:" + data);
            XhUser user = UserSession.getInstance().getUser();
            user.setUser_phone_num(phoneNumber);
            user.setUser_password(password);
            // 记录登录凭证和用户名信息
            LoginSet.userLogin.setUser(phoneNumber);
            LoginSet.userLogin.setPwd(password);
            boolean applySuccess = UserSession.getInstance().applyLoginInfo(data);
            if (applySuccess) {

                // The credentials are written to the user table only after applyLoginInfo
                // succeeds, so a response that cannot be parsed never stores a user.
                BusinessDatabase.getInstance().getUserDao().saveUser(phoneNumber, password);

                showProgress(null);

                ConfigLoader.getInstance().loadConfig(new ConfigLoader.ConfigListener() {
                    @Override
                    public void onComplete(Object obj) {
                        hideProgress();

                        if (obj != null && !TextUtils.isEmpty(String.valueOf(obj))) {
                            String strObj = String.valueOf(obj);
                            com.calvira.dradavo.view.DialogUtils.showMessage(MZAppStartActivity.this, "" + strObj);
                            return;
                        }
                        // fetchUserInfo is started on the UI thread, and its result is posted back
                        // to the UI thread again before anything changes on screen.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UserManager.getInstance().fetchUserInfo(MZAppStartActivity.this, new UserManager.ResultCallback() {
                                    @Override
                                    public void onResult(final int remoteVersion, String status, final String msg) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (status.equals(UserManager.SUCCESS_STATUS)) {
                                                    openMainWithVersion(remoteVersion);
                                                } else {
                                                    com.calvira.dradavo.view.DialogUtils.showMessage(MZAppStartActivity.this, msg);
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });

            } else {
                // 处理应用登录信息失败的情况
                offlineLogin();
            }

        } catch (Exception e) {
            com.calvira.dradavo.view.DialogUtils.showMessage(context, "" + e.getMessage());
        }
    }

    /**
     * Prepares local storage on every launch. It clears four feature flags, creates the app, data,
     * log, projection, crash, layer and default project folders, and registers the data and
     * project folders with their managers. It then unpacks bundled assets: spatialreference.cfg
     * and the gdal_data files are replaced each time, while data_backup.zdb and the encoded-name
     * .info file are created only if missing.
     */
    public void initStorage() {
        // These four flags are reset to false on each start, so any value saved in an earlier
        // session is cleared.
        AppSettings.getInstance().putBoolean("isFirstOpenPrjoect", false);
        AppSettings.getInstance().putBoolean("autobackup_is_open_data", false);
        AppSettings.getInstance().putBoolean("IS_VISIBLE_MY_TEAMMATE", false);
        AppSettings.getInstance().putBoolean("IS_VISIBLE_PERSON_POS_AGGREGATION_DISTRIBUTE", false);
        final AppSettings appSettings = AppSettings.getInstance();
        File appFile = new File(appSettings.getAppDirectory());
        if (!appFile.exists()) {
            appFile.mkdirs();
        }

        String sd2 = appSettings.getSpDatabaseDirectory();
        File spDataFile = new File(sd2);
        if (!spDataFile.exists()) {
            spDataFile.mkdirs();
        }

        String sd3 = appSettings.getDataDirectory();
        File dataFile = new File(sd3);
        if (!dataFile.exists()) {
            dataFile.mkdirs();
        }
        String mDataDirectory = sd3 + "";
        // DataPathManager receives the data folder before any data access, and the folder is
        // created if it does not yet exist.
        com.mz_baseas.core.data.access.local.DataPathManager.getInstance().setDataDirectory(mDataDirectory);
        File dataDir = new File(mDataDirectory);
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }

        String sd4 = appSettings.getRunLogDirectory();
        File ScaleLengFile = new File(sd4);
        if (!ScaleLengFile.exists()) {
            ScaleLengFile.mkdirs();
        }

        String sd5 = appSettings.getProjectionDirectory();
        File projectionFile = new File(sd5);
        if (!projectionFile.exists()) {
            projectionFile.mkdirs();
        }

        String sd6 = AppSettings.getInstance().getLogPath();
        File logFile = new File(sd6);
        if (!logFile.exists()) {
            logFile.mkdirs();
        }

        String sd7 = appSettings.getCrashDirectory();
        File crashFile = new File(sd7);
        if (!crashFile.exists()) {
            crashFile.mkdirs();
        }

        String sd8 = appSettings.getDefaultProjectDirectory();
        // The project directory is reset to the default on every launch, whatever project was set
        // before.
        appSettings.setProjectDirectory(sd8);

        // The external directory is recorded only when external storage is mounted; otherwise the
        // setting keeps its previous value.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File extFile = Environment.getExternalStorageDirectory();// 外部存储根目录
            File externalFile = new File(extFile, "");
            if (!externalFile.exists()) {
                externalFile.mkdir();
            }
            String externalPath = externalFile.getAbsolutePath() + "";
            appSettings.setExternalDirectory(externalPath);
        }
        // The storage root comes from FileUtils, and the image folder is a fixed-name subfolder
        // under it.
        String sd0 = FileUtils.getStorageRoot(this, true);
        appSettings.setStorageRoot(sd0 + "");
        String sd12 = sd0 + "/MAPZONE影像/";
        appSettings.setImageDirectory(sd12);
        ensureDirectory(appSettings.getLayersDirectory());
        String roadPathTemp = appSettings.getDefaultProjectDirectory();
        File roadDirectory = new File(roadPathTemp);
        if (!roadDirectory.exists()) {
            roadDirectory.mkdirs();
        }

        // 释放 spatialreference.cfg
        try {
            String spatialReferencePath = appSettings.getSpatialReferencePath();
            File spatialReferenceFile = new File(spatialReferencePath);
            // Any existing file is deleted and recreated, and the stream below opens without
            // append, so the asset always replaces the earlier copy in full.
            if (spatialReferenceFile.exists()) {
                spatialReferenceFile.delete();
            }
            spatialReferenceFile.createNewFile();
            byte buffer[] = new byte[1024];
            int byteread = 0;
            InputStream inputStream = getAssets().open("spatialreference.cfg");
            BufferedInputStream bin = new BufferedInputStream(inputStream);
            FileOutputStream fos = new FileOutputStream(spatialReferenceFile, false);
            // The asset is copied in chunks of up to 1024 bytes. read returns -1 at end of stream,
            // which ends the loop, and each write uses only the byteread bytes actually read.
            while ((byteread = bin.read(buffer, 0, 1024)) != -1) {
                fos.write(buffer, 0, byteread);
            }
            fos.close();
            bin.close();
        } catch (IOException e) {
            Logger.log("释放spatialreference.cfg出问题");
            e.printStackTrace();
        }
        // 加载 gdal 空间参考 数据
        String gdalData = appSettings.getGdalDataDirectory();
        File gdalDataFilePath = new File(gdalData);
        // The whole GDAL data folder is deleted and rebuilt on each launch, so files left from an
        // older asset set cannot stay behind. Append mode below is harmless because every target
        // file is new.
        if (gdalDataFilePath.exists()) {
            FileUtils.deleteFile(gdalDataFilePath.getAbsolutePath());
        }
        gdalDataFilePath.mkdirs();
        AssetManager assetManager = this.getAssets();
        try {
            byte buffer[] = new byte[1024];
            int byteread = 0;
            String fileNames[] = assetManager.list("gdal_data");
            for (String fileName : fileNames) {
                // Each file name is joined straight onto the directory string with no separator
                // added.
                File mFile = new File(appSettings.getGdalDataDirectory() + fileName);
                mFile.createNewFile();
                InputStream inputStream = getAssets().open(
                        "gdal_data" + File.separator + fileName);
                BufferedInputStream bin = new BufferedInputStream(inputStream);

                FileOutputStream fos = new FileOutputStream(mFile, true);
                while ((byteread = bin.read(buffer, 0, 1024)) != -1) {
                    fos.write(buffer, 0, byteread);
                }

                fos.close();
                bin.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        String dbFilePath = appSettings.getAppDirectory()
                + "/data_backup.zdb";
        File dbFile = new File(dbFilePath);
        // The backup database is copied from assets only when no file exists yet, so an existing
        // copy is never overwritten.
        if (!dbFile.exists()) {
            try {
                dbFile.createNewFile();
                byte buffer[] = new byte[1024];
                int byteread = 0;
                InputStream inputStream = getAssets().open(
                        "data_backup.zdb");
                BufferedInputStream bin = new BufferedInputStream(inputStream);

                FileOutputStream fos = new FileOutputStream(dbFile, true);
                while ((byteread = bin.read(buffer, 0, 1024)) != -1) {
                    fos.write(buffer, 0, byteread);
                }
                fos.close();
                bin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        {
            String path = appSettings.getAppDirectory()
                    + "";
            File fileDirectroy2 = new File(path);
            if (!fileDirectroy2.exists()) {
                fileDirectroy2.mkdirs();
            }
            if (fileDirectroy2.exists()) {
                try {
                    InputStream inputStream = getClass()
                            .getResourceAsStream("/assets/version.html");
                    byte buffer[] = new byte[1024];
                    int byteread = 0;
                    BufferedInputStream bin = new BufferedInputStream(inputStream);

                    String externalPath = AppSettings.getInstance().getAppDirectory() + "";
                    File externalFile = new File(externalPath);
                    if (externalFile.exists()) {
                        externalFile.delete();
                    }
                    externalFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(externalFile, false);
                    while ((byteread = bin.read(buffer, 0, 1024)) != -1) {
                        fos.write(buffer, 0, byteread);
                    }
                    fos.close();
                    bin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The encoded file name gets the ".info" suffix in the app directory, and the file
                // is created empty only if it does not exist.
                String lFilePath = appSettings.getAppDirectory() + "/" + com.mzauthorization.util.FileNameEncoder.encode("lfile") + ".info";
                File lFile = new File(lFilePath);
                if (!lFile.exists()) {
                    try {
                        lFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Keeps layouts at the designed text size. When the system font scale is anything other than
     * 1.0, for example 1.3, the resources are updated with a defaults Configuration, which
     * replaces every configuration field, not only the font scale. This check runs on every
     * getResources call, including the many calls in initSplash.
     */
    @Override
    public Resources getResources() {
        final float FONT_SCALE = 1.0f;
        final Configuration resConfig = super.getResources().getConfiguration();
        Resources res = super.getResources();

        if (resConfig.fontScale != FONT_SCALE) { // 非默认值
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();// 设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    /**
     * The orientation at startup is stored in ScreenConfig and saved under "AppScreenOrientation",
     * so later screens can read the same value.
     */
    @Override
    public void lockInitScreenOrientation() {
        int initOrientation = getResources().getConfiguration().orientation;
        ScreenConfig.setOrientation(initOrientation);
        AppSettings.getInstance().putInt("AppScreenOrientation", initOrientation);
    }

    /**
     * When a configuration change brings a non-default font scale, getResources is called for its
     * reset side effect before the superclass handles the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        final float FONT_SCALE = 1.0f;
        if (newConfig.fontScale != FONT_SCALE) { // 非默认值
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Only request code 10000 is handled; it covers both the main permission request and the
     * background location request. If every result is granted, the flow matches
     * checkAndRequestPermissions; if any is denied, the settings dialog opens. An empty
     * grantResults array leaves accessGranted true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 检查是否所有请求的权限都被授予
        boolean accessGranted = true;
        if (requestCode == 10000) {
            for (int result : grantResults) {

                if (result != PackageManager.PERMISSION_GRANTED) {
                    accessGranted = false;
                    break;
                }
            }
            if (accessGranted) {
                // 检查是否已获得所有文件访问权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                    showPermissionDialog();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        initAppData();
                    } else {
                        // Background location is requested alone, with the same code. Its result
                        // comes back here: when granted, the background location check passes and
                        // initAppData runs; when denied, the settings dialog opens.
                        ActivityCompat.requestPermissions(
                                this,
                                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                10000);
                    }
                } else {
                    initAppData();
                }
            } else {
                // 显示对话框，引导用户跳转到应用信息页面开启权限
                showSettingsPermissionDialog();
            }
        }
    }

    /**
     * Shows an explanation that cannot be dismissed without its button. The message depends on the
     * SDK level: on API 30 and above it asks for all-files access if that is missing; on API 29 it
     * lists files, location with always-allow, and device info; below that it gives the shorter
     * list. The button then either opens the system all-files access screen for this package or
     * requests the permissions array with code 10000.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, com.mz_baseas.R.style.SplashErrorDialogTheme);
        builder.setTitle(AppConstants.appName);
        builder.setCancelable(false);
        String appName = AppConstants.appName;
        StringBuilder dialogMessage = new StringBuilder();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                dialogMessage.append("因Android").append(Build.VERSION.SDK_INT >= 30 ? "11" : "").append("文件存储权限的改版，为保证").append(appName).append("数据打开,编辑等功能的正常使用，请允许程序访问全部文件的权限，请点击确认继续。");
            } else {
                dialogMessage.append(appName).append("的激活与功能的正常使用，请允许以下权限\n")
                        .append("获取设备位置信息权限：用于定位，导航（后台定位权限请选择“始终允许”，选择其他项会导致程序不可使用）\n")
                        .append("获取设备信息权限：用于授权，请点击确认继续。");
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            dialogMessage.append(appName).append("的激活与功能的正常使用，请允许以下权限\n")
                    .append("访问设备文件权限：用于数据打开,数据编辑等\n")
                    .append("获取设备位置信息权限：用于定位，导航（后台定位权限请选择“始终允许”，选择其他项会导致程序不可使用）\n")
                    .append("获取设备信息权限：用于授权，请点击确认继续。");
        } else {
            dialogMessage.append(appName).append("的激活与功能的正常使用，请允许以下权限\n")
                    .append("访问设备文件权限：用于数据打开,数据编辑等\n")
                    .append("获取设备位置信息权限：用于定位，导航\n")
                    .append("获取设备信息权限：用于授权");
        }

        builder.setMessage(dialogMessage.toString());

        builder.setPositiveButton("", (dialog, which) -> {
            dialog.dismiss();
            // On API 30 and above without all-files access, the user is sent to the system screen
            // that grants it, and no runtime permission is requested from this button.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                // 跳转到应用信息页面开启“所有文件访问权限”
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } else { // 继续请求其他权限
                ActivityCompat.requestPermissions(
                        this,
                        permissions,
                        10000);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
    }

    /**
     * Used after a runtime permission is denied. The positive button opens this app's details
     * screen in a new task, with no history and excluded from recents. The negative button runs
     * the permission check again, and while permissions are still missing that check shows
     * showPermissionDialog.
     */
    private void showSettingsPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this,
                com.mz_baseas.R.style.SplashErrorDialogTheme);
        builder.setTitle(AppConstants.appName);
        builder.setCancelable(false);
        builder.setMessage("请到“应用信息 -> 权限”" + " 中授予！");
        builder.setPositiveButton(
                "",
                (dialog, which) -> {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent);
                });

        builder.setNegativeButton(
                "",
                (dialog, which) -> {
                    dialog.dismiss();
                    checkAndRequestPermissions(permissions);
                });
        builder.create().show();
    }

    /**
     * 检查更新
     */
    private void checkUpdate() {
        // The update manager is initialised with the device id, two identifiers from resources and
        // the version code. In the checkUpdate callback, state, msg and pid are ignored, and
        // handleResult always receives null.
        String mId = getDeviceId();
        // 检查版本更新
        com.dradavo.update.grauscaleupdate.UpdateManager updateManager = com.dradavo.update.grauscaleupdate.UpdateManager.getInstance();
        updateManager.init(getApplicationContext(),
                getResources().getString(com.mapzone.zmn.R.string.mapzone_id),
                getResources().getString(com.mapzone.zmn.R.string.secondary_mapzone_id),
                mId, "",
                getResources().getString(R.string.app_version_code));
        updateManager.checkUpdate(new ResultCallback<String>() {

            @Override
            protected void onResult(int state, String msg, String pid)
                    throws Exception {
                updateManager.handleResult(null);
            }
        });
    }

    /**
     * 初始化运行的log目录
     */
    public static void initRunLog(MZAppStartActivity activity) {
        // A static helper that starts the run log once per process: if Logger is already
        // initialised, it returns at once. It also sets the app name, then creates the log folder
        // and starts Logger only while WRITE_EXTERNAL_STORAGE is granted. On API 30 and above the
        // permissions array does not request that permission, so the log starts there only if it
        // is already held.
        if (Logger.isInitialized()) {
            return;
        }
        String string = activity.getResources().getString(com.mapzone.api.R.string.app_name);
        AppSettings.getInstance().setAppName(string);
        int permissionState_N2 = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState_N2 == PackageManager.PERMISSION_GRANTED) {
            // 开始创建运行的log日志文件夹
            String logPath = AppSettings.getInstance().getLogPath();
            File logFolder = new File(logPath);
            if (!logFolder.exists()) {
                logFolder.mkdirs();
            }
            Logger.init(logPath, 947912704L,
                    500, 20971520, "MZRunLog", logPath);// 20M
            Logger.start();

        }
    }

    @Override
    protected void onRetryPermissions() {
        checkAndRequestPermissions(permissions);
    }

    /**
     * Opens the main screen with the version reported by fetchUserInfo as the "remoteVersion"
     * extra, then finishes the splash.
     */
    private void openMainWithVersion(int i) {
        Intent intent = new Intent(this, XHMainActivity.class);
        intent.putExtra("remoteVersion", i);
        startActivity(intent);
        finish();
    }

    /**
     * 检查是否有所需权限，若无则请求权限
     */
    private void checkAndRequestPermissions(String[] permissions) {
        // If any permission in the array is missing, the explanation dialog is shown first, and
        // its button makes the request. With every permission held, the same checks as
        // onRequestPermissionsResult follow. For example, on API 33 with all-files access granted
        // but background location missing, ACCESS_BACKGROUND_LOCATION is requested with code
        // 10000.
        if (hasPermissions(permissions)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                showPermissionDialog();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    initAppData();
                } else {
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                            10000);
                }
            } else {
                initAppData();
            }
        } else {
            showPermissionDialog();
        }
    }

    /**
     * Stops at the first permission that is not granted and returns false. An empty array returns
     * true.
     */
    private boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * 自动登录发生失败时进行回退处理
     */
    private void loginFallback(String failureReason) {
        // Progress is hidden first, because callers reach here from online paths that showed it.
        // With automatic_login true, login is retried offline with the stored credentials;
        // otherwise the login page opens.
        hideProgress();
        SharedPreferences prefs = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        if (prefs != null && prefs.getBoolean("automatic_login", false)) {
            Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在 执行离线登录");
            offlineLogin();
        } else {
            // 自动登录未开启时直接进入登录页面
            Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在 执行在线登录");
            openLoginPage();
        }
    }
}
