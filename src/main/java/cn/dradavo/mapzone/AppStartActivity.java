/*
 * Runs the app's startup screen, from first launch through auto login, for a fresh task only. On
 * first launch a privacy agreement must be accepted. The next step copies server addresses from
 * string resources into static fields of other modules and assigns the permission list, then
 * checks runtime permissions and, on Android 11+, all-files access. Once these are granted it sets
 * up notifications, updates, logging, data folders and asset copies. About a second later
 * loginHandler decides between the login page and automatic login: online when the network and a
 * ping succeed, otherwise an offline check of the stored credentials, ending by starting the main
 * or login page and finishing itself. The credential fields and the permissions array are shared
 * across these steps, so initServerConfig must run before any permission recheck.
 */
package cn.dradavo.mapzone;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfigReflection;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.AppConstants;
import cn.dradavo.mapzone.util.FileUtils;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.dradavo.update.grauscaleupdate.UpdateConfig;
import com.dradavo.update.grauscaleupdate.UpdateManager;
import com.zallabex.zmnmodule.network.download.FirmwareDownloader;
import com.mz_baseas.mapzone.data.form.history.FormHistoryManager;
import com.mz_baseas.mapzone.util.ScreenOrientationUtils;
import com.calvira.dradavo.error.uploadLog.EmailUtils;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.NetworkUtils;
import com.calvira.dradavo.view.DialogUtils;
import com.mzauthorization.Authorization;
import com.mzauthorization.util.NameEncoder;
import com.zallabex.zmnmodule.activity.BaseZHActivity;
import com.zallabex.zmnmodule.activity.WebViewActivity;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.activity.XhLoginActivity;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.user.UserManager;
import com.zallabex.zmnmodule.network2.NetworkMonitor;
import com.zallabex.zmnmodule.manager.business.BusinessStructManager;
import com.zallabex.zmnmodule.login.LoginValidator;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.log.ResourcesHelper;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.calvira.dradavo.util.AppSettings;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.utils.net.HttpConstatnt;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.log.network.PingUtils;
import com.zallabex.zmnmodule.network3.ResponseCallback;
import com.zallabex.zmnmodule.log.network.UploadConfig;
import com.zallabex.zmnmodule.util.PhoneUtils;

import main.cn.forestar.mapzone.map_controls.notify.NotificationHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Overrides the onCreate_try and recheckPermissions hooks of BaseZHActivity; the startup steps are
 * chained through dialogs, permission results and asynchronous callbacks rather than run in one
 * method.
 */
public class AppStartActivity extends BaseZHActivity {
    /**
     * Credentials loaded from the "user_info" preferences by loginHandler, then used by
     * loginOnline and loginOffline and written back to preferences, LoginSet and the session user
     * on success.
     */
    private String loginPhone;
    private String loginPassword;

    /**
     * 在初始化结束后再登录
     */
    private final Handler loginHandler = new Handler() {
        // Runs when the message queued by initAfterPermission arrives on the main thread, so login
        // starts only after all startup setup has finished.
        public void handleMessage(android.os.Message msg) {
            SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
            // The credentials are loaded before the automatic_login check, so the fields are
            // filled even when the login page is opened; the keys, including "passdword", must
            // match those written in loginOffline.
            loginPhone = sp.getString("last_login_phone", "");
            loginPassword = sp.getString("passdword", "");


            // A missing automatic_login flag reads as false, so a user who never enabled it always
            // lands on the login page.
            if (sp != null && sp.getBoolean("automatic_login", false)) {

                Logger.log("打开启动页面MZAppStartActivity: 准备自动登录");
                String phone = sp.getString("last_login_phone", "");
                String passWord = sp.getString("passdword", "");

                loginPhone = phone;
                loginPassword = passWord;

                // With either value empty no network or offline attempt is made; the user must log
                // in by hand.
                if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(passWord)) {
                    Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名或者密码为空，自动登录失败，进入登录页面");
                    openLoginPage();
                    return;
                } else {
                    Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在执行自动登录");
                    // Opens the business database for this phone number before the network check,
                    // so it is open whichever login path (online or offline) follows.
                    BusinessDatabase.getInstance().openForUser(loginPhone);
                }

                checkNetworkAndAutoLogin();
            } else {
                Logger.log("打开启动页面MZAppStartActivity: 准备进入登录页面");
                openLoginPage();
            }
        }
    };

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        // 去掉activity的标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hands the resources to ResourcesHelper before the base class initialises, using the
        // overridden getResources below so the font scale is already reset.
        ResourcesHelper.setResources(this.getResources());
        super.onCreate_try(savedInstanceState);
        // When the app is already running and the launcher brings the task forward, this activity
        // is not the task root or carries FLAG_ACTIVITY_BROUGHT_TO_FRONT; it then finishes at once
        // so the existing screens show instead of a second startup.
        if (isTaskRoot() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
            setTitleBarVisible(false);
            setContentView(com.mapzone.zmn.R.layout.xh_activity_splash);
            // Turns off authorization verification in the shared project configuration for this
            // start path.
            APPConfiguration.projectFunction.isVerifyAuthorization = false;

            // FIRSTOPEN defaults to true, so the agreement is shown until the user taps agree,
            // which stores false; prepareConfig then runs from that button instead of here.
            if (AppSettings.getInstance().getBoolean("FIRSTOPEN", true)) {
                showPrivacyAgreement();
            } else {
                // 初始化服务器地址
                prepareConfig();
            }
        } else {
            finish();
        }
    }

    // 需要申请的权限列表
    public String[] permissions;

    /**
     * 检查必须的权限
     */
    private void checkPermissions(String[] strings) {
        // 低于Android 11，或已获得全部文件访问权限
        if (Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageManager()) {
            boolean granted = true;
            for (String p : strings) {
                if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                initAfterPermission();
            } else {
                showPermissionRationale();
            }
        }

        // Android 11及以上且没有全部文件访问权限
        else {
            showPermissionRationale();
        }
    }

    @Override
    public void lockInitScreenOrientation() {
        // Stores the current orientation constant from the configuration (portrait or landscape)
        // both in ScreenOrientationUtils and in settings under "AppScreenOrientation".
        int orientation = this.getResources().getConfiguration().orientation;
        ScreenOrientationUtils.setOrientation(orientation);
        AppSettings.getInstance().putInt("AppScreenOrientation", orientation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any font scale other than 1 triggers the overridden getResources, which resets the
        // configuration before the base class handles the change.
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 权限申请反馈
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 10000 is the request code used by the rationale dialog's runtime request; other codes
        // are ignored here.
        if (requestCode == 10000) {
            boolean hasPermissionDismiss = false;// 有权限没有通过
            for (int i = 0, len = grantResults.length; i < len; i++) {
                // Zero is PackageManager.PERMISSION_GRANTED, so any other value marks a denial; an
                // empty result array finds no denial and is treated as granted.
                if (grantResults[i] != 0) {
                    hasPermissionDismiss = true;
                    break;
                }
            }

            // 如果有权限没有被允许
            if (hasPermissionDismiss) {
                showPermissionDeniedDialog();
            } else {
                // Runtime permissions alone are not enough on API 30+: without all-files access
                // the rationale is shown again, which leads to the system settings page.
                if (Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager()) {
                    showPermissionRationale();
                    return;
                }
                initAfterPermission();
            }
        }
    }

    @Override
    protected void recheckPermissions() {
        // The list is only assigned in initServerConfig, so while the privacy agreement is still
        // open nothing is checked.
        if (permissions == null) {
            return;
        }

        checkPermissions(permissions);
    }

    /***
     * 权限初始化完成
     */
    private void initAfterPermission() {

        // 初始化通知栏
        NotificationHelper.getInstance().init(this, com.mz_baseas.R.drawable.ic_launcher);

        // 初始化升级服务
        initUpdateService();
        initLogging(this);

        // 准备系统文件夹
        initDataDirectories();

        try {
            Map<String, Integer> iconMap = AppConstants.mapIcons;
            // Adds the icon only when the key is absent, so an existing mapping for this map name
            // is kept.
            if (!iconMap.containsKey("天地图行政图")) {
                iconMap.put("天地图行政图", com.mapzone.zmn.R.drawable.ic_tian_di_tu_xz);
            }

            APPConfigReflection appConfigReflection = new APPConfigReflection(AppStartActivity.this);
            // When the reflected configuration reports false, the method returns before login is
            // scheduled and the splash screen stays; an exception, by contrast, is only printed
            // and login is still scheduled.
            if (!appConfigReflection.reflectionConfig()) return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null Runnable yields a message with no callback, which Handler dispatches to
        // handleMessage, so loginHandler's login decision runs about 1000 ms later.
        loginHandler.postDelayed(null, 1000);
    }

    /**
     * 初始化配置
     */
    private void prepareConfig() {
        // Only initServerConfig runs; it also starts the permission check, so everything after the
        // agreement flows from here.
        initServerConfig();
    }

    /**
     * 初始化服务器地址
     */
    private void initServerConfig() {
        // Each address is read from string resources into static fields of other modules; this
        // runs before checkPermissions, so the fields hold these values before initAfterPermission
        // and any login request.
        HttpConstatnt.ROOT_IP_PORT = getString(com.mapzone.zmn.R.string.ROOT_IP_PORT);
        HttpConstatnt.baseUrl = HttpConstatnt.ROOT_IP_PORT;
        HttpConstatnt.ROOT_IP_PORT_ROOT = getString(com.mapzone.zmn.R.string.ROOT_IP_PORT_ROOT);
        HttpConstatnt.ROOT_PROJECT_SERVICE = getString(com.mapzone.zmn.R.string.ROOT_PROJECT_SERVICE);
        HttpConstatnt.PXZS_ROOT_IP_PORT = getString(com.mapzone.zmn.R.string.PXZS_ROOT_IP_PORT);
        HttpConstatnt.PXZS_SERVICE = getString(com.mapzone.zmn.R.string.PXZS_SERVICE);
        // The log upload root reuses the main server address rather than a separate resource.
        EmailUtils.ROOT_IP_PORT = HttpConstatnt.ROOT_IP_PORT;
        EmailUtils.XH_SEND_LOG = getString(com.mapzone.zmn.R.string.XH_SEND_LOG);
        UploadConfig.sendAppInfo = getString(com.mapzone.zmn.R.string.XH_SEND_APPINFO);
        HttpConstatnt.QJGL_SERVICE = getString(com.mapzone.zmn.R.string.QINGJIA_SERVICE);
        // Primary and fallback update addresses get the same value.
        UpdateConfig.SERVER_URL = UpdateConfig.SERVER_URL_FALLBACK = getString(com.mapzone.zmn.R.string.UPDATE_SERVER_URL);
        FirmwareDownloader.BASE_URL = getString(com.mapzone.zmn.R.string.DOWNLOAD_SERVER_URL);

        // Only these two runtime permissions are requested; storage on API 30+ goes through
        // all-files access in checkPermissions instead.
        permissions = new String[]{
                Manifest.permission.READ_PHONE_STATE,//获取设备信息权限
                Manifest.permission.ACCESS_FINE_LOCATION,//获取设备位置信息权限
        };
        // May show a dialog and return before the device information below is logged; the log
        // lines run either way, since nothing here waits for the result.
        checkPermissions(permissions);

        // 记录应用与设备信息
        Logger.log(getString(com.mapzone.api.R.string.app_name) + ";  巡护版本" + getString(com.mapzone.zmn.R.string.app_version)
                + ";   系统版本号" + Build.VERSION.RELEASE + ";   手机型号" + Build.MODEL + "';  手机设备名"
                + Build.DEVICE);

        Logger.log("打开启动页面MZAppStartActivity" + System.currentTimeMillis());
    }

    /**
     * 检查网络情况然后登录
     */
    private void checkNetworkAndAutoLogin() {
        // 1. 先检查网络连接状态
        if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_NO || !NetworkUtils.isNetworkAvailable()) {
            Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在执行自动登录：网络是没有连接状态");
            fallbackLogin("网络连接不可用，检查网络是否打开");
            return;
        }

        Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在执行自动登录：网络是连接状态");

        // 2. 检查服务器是否可达
        PingUtils.ping("http://www.baidu.com", new PingUtils.PingCallback() {
            @Override
            public void onPingResult(boolean connected, String message) {
                String logMsg = "打开启动页面MZAppStartActivity: ping服务器http://www.baidu.com：状态：" + connected
                        + ":结果:" + message;
                Logger.log(logMsg);
                Log.d(PhoneUtils.defaultValue,
                        "ping服务器：http://www.baidu.com：状态：" + connected + ":结果:" + message);

                // Example: connected true goes to the server login; false, even with a network
                // reported, falls back to offline validation.
                if (connected) {
                    Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在执行自动登录：网络是连接状态，根据ping百度的结果执行在线登录");
                    loginOnline();
                } else {
                    Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在执行自动登录：网络是连接状态，根据ping百度的结果执行离线登录");
                    fallbackLogin("网络连接不可用，检查网络是否连通");
                }
            }
        });
    }

    /**
     * 尝试离线登录，如果失败则跳转登录页面
     */
    private void loginOffline() {
        showLoggingIn(null);
        // 1. 本地验证账号密码
        int errCode = new LoginValidator(loginPhone, loginPassword).validate();
        if (errCode != 0) {
            // 登录失败
            switch (errCode) {
                case 1:
                case 2:
                case 3:
                case 4:
                    openLoginPage();
                    break;
            }
        } else {
            // On success the offline business structure is built, and the completion callback
            // repeats what a successful online login does before opening the main page.
            BusinessStructManager.getInstance().initOffline(new BusinessStructManager.ConfigListener() {
                @Override
                public void onComplete(Object obj) {
                    com.calvira.dradavo.util.ToastUtil.show(AppStartActivity.this, "登录成功");
                    // 记住最后一次输入的用户名和密码
                    SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
                    // commit writes synchronously, so the credentials are stored under the keys
                    // loginHandler reads before the main page opens.
                    SharedPreferences.Editor editor = sp.edit();//获取编辑器
                    editor.putString("last_login_phone", loginPhone);
                    editor.putString("passdword", loginPassword);
                    editor.commit();//提交修改

                    LoginSet.userLogin.setUser(loginPhone);
                    LoginSet.userLogin.setPwd(loginPassword);
                    //更新新后台项目配置
                    XhUser user = UserSession.getInstance().getUser();
                    user.setUser_phone_num(loginPhone);
                    user.setUser_password(loginPassword);
                    // Applies the project configuration for the session user after its phone and
                    // password are set from the fields.
                    UserManager.getInstance().applyAppConfig(user);

                    // Reports a disconnected state to NetworkMonitor, since this path was taken
                    // without a working server login.
                    NetworkMonitor.getInstance().onConnectionChanged(false);
                    openMainPage();
                    Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在 执行离线登录  离线登录成功");
                }
            });
        }
        hideLoggingIn();
    }

    private void loginOnline() {
        // Sends the stored credentials to the server; the outcome decides between the main page,
        // offline validation or the login page.
        showLoggingIn(null);
        AppExecutor.getInstance().getApi().userLogin(loginPhone, loginPassword, new ResponseCallback() {

            @Override
            public void onSuccess(String requestUrl, String responseData) {
                Log.d(PhoneUtils.defaultValue, "登录接口成功:" + responseData);
                // 返回数据不是数组时，进行离线登录判断逻辑
                if (!responseData.startsWith("[")) {
                    loginOffline();
                    return;
                }
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "登录接口成功:" + responseData);

                // Session user and LoginSet get the credentials before applyLoginInfo parses the
                // response, so both are set even when parsing fails and the offline path follows.
                XhUser user = UserSession.getInstance().getUser();
                user.setUser_phone_num(loginPhone);
                user.setUser_password(loginPassword);
                LoginSet.userLogin.setUser(loginPhone);
                LoginSet.userLogin.setPwd(loginPassword);
                // 先更新基础信息
                if (UserSession.getInstance().applyLoginInfo(responseData)) {
                    BusinessStructManager.getInstance().initOnline(new BusinessStructManager.ConfigListener() {
                        @Override
                        public void onComplete(Object result) {
                            hideLoggingIn();
                            // Example: a null or empty result means success; any other text is
                            // shown to the user and the login page opens.
                            if (result != null && !TextUtils.isEmpty(String.valueOf(result))) {
                                DialogUtils.showMessage(AppStartActivity.this,
                                        "数据初始化失败，可能网络不稳定导致事件请求失败，具体错误：\n" + result);
                                openLoginPage();
                                return;
                            }

                            Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在 执行在线登录 登录成功 ");

                            // 业务方面初始化完成，更新用户信息
                            UserManager.getInstance().fetchUserInfo(AppStartActivity.this,
                                    new UserManager.ResultCallback() {

                                        @Override
                                        public void onResult(int oldCode, String oldMsg,
                                                String result) {
                                            // The status message decides success; the code that
                                            // comes with it is passed to the main page as the
                                            // "remoteVersion" extra.
                                            if (oldMsg.equals(UserManager.SUCCESS_STATUS)) {
                                                openMainPageWithVersion(oldCode);
                                            } else {
                                                DialogUtils.showMessage(AppStartActivity.this, result);
                                            }
                                        }
                                    });
                        }
                    });
                } else {
                    Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在 执行在线登录 parseLoginParams 存在错误  执行离线登录 ");
                    hideLoggingIn();
                    loginOffline();
                }
            }

            @Override
            public void onFailure(String errorData) {
                // A request failure falls back to offline validation, so the app can still start
                // without the server.
                Logger.log(TimestampProvider.getInstance().getFormattedNow() + "登录接口失败:" + errorData);

                Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在 执行在线登录 登录失败 ");
                fallbackLogin("");
            }

            @Override
            public void onActionResponse(String actionResponse) throws IOException {
            }
        });
    }

    private void fallbackLogin(String reason) {
        // Hides any progress first, then rechecks the automatic_login flag: true leads to offline
        // validation, false to the login page.
        hideLoggingIn();
        SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        if (sp != null && sp.getBoolean("automatic_login", false)) {
            Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在 执行离线登录");
            loginOffline();
        } else {
            Logger.log("打开启动页面MZAppStartActivity: 准备自动登录：用户名和密码都存在 执行在线登录");
            openLoginPage();
        }
    }

    private void showPrivacyAgreement() {
        // The agreement dialog shows the bundled protocol page from assets in a WebView, plus a
        // text whose first ten characters link to the online privacy page.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this, com.mz_baseas.R.style.SplashErrorDialogTheme);
        View view = View.inflate(context, com.mapzone.zmn.R.layout.xieyi_layout, null);
        WebView webView = view.findViewById(com.mapzone.zmn.R.id.wv_xieyi);
        WebSettings ws = webView.getSettings();
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setJavaScriptEnabled(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true); //设置可以访问文件
        ws.setAppCacheEnabled(true);
        ws.setSavePassword(false);

        webView.loadUrl("file:///android_asset/web/user_protocol.html");
        TextView tv_yszc_name = view.findViewById(com.mapzone.zmn.R.id.tv_yszc);

        // The colour span covers characters 4 to 9 and the click span 0 to 9, so the text in
        // tv_yszc must have at least ten characters or setSpan throws.
        ForegroundColorSpan fc = new ForegroundColorSpan(Color.parseColor("#1976D2"));
        SpannableString sp = new SpannableString(tv_yszc_name.getText());
        ClickableSpan clickableSpan1 = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                // 点击事件
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("webview_type", "隐私协议");
                intent.putExtra("webview_url", "https://portal.example/privacy/privacy.html");
                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                if (ds != null) {
                    ds.setUnderlineText(false);    //去掉下划线
                }
            }
        };

        sp.setSpan(fc, 4, 10, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sp.setSpan(clickableSpan1, 0, 10, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tv_yszc_name.setText(sp);
        // LinkMovementMethod is needed for the TextView to pass taps to the ClickableSpan.
        tv_yszc_name.setMovementMethod(LinkMovementMethod.getInstance());

        builder.setView(view);
        AlertDialog dialog = builder.create();
        // Non-cancelable so the user must choose agree or decline; the activity window is dimmed
        // to 0.6 while it shows and restored on agree.
        dialog.setCancelable(false);//点击屏幕不消失
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
        setWindowAlpha(0.6f);
        view.findViewById(com.mapzone.zmn.R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before prepareConfig runs, so the next launch skips the agreement and
                // goes straight to configuration.
                AppSettings.getInstance().putBoolean("FIRSTOPEN", false);
                // 初始化配置
                prepareConfig();

                setWindowAlpha(1.0f);
                dialog.dismiss();
            }
        });
        view.findViewById(com.mapzone.zmn.R.id.noagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining exits the app; nothing is stored, so the agreement shows again on next
                // launch.
                MapzoneApplication.getInstance().exitApp((Context) context);
            }
        });
    }

    /**
     * 初始化升级服务
     */
    private void initUpdateService() {
        // Passes the padded authorization ID, an empty additional ID and the app version code to
        // the update manager, then starts an update check.
        String sString = getAuthorizationDeviceId();
        UpdateManager update = UpdateManager.getInstance();

        // 附加ID
        String strAdditionalID = "";

        // 初始化升级服务参数
        update.init(this.getApplicationContext(),
                getResources().getString(com.mapzone.zmn.R.string.mapzone_id),
                getResources().getString(com.mapzone.zmn.R.string.secondary_mapzone_id), sString,
                strAdditionalID, getResources().getString(R.string.app_version_code));
        update.checkUpdate();
    }

    private String getAuthorizationDeviceId() {
        // init must run before getStartCode, as the inline comment notes; when the start code is
        // null or empty the device ID is used instead.
        Authorization authorization = new Authorization(this);
        authorization.init();// 初始化，以后才能获取启动码
        String sString = authorization.getStartCode();
        if (sString == null || TextUtils.isEmpty(sString)) {
            sString = authorization.getDeviceInfo().getDeviceId();
        }
        // 长度不足20的情况下补x
        if (!TextUtils.isEmpty(sString)) {
            // Pads short IDs with 'x' to 20 characters; for example "A1B2C3" (6 characters) gets
            // 14 x's. Longer IDs are kept whole, and null or empty ones are returned unchanged.
            if (sString.length() < 20) {
                int nLen = 20 - sString.length();
                StringBuffer s = new StringBuffer();
                s.append(sString);
                for (int i = 0; i < nLen; i++) {
                    s.append("x");
                }
                sString = s.toString();
            }
        }
        return sString;
    }

    /***
     * 打开登录页面
     */
    private void openLoginPage() {
        Intent intent = new Intent(this, XhLoginActivity.class);
        startActivity(intent);
        // Finishing removes the startup screen from the back stack, so Back from the login page
        // does not return here.
        finish();
    }

    /**
     * 成功登录后，打开主页
     */
    private void openMainPage() {
        Intent intent = new Intent(this, XHMainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Static and idempotent: once Logger is initialized later calls return at once. The app name
     * is always stored in settings, but the file logger only starts when external storage write
     * permission is granted.
     */
    public static void initLogging(AppStartActivity appStartActivity) {
        if (Logger.isInitialized()) {
            return;
        }

        String mLogFileNamePrefix = appStartActivity.getResources().getString(
                com.mapzone.api.R.string.app_name);
        AppSettings.getInstance().setAppName(mLogFileNamePrefix);

        if (ContextCompat.checkSelfPermission(appStartActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // 设置日志文件存放路径
            String mLogPath = AppSettings.getInstance().getLogPath();
            File fLogPath = new File(mLogPath);
            if (!fLogPath.exists()) {
                // The log folder is created first so Logger gets an existing path for its files.
                fLogPath.mkdirs();
            }
            // 初始化日志输出
            Logger.init(mLogPath, 947912704L, 500, 20971520, "MZRunLog", mLogPath);
            Logger.start();
        }
    }

    /**
     * 初始化系统文件夹
     */
    public void initDataDirectories() {
        // 记录是否是第一次打开一个项目
        AppSettings.getInstance().putBoolean("isFirstOpenPrjoect", false);

        // 记录是否开启自动备份功能
        AppSettings.getInstance().putBoolean("autobackup_is_open_data", false);
        // 记录是"是否显示我的同队人员"
        AppSettings.getInstance().putBoolean("IS_VISIBLE_MY_TEAMMATE", false);
        // 记录是否显示成员位置
        AppSettings.getInstance().putBoolean("IS_VISIBLE_PERSON_POS_AGGREGATION_DISTRIBUTE",
                false);

        // 准备缓存，数据存储，配置文件夹
        AppSettings appSettings = AppSettings.getInstance();
        ensureDirectory(appSettings.getRootPath());
        ensureDirectory(appSettings.getCachePath());

        // 表单历史录入
        String strFormHistoryPath = appSettings.getFormHistoryPath();
        ensureDirectory(strFormHistoryPath);

        // 历史表单遗留问题
        String strFormRenameHistoryPath = strFormHistoryPath + "表单历史录入";
        // The rename runs first and the directory is then ensured, so the folder exists afterwards
        // whether or not the rename produced it.
        FormHistoryManager.getInstance().renameHistory(strFormRenameHistoryPath);
        ensureDirectory(strFormRenameHistoryPath);

        ensureDirectory(appSettings.getLogPath());
        ensureDirectory(appSettings.getConfigPath());

        ensureDirectory(AppSettings.getInstance().getDataDir());

        // 离线地图包路径
        ensureDirectory(appSettings.getOfflineMapPath());

        appSettings.setCurrentMapPath(appSettings.getCurrentMapPath());

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File BasePath = Environment.getExternalStorageDirectory();
            File mapzoneImageCacheDiectory = new File(BasePath, "MAPZONE影像");
            //创建缓存目录
            if (!mapzoneImageCacheDiectory.exists()) {
                mapzoneImageCacheDiectory.mkdir();
            }
            String path = mapzoneImageCacheDiectory.getAbsolutePath();
            appSettings.setImageCachePath(path);

        }
        // Both card image paths are stored without creating the folders.
        String sShareTFPath = FileUtils.getTfCardPath(this, true);
        String tfImagePath = sShareTFPath + "/影像/";
        String sTfMapZoneImagePath = sShareTFPath + "/MAPZONE影像/";

        appSettings.setTfImagePath(tfImagePath);
        appSettings.setTfMapzoneImagePath(sTfMapZoneImagePath);

        ensureDirectory(appSettings.getImageCachePath());
        ensureDirectory(appSettings.getCurrentMapPath());

        // 释放spatialreference.cfg
        try {
            String strRefPath = appSettings.getSpatialReferencePath();
            // copy到文件系统
            File fAsset = new File(strRefPath);
            // Deleting and recreating the file, plus opening the stream with append false,
            // overwrites spatialreference.cfg from assets on every start.
            if (fAsset.exists()) {
                fAsset.delete();
            }
            fAsset.createNewFile();
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            BufferedInputStream bis = new BufferedInputStream(getAssets().open("spatialreference.cfg"));
            FileOutputStream fos = new FileOutputStream(fAsset, false);// 这里的第二个参数代表文件的内容是否被保留，true代表保留，false代表不保留
            while ((byteCount = bis.read(buffer, 0, 1024)) != -1)//碰到-1停止读取，
            {
                fos.write(buffer, 0, byteCount);
            }
            fos.close();
            bis.close();
        } catch (IOException e) {
            Logger.log("释放spatialreference.cfg出问题");
            e.printStackTrace();

        }
        // 将gdal_data文件夹的全部文件释放到指定目录
        File gdalData = new File(appSettings.getGdalDataPath());

        // The folder is emptied and rebuilt each start, so it holds only the files currently in
        // the gdal_data assets.
        if (gdalData.exists()) {
            // 首先删除 再重新创建
            FileUtils.deleteDirectory(gdalData.getAbsolutePath());
        }
        gdalData.mkdirs();

        AssetManager assetManager = getAssets();
        try {
            String[] fileNameList = assetManager.list("gdal_data");
            for (String fileName : fileNameList) {
                // The GDAL path is joined to the file name without a separator, so getGdalDataPath
                // must end with one.
                File fDataCopy = new File(appSettings.getGdalDataPath() + fileName);
                // copy到文件系统  先创建，后写数据
                fDataCopy.createNewFile();
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                BufferedInputStream bis = new BufferedInputStream(getAssets().open("gdal_data/" + fileName));
                // Append mode writes into a file just created in an emptied folder, so it ends up
                // an exact copy; any IOException ends the loop and later files are not copied.
                FileOutputStream fos = new FileOutputStream(fDataCopy, true);//字节输出流，true 追加写入
                while ((byteCount = bis.read(buffer, 0, 1024)) != -1)//碰到-1停止读取，
                {
                    fos.write(buffer, 0, byteCount);
                }
                fos.close();
                bis.close();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // 释放data_backup.zdb
        File fClickControl = new File(appSettings.getRootPath() + "/" + "data_backup.zdb");
        // Copied only when absent, so an existing data_backup.zdb is never overwritten.
        if (!fClickControl.exists()) {
            try {
                fClickControl.createNewFile();

                byte[] buffer = new byte[1024];
                int byteCount = 0;
                BufferedInputStream bis = new BufferedInputStream(getAssets().open("data_backup.zdb"));
                FileOutputStream fos = new FileOutputStream(fClickControl, true);// 这里的第二个参数代表文件的内容是否被保留，true代表保留，false代表不保留
                while ((byteCount = bis.read(buffer, 0, 1024)) != -1)//碰到-1停止读取，
                {
                    fos.write(buffer, 0, byteCount);
                }

                fos.close();
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 创建更新说明文件夹
        String strWhatNewHtmlPath = appSettings.getRootPath() + "/更新说明";
        File fWhatNewHtmlPath = new File(strWhatNewHtmlPath);
        if (!fWhatNewHtmlPath.exists()) {
            fWhatNewHtmlPath.mkdirs();
        }
        // 创建version.html
        if (fWhatNewHtmlPath.exists()) {
            try {
                // version.html is read as a classpath resource, not through AssetManager like the
                // other copies.
                InputStream inputStream = getClass().getResourceAsStream("/assets/version.html");
                // 数据缓存
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                BufferedInputStream bis =
                        new BufferedInputStream(inputStream);
                String strVersionPath = AppSettings.getInstance().getRootPath() + "/更新说明/version.html";
                File fVersionPath = new File(strVersionPath);
                // Deleted and recreated so the update notes file always matches the bundled
                // version.
                if (fVersionPath.exists()) {
                    fVersionPath.delete();
                }
                fVersionPath.createNewFile();
                FileOutputStream fos = new FileOutputStream(fVersionPath, false);
                // 这里的第二个参数代表文件的内容是否被保留，true代表保留，false代表不保留
                while ((byteCount = bis.read(buffer, 0, 1024)) != -1)//碰到-1停止读取，
                {
                    fos.write(buffer, 0, byteCount);
                }
                fos.close();
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // 创建.info文件
            String sXmlPath = AppSettings.getInstance().getRootPath() + "/" + NameEncoder.encode("lfile") + ".info";
            File fXmlPath;
            fXmlPath = new File(sXmlPath);
            if (!fXmlPath.exists()) {
                try {
                    fXmlPath.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Explains the permissions before requesting them, choosing the text by API level: 30+ without
     * all-files access, 30+ with it, exactly 29, or the default for older versions.
     * Non-cancelable, so confirm is the only way on.
     */
    private void showPermissionRationale() {
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(this,
                com.mz_baseas.R.style.SplashErrorDialogTheme);
        localBuilder.setTitle(AppConstants.appName);
        localBuilder.setCancelable(false);
        String msg = "为保证" + AppConstants.appName + "的激活与功能的正常使用，请允许以下权限\n"
                + "访问设备文件权限：用于数据打开,数据编辑等\n"
                + "获取设备位置信息权限：用于定位，导航\n"
                + "获取设备信息权限：用于授权";
        // Android 11及以上
        if (Build.VERSION.SDK_INT >= 30) {

            if (!Environment.isExternalStorageManager()) {
                msg = "因Android11文件存储权限的改版，为保证"+ AppConstants.appName +"数据打开,编辑等功能的正常使用，请允许程序访问全部文件的权限，请点击确认继续。";
            } else {
                msg = "为保证" + AppConstants.appName + "的激活与功能的正常使用，请允许以下权限\n"
                        + "获取设备位置信息权限：用于定位，导航"
                        + "（后台定位权限请选择“始终允许”，选择其他项会导致程序不可使用）\n"
                        + "获取设备信息权限：用于授权，请点击确认继续。";
            }
        } else if (Build.VERSION.SDK_INT >= 30 || Build.VERSION.SDK_INT == 29) {
            // Android 10
            msg = "为保证" + AppConstants.appName + "的激活与功能的正常使用，请允许以下权限\n"
                    + "访问设备文件权限：用于数据打开,数据编辑等\n"
                    + "获取设备位置信息权限：用于定位，导航（后台定位权限请选择“始终允许”，选择其他项会导致程序不可使用）\n"
                    + "获取设备信息权限：用于授权，请点击确认继续。";
        }

        localBuilder.setMessage(msg);

        localBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                // Android 11 申请全部文件访问权限
                if (Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager()) {
                    Intent intent =
                            new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    Uri uri = Uri.parse("package:" + getPackageName());
                    intent.setData(uri);
                    startActivity(intent);
                } else {
                    // 权限申请
                    ActivityCompat.requestPermissions(AppStartActivity.this, permissions, 10000);
                }
            }
        });

        AlertDialog localAlertDialog = localBuilder.create();
        localAlertDialog.getWindow().setGravity(Gravity.CENTER);
        localAlertDialog.show();
    }

    /**
     * 权限未被允许，通知用户去手动授权
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(this, com.mz_baseas.R.style.SplashErrorDialogTheme);
        localBuilder.setTitle(AppConstants.appName);
        localBuilder.setCancelable(false);
        localBuilder.setMessage("请到“应用信息 -> 权限”" + " 中授予！");
        localBuilder.setPositiveButton("去手动授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getPackageName()));
                // The settings page opens in a new task that is kept out of history and recents.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
            }
        });

        localBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Cancelling runs the check again, which shows the rationale while anything is
                // still missing, so startup cannot continue until permissions are granted.
                checkPermissions(permissions);
            }
        });

        localBuilder.create().show();
    }

    /**
     * Like openMainPage, but passes the code from the user info request as the "remoteVersion"
     * extra.
     */
    private void openMainPageWithVersion(int i) {
        Intent intent = new Intent(this, XHMainActivity.class);
        intent.putExtra("remoteVersion", i);
        startActivity(intent);
        finish();
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();//设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }

        return res;
    }

    /**
     * 如果目录不存在，则创建目录
     */
    private void ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }



    /**
     * 设置添加屏幕的背景透明度
     */
    public void setWindowAlpha(float bgAlpha) {
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.alpha = bgAlpha;
        if (bgAlpha == 1) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        window.setAttributes(wlp);
    }
}
