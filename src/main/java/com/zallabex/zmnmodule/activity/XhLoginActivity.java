/*
 * Drives the login screen: it restores saved phone, password and checkbox choices, then on the
 * login button runs either a password login or a login with an extra one-time code, chosen by
 * AppConfig.f2aLoginEnabled. A failure count and time, kept in a small file under the app root
 * path, block attempts for ten minutes after five failures. Online success flows through
 * onLoginSuccess, which stores the session, loads online business data, fetches user info and
 * opens the main screen; online failure goes through handleLoginError to the offline login in
 * doLogin. Login callbacks return to the UI thread before touching views.
 */
package com.zallabex.zmnmodule.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.callback.LoginCallback;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.view.DialogUtils;
import com.mzauthorization.util.NameEncoder;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.login2.LoginHelper;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.log.LoginManager;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.helper.config.AppConfig;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.util.PhoneUtils;
import com.zallabex.zmnmodule.user.UserManager;
import com.zallabex.zmnmodule.manager.business.BusinessStructManager;
import com.zallabex.zmnmodule.login.LoginValidator;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.network2.NetworkMonitor;
import com.zallabex.zmnmodule.core.status.AppStatus;
import com.zallabex.zmnmodule.manager.view.LoginView;
import com.zallabex.zmnmodule.verification.LoginResultInfo;
import com.zallabex.zmnmodule.verification.MzF2AModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * Implements the checkbox and click listener interfaces itself, so onCheckedChanged serves the
 * auto-login and remember-password boxes and onClick serves the login button.
 */
public class XhLoginActivity extends BaseZHActivity implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, LoginView {

    EditText phoneEdit;
    EditText passwordEdit;
    Button loginButton;
    ImageView passwordEyeView;
    /**
     * Snapshot of the two inputs taken at the start of each attempt; the async callbacks, the
     * offline login and preference saving all read these rather than the EditTexts.
     */
    String phone, password;
    CheckBox autoLoginCheckBox;
    CheckBox rememberPasswordCheckBox;
    // 是否自动登录
    boolean autoLogin = false;
    // 是否记住密码
    boolean rememberPassword = false;

    /**
     * Agreement checkbox; only loginWithF2A refuses to proceed while it is unchecked, and the
     * password path does not look at it.
     */
    private CheckBox agreeCheckBox;

    // 退出时间
    private long lastBackPressTime;

    /**
     * File holding the failure counter on its first line and the last failure time in milliseconds
     * on its second; created empty in onCreate_try if absent.
     */
    private File infoFile;
    /**
     * The "user_info" preferences, holding last_login_phone, passdword, automatic_login and
     * remember_password.
     */
    SharedPreferences prefs;

    /**
     * Server version passed to the main screen as the "remoteVersion" extra; stays -1 unless
     * fetchUserInfo reports a status code other than -1.
     */
    private int remoteVersion = -1;

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        // The no-title feature must be requested before content is set, so this call comes before
        // super and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate_try(savedInstanceState);
        AppExecutor.init();
        setTitleBarVisible(false);

        setContentView(R.layout.activity_login);
        // The encoded file name is used as is. The file is created if missing so the reader below
        // has something to open; if creation fails, opening it throws FileNotFoundException inside
        // loadLoginFailState, which is caught, and the counters stay at zero.
        String path = AppSettings.getInstance().getRootPath() + "/" + NameEncoder.encode("lfile") + ".info";
        infoFile = new File(path);
        if (!infoFile.exists()) {
            try {
                infoFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Must run after infoFile is assigned above.
        loadLoginFailState();

        phoneEdit = (EditText) findView(R.id.login_edit_user_phone_num);
        passwordEdit = (EditText) findView(R.id.login_edit_user_password);
        Button func_product_trials_btn = (Button) findViewWithClick(R.id.login_product_trials_btn, this);
        passwordEyeView = (ImageView) findViewById(R.id.iv_password_eye);
        // The eye icon's selected state means the password is visible: while unselected a tap
        // shows plain text, while selected a tap returns to dots, and then the state flips.
        passwordEyeView.setOnClickListener(view -> {
            if (!view.isSelected()) {
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            view.setSelected(!view.isSelected());

            // Puts the cursor back at the end of the text after the transformation change.
            passwordEdit.setSelection(passwordEdit.getText().length());
        });
        loginButton = (Button) findViewWithClick(R.id.login_btn, this);
        autoLoginCheckBox = (CheckBox) findView(R.id.xh_login_checkbox_automatic_login);
        rememberPasswordCheckBox = (CheckBox) findView(R.id.xh_login_checkbox_remember_password);
        // Opened before initView, which reads from it.
        prefs = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        initView();
        String[] SMS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE};
        Logger.log("打开登录页面XhLoginActivity: 准备登录");
    }

    /**
     * Fills the form from preferences, attaches the checkbox listeners, and wires the two
     * agreement links and the tap area that toggles the agreement box.
     */
    private void initView() {
        String phone = prefs.getString("last_login_phone", "");
        // A stored password is restored only when remember_password is true and the stored value
        // is non-empty.
        String password = prefs.getString("passdword", "");
        phoneEdit.setText(phone);
        phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        autoLogin = prefs.getBoolean("automatic_login", false);
        rememberPassword = prefs.getBoolean("remember_password", false);
        if (rememberPassword && !TextUtils.isEmpty(password)) {
            passwordEdit.setText(password);
        }
        // Checked states are set before the listeners are attached, so restoring them does not
        // write the same values back through onCheckedChanged.
        autoLoginCheckBox.setChecked(autoLogin);
        rememberPasswordCheckBox.setChecked(rememberPassword);
        autoLoginCheckBox.setOnCheckedChangeListener(this);
        rememberPasswordCheckBox.setOnCheckedChangeListener(this);

        agreeCheckBox = (CheckBox) findViewById(R.id.check_box);
        findViewById(R.id.tv_user_xieyi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both links open WebViewActivity with a title extra and a URL extra.
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("webview_type", "用户协议");
                intent.putExtra("webview_url", "https://portal.example/privacy/service.html");
                context.startActivity(intent);
            }
        });
        findViewById(R.id.tv_yinsi_xieyi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("webview_type", "隐私协议");
                intent.putExtra("webview_url", "https://portal.example/privacy/privacy.html");
                context.startActivity(intent);
            }
        });
        // The whole surrounding area flips the agreement box, not just the box itself.
        findViewById(R.id.fl_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreeCheckBox.setChecked(!agreeCheckBox.isChecked());
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10000:
                boolean hasAllAuth = true;
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        hasAllAuth = false;
                        break;
                    }
                }
                if (!hasAllAuth) {
                    showPermissionDialog();
                }
                break;
        }
    }

    @Override
    public void onBackKeyPressed() {
        // Two presses within 2000 ms exit: a press at t and another at t+1500 exits the app, while
        // one at t+2500 only shows the toast again and restarts the window.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            Toast.makeText(this, "程序已退出", Toast.LENGTH_SHORT).show();
            MapzoneApplication.getInstance().exit();
        }
    }

    /**
     * 显示提示信息并获取权限
     */
    private void showPermissionDialog() {
        // Sends the user to this app's system details screen, in a new task kept out of history
        // and recents, to grant permissions by hand; cancel just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("请到 “应用信息 -> 权限” 中授予");
        builder.setPositiveButton("手动授权", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Reads infoFile line by line. Blank lines are skipped, and a line that fails to parse is
     * skipped without advancing index, so the first two parseable lines become count and time:
     * lines "abc", "3", "T" give count 3 and time T. Lines past the second are read but not used.
     * I/O errors are only printed, keeping the values already held.
     */
    private void loadLoginFailState() {
        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = new FileInputStream(infoFile);
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = null;
            int index = 0;
            while ((line = reader.readLine()) != null) {
                try {
                    line = line.trim();
                    if (TextUtils.isEmpty(line)) {
                        continue;
                    }
                    if (index == 0) {
                        loginFailCount = Integer.parseInt(line);
                    } else if (index == 1) {
                        lastLoginFailTime = Long.parseLong(line);
                    }
                } catch (Exception e) {
                    // 无法解析的行直接跳过
                    continue;
                }
                index++;
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream and the reader wrapping it are each closed in their own try, so a failure
            // closing one does not skip the other.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 缓存登录失败次数
     */
    private void saveLoginFailState() {
        // Overwrites the file with two lines, count then time, in the order loadLoginFailState
        // reads them.
        String content = loginFailCount + "\n" + lastLoginFailTime;
        OutputStream os = null;
        try {
            if (!infoFile.exists()) {
                infoFile.createNewFile();
            }
            os = new FileOutputStream(infoFile);
        } catch (Exception e1) {

        }
        // If the file could not be opened, nothing is persisted and only the in-memory values
        // remain.
        if (os == null) {
            return;
        }
        try {
            os.write(content.getBytes("UTF-8"));
            os.close();
        } catch (IOException e) {

        }
    }

    private void saveLoginInfo() {
        // Writes nothing when either field is empty; the password is written only when the
        // remember_password preference is true, otherwise an empty string replaces any stored one.
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password)) {
            // 未勾选记住密码时不保存密码
            prefs.edit().putString("last_login_phone", phone)
                    .putString("passdword", prefs.getBoolean("remember_password", false) ? password : "").apply();
        }
    }

    /**
     * Disables the button so a second tap cannot start another attempt while one is running.
     */
    private void showLoggingIn() {
        loginButton.setEnabled(false);
        loginButton.setText("正在登录，请等待...");
    }

    /**
     * Offline login, reached when the online path fails or its response cannot be applied.
     * LoginValidator's code picks the outcome: 1 means empty user name, 2 empty password, 3 and 4
     * a generic failure, each resetting the button; 0 initialises offline business data and, on
     * completion, saves credentials, fills the session user and app config, marks the network
     * disconnected and opens the main screen. Any other code only reaches hideLoggingIn. errorInfo
     * appears only in the log.
     */
    private void doLogin(String errorInfo) {
        showLoggingIn(null);
        int code = new LoginValidator(phone, password).validate();
        switch (code) {
            case 1:
                DialogUtils.showMessage(XhLoginActivity.this, "登录失败，请输入用户名后登录");
                resetLoginButton();
                break;
            case 2:
                DialogUtils.showMessage(XhLoginActivity.this, "登录失败，请输入密码后登录");
                resetLoginButton();
                break;
            case 3:
                DialogUtils.showMessage(XhLoginActivity.this, "登录失败");
                resetLoginButton();
                break;
            case 4:
                DialogUtils.showMessage(XhLoginActivity.this, "登录失败");
                resetLoginButton();
                break;
            case 0:
                // SharedPreferences 存储登录信息
                BusinessStructManager.getInstance().initOffline(new BusinessStructManager.ConfigListener() {
                    @Override
                    public void onComplete(Object obj) {
                        // Saved with commit, so the values are on disk before the main screen
                        // opens; saveLoginInfo then writes the same keys again with apply.
                        SharedPreferences preferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("last_login_phone", phone);
                        editor.putString("passdword", preferences.getBoolean("remember_password", false) ? password : "");
                        editor.commit();
                        Logger.log("打开登录页面XhLoginActivity: 准备登录  点击登录按键  登录失败 执行离线登录 离线登录成功");
                        Logger.log("离线登录成功，在线登录失败原因：" + errorInfo);

                        saveLoginInfo();
                        LoginSet.userLogin.setUser(phone);
                        LoginSet.userLogin.setPwd(password);

                        XhUser user = UserSession.getInstance().getUser();
                        user.setUser_phone_num(phone);
                        user.setUser_password(password);
                        UserManager.getInstance().applyAppConfig(user);

                        // Tells the network monitor the app is offline, since this path runs
                        // without a server session.
                        NetworkMonitor.getInstance().onConnectionChanged(false);
                        gotoMain();
                    }
                });

                break;
        }
        // Runs right after the switch, whichever case was taken.
        hideLoggingIn();
    }

    /**
     * Called with the server response text. applyLoginInfo decides whether it is usable: if so,
     * credentials go to preferences and the per-user database and online business data is
     * initialised; a null or empty completion result then leads to the user info fetch, anything
     * else is shown as an initialisation error. If applyLoginInfo returns false, the offline login
     * in doLogin is tried instead. Any exception shows its message and resets the button.
     */
    private void onLoginSuccess(String message) {
        try {
            Log.d(PhoneUtils.defaultValue, "登录接口成功:" + message);
            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "登录接口成功:"
                    + message);

            // The session user and LoginSet both carry the typed credentials before the response
            // is applied.
            XhUser user = UserSession.getInstance().getUser();
            user.setUser_phone_num(phone);
            user.setUser_password(password);
            LoginSet.userLogin.setUser(phone);
            LoginSet.userLogin.setPwd(password);
            if (UserSession.getInstance().applyLoginInfo(message)) {
                // SharedPreferences 存储登录信息
                saveLoginInfo();
                BusinessDatabase.getInstance().getUserDao().saveUser(phone, password);

                showLoggingIn(null);
                BusinessStructManager.getInstance().initOnline(new BusinessStructManager.ConfigListener() {
                    @Override
                    public void onComplete(Object obj) {
                        hideLoggingIn();
                        // A null or empty result means initialisation succeeded; a non-empty value
                        // is the error text shown below.
                        if (obj == null || TextUtils.isEmpty(String.valueOf(obj))) {
                            // 获取在线服务端配置
                            UserManager.getInstance().fetchUserInfo(XhLoginActivity.this, new UserManager.ResultCallback() {
                                @Override
                                public void onResult(int statusCode, String message, String data) {
                                    // Success means the message equals SUCCESS_STATUS; a
                                    // statusCode other than -1 becomes remoteVersion, so 7 is sent
                                    // to the main screen as 7, while -1 leaves it unchanged.
                                    // Otherwise the data string is shown and the button reset.
                                    if (message.equals(UserManager.SUCCESS_STATUS)) {
                                        if (statusCode != -1) {
                                            remoteVersion = statusCode;
                                        }
                                        gotoMain();
                                    } else {
                                        DialogUtils.showMessage(XhLoginActivity.this, data);
                                        resetLoginButton();
                                    }
                                }
                            });
                        } else {
                            String errorInfo = String.valueOf(obj);
                            DialogUtils.showMessage(XhLoginActivity.this, "系统资源初始化失败，请退出程序或重新登录，错误信息：\n" + errorInfo);
                            resetLoginButton();
                        }
                    }
                });
            } else {
                doLogin("");
            }
        } catch (Exception e) {
            DialogUtils.showMessage(context, "保存用户信息失败，错误信息：" + e.getMessage());
            resetLoginButton();
        }
    }

    /**
     * Restores the idle label and enabled state; every failure branch calls this so the user can
     * retry.
     */
    public void resetLoginButton() {
        loginButton.setEnabled(true);
        loginButton.setText("登录");
        hideLoggingIn();
    }

    /**
     * Failure count and time of the last counted attempt, loaded from and saved to infoFile. Five
     * or more with a non-zero time locks login for 600000 ms, which is ten minutes.
     */
    private int loginFailCount = 0;
    private long lastLoginFailTime = 0;

    /**
     * Password login, used when AppConfig.f2aLoginEnabled is false: it applies the lockout, reads
     * and validates the inputs, clears per-user state when the phone changed, counts the attempt,
     * then sends it to LoginHelper.login and handles the reply on the UI thread.
     */
    public void loginByPassword() {
        // Expires an old lockout first: count 5 with the last failure 11 minutes ago resets the
        // count to 0 and the time to now, so the next check passes; with the failure 4 minutes ago
        // nothing resets, and the next check shows the wait message and returns.
        if (loginFailCount >= 5 && lastLoginFailTime != 0) {//10分钟自动刷新
            if (System.currentTimeMillis() - lastLoginFailTime >= 600000) {
                loginFailCount = 0;
                lastLoginFailTime = System.currentTimeMillis();
            }
        }
        if (loginFailCount >= 5 && lastLoginFailTime != 0) {
            if (System.currentTimeMillis() - lastLoginFailTime < 600000) {
                DialogUtils.showMessage(XhLoginActivity.this, "登录失败次数过多，请在10分钟后重试");
                return;
            }
        }
        showLoggingIn(null);
        //判断ID是否更改,更改后删除相关缓存
        phone = phoneEdit.getText().toString();
        password = passwordEdit.getText().toString();
        showLoggingIn();
        // The button is already disabled at this point, so a rejected input restores it through
        // resetLoginButton.
        if (!checkInput()) {
            resetLoginButton();
            return;
        }
        Logger.log("打开登录页面XhLoginActivity: 准备登录  点击登录按键");
        // Comparing with the last saved phone, ignoring case, detects a switch of account; on a
        // switch the tracking settings, the session user and the selected org item are cleared so
        // nothing from the previous account carries over.
        String savedPhone = prefs.getString("last_login_phone", "");
        if (!phone.equalsIgnoreCase(savedPhone)) {
            AppStatus.getInstance().setStatus(2);
            AppSettings.getInstance().putInt("track_pattern", 3);
            AppSettings.getInstance().putBoolean("TRACKISOPEN", false);
            AppSettings.getInstance().putString("TRACKCREATETIME", "");
            UserSession.getInstance().setUser(null);
            AppSettings.getInstance().putString("address_org_list_select_item", "");
        }
        // Opens the business database for this phone before the request, so later saves go to that
        // user's data.
        BusinessDatabase.getInstance().openForUser(phone);
        //登录计数
        loginFailCount++;
        lastLoginFailTime = System.currentTimeMillis();
        saveLoginFailState();

        LoginHelper.login(phone, password, new LoginCallback<String>() {

            @Override
            protected void onResult(final boolean success, final String message) throws Exception {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoggingIn();
                        // This text is checked before success, so a reply containing it is treated
                        // as a failure even when success is true, and it skips the offline
                        // fallback.
                        if (message.contains("请联系管理员确认用户名或密码是否正确")) {
                            DialogUtils.showMessage(XhLoginActivity.this, "请联系管理员确认用户名或密码是否正确");
                            resetLoginButton();
                        } else if (success) {
                            Logger.log("打开登录页面XhLoginActivity: 准备登录  点击登录按键  登录成功");
                            loginFailCount = 0;
                            saveLoginFailState();
                            //执行在线登录
                            onLoginSuccess(message);
                        } else {
                            Logger.log("打开登录页面XhLoginActivity: 准备登录  点击登录按键  登录失败");
                            resetLoginButton();
                            // Any other failure goes through handleLoginError, which may try the
                            // offline login.
                            handleLoginError("登录失败，" + message);

                        }
                    }
                });

            }
        });
    }

    /**
     * Decides whether a failed online login may fall back to offline. A message containing "账号未启用"
     * is only shown, with no fallback. With the code login enabled, fallback needs a stored code
     * key for this phone under phone + "_SSO_F2AKEY", otherwise the error is shown and the button
     * reset. With it disabled, fallback is tried whenever the preferences object is non-null.
     */
    private void handleLoginError(String errorInfo) {
        if (errorInfo.contains("账号未启用")) {
            DialogUtils.showMessage(context, errorInfo);
            return;
        }
        hideLoggingIn();
        // 执行离线登录
        SharedPreferences pfs = getSharedPreferences("user_info", Context.MODE_PRIVATE);

        if (AppConfig.f2aLoginEnabled) {
            String md5List = AppSettings.getInstance().getString(phone + "_SSO_F2AKEY", null);
            if (pfs != null && !TextUtils.isEmpty(md5List)) {
                Logger.log("打开登录页面XhLoginActivity: 准备登录  点击登录按键  登录失败 执行离线登录");
                doLogin("");
            } else {
                Logger.log("打开登录页面XhLoginActivity: 准备登录  点击登录按键  登录失败  SharedPreferences中不存在登录信息 ");
                resetLoginButton();
                DialogUtils.showMessage(context, errorInfo);
            }
        } else {
            if (pfs != null) {
                Logger.log("打开登录页面XhLoginActivity: 准备登录  点击登录按键  登录失败 执行离线登录");
                doLogin("");
            } else {
                Logger.log("打开登录页面XhLoginActivity: 准备登录  点击登录按键  登录失败  SharedPreferences中不存在登录信息 ");
                resetLoginButton();
                DialogUtils.showMessage(context, errorInfo);
            }
        }
    }

    /**
     * Login with an added one-time code. It requires the agreement box, then applies the same
     * ten-minute lockout, input checks and account-switch cleanup as loginByPassword. With a code
     * key stored for this phone the code is computed locally; without one, LoginManager shows a
     * captcha dialog that yields the code and public key. The counter rises only on a failed reply
     * in the stored-key path, and the captcha path leaves it unchanged.
     */
    public void loginWithF2A() {
        if (!agreeCheckBox.isChecked()) {
            DialogUtils.showMessage(XhLoginActivity.this, "请先阅读并同意《用户协议》和《隐私协议》");
            return;
        }
        if (loginFailCount >= 5 && lastLoginFailTime != 0) {//10分钟自动刷新
            if (System.currentTimeMillis() - lastLoginFailTime >= 600000) {
                loginFailCount = 0;
                lastLoginFailTime = System.currentTimeMillis();
            }
        }
        if (loginFailCount >= 5 && lastLoginFailTime != 0) {
            if (System.currentTimeMillis() - lastLoginFailTime < 600000) {
                DialogUtils.showMessage(XhLoginActivity.this, "登录失败次数过多，请在10分钟后重试");
                return;
            }
        }
        //判断ID是否更改,更改后删除相关缓存
        phone = phoneEdit.getText().toString();
        password = passwordEdit.getText().toString();
        showLoggingIn();
        if (!checkInput()) {
            resetLoginButton();
            return;
        }
        Logger.log("打开登录页面XhLoginActivity: 准备登录  点击登录按键");
        String savedPhone = prefs.getString("last_login_phone", "");
        if (!phone.equalsIgnoreCase(savedPhone)) {
            AppStatus.getInstance().setStatus(2);
            AppSettings.getInstance().putInt("track_pattern", 3);
            AppSettings.getInstance().putBoolean("TRACKISOPEN", false);
            AppSettings.getInstance().putString("TRACKCREATETIME", "");
            UserSession.getInstance().setUser(null);
            AppSettings.getInstance().putString("address_org_list_select_item", "");
        }
        BusinessDatabase.getInstance().openForUser(phone);
        // Per-phone key saved under phone + "_SSO_F2AKEY"; whether it is empty picks the path
        // below.
        String key = AppSettings.getInstance().getString(phone + "_SSO_F2AKEY", null);

        if (!TextUtils.isEmpty(key)) {
            // The public key request runs on a new thread; every view update from it goes back
            // through runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LoginResultInfo loginResultInfo = LoginManager.getInstance().requestPublicKey();
                    if (!loginResultInfo.isSuccess()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.showMessage(XhLoginActivity.this, "获取公钥失败！");
                                resetLoginButton();
                            }
                        });
                        return;
                    }
                    // 返回公钥
                    try {
                        String jsonStr = loginResultInfo.getBody();
                        // The body is JSON with a "publicKey" field; a parse failure lands in the
                        // catch below and shows the same public key error.
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        String publicKey = jsonObject.getString("publicKey");
                        // The code is generated from the stored key and turned into a string.
                        String loginCode = MzF2AModule.getInstance().getCode(key) + "";
                        LoginHelper.loginWithCode(phone, password, loginCode, publicKey, new LoginCallback<String>() {

                            @Override
                            protected void onResult(final boolean success, final String message)
                                    throws Exception {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        hideLoggingIn();
                                        if (message.contains("请联系管理员确认用户名或密码是否正确")) {
                                            DialogUtils.showMessage(XhLoginActivity.this, "请联系管理员确认用户名或密码是否正确");
                                            resetLoginButton();
                                        } else if (success) {
                                            Logger.log("打开登录页面XhLoginActivity: 准备登录  点击登录按键  登录成功");
                                            loginFailCount = 0;
                                            saveLoginFailState();
                                            onLoginSuccess(message);
                                        } else {
                                            Logger.log("打开登录页面XhLoginActivity: 准备登录  点击登录按键  登录失败");
                                            resetLoginButton();
                                            handleLoginError("登录失败，" + message);
                                            // Counted after handleLoginError has started, and
                                            // saved with the current time.
                                            loginFailCount++;
                                            lastLoginFailTime = System.currentTimeMillis();
                                            saveLoginFailState();
                                        }
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.showMessage(XhLoginActivity.this, "获取公钥失败！");
                                resetLoginButton();
                            }
                        });
                    }
                }
            }).start();
        } else {
            // Activity, dialog and callback are set on the shared LoginManager; the dialog hands
            // back the code and public key through onSuccess, or an error message through
            // onFailure.
            LoginManager.getInstance().setActivity(this);
            LoginManager.getInstance().showCaptchaDialog(phone, password);
            LoginManager.getInstance().setCallback(new LoginManager.LoginCallback() {
                @Override
                public void onSuccess(String loginCode, String publicKey) {
                    LoginHelper.loginWithCode(phone, password, loginCode, publicKey, new LoginCallback<String>() {

                        @Override
                        protected void onResult(final boolean success, final String message)
                                throws Exception {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    hideLoggingIn();
                                    if (message.contains("请联系管理员确认用户名或密码是否正确")) {
                                        DialogUtils.showMessage(XhLoginActivity.this, "请联系管理员确认用户名或密码是否正确");
                                        resetLoginButton();
                                    } else if (success) {
                                        Logger.log("打开登录页面XhLoginActivity: 准备登录  点击登录按键  登录成功");
                                        onLoginSuccess(message);
                                    } else {
                                        Logger.log("打开登录页面XhLoginActivity: 准备登录  点击登录按键  登录失败");
                                        resetLoginButton();
                                        handleLoginError("登录失败，" + message);

                                    }
                                }
                            });
                        }
                    });
                }

                @Override
                public void onFailure(String msg) {
                    // An empty message shows no dialog, but the button is still reset.
                    if (!TextUtils.isEmpty(msg)) {
                        DialogUtils.showMessage(XhLoginActivity.this, msg);
                    }
                    resetLoginButton();
                }
            });
        }
    }

    /**
     * Returns false after showing the first problem found, checking empty phone, then empty
     * password, then length; the phone must be exactly 11 characters, so a 10-character entry
     * fails. Only the numeric input type set in initView limits which characters are typed.
     */
    private boolean checkInput() {
        if (TextUtils.isEmpty(phone)) {
            DialogUtils.showMessage(this, "您还没有输入电话号码");
            return false;
        }

        if (TextUtils.isEmpty(password)) {
            DialogUtils.showMessage(this, "您还没有输入密码！");
            return false;
        }
        if (phone.length() != 11) {
            DialogUtils.showMessage(XhLoginActivity.this, "请您输入正确的手机号码");
            return false;
        }
        return true;
    }

    /**
     * Opens the configured main activity, or XHMainActivity when none is configured, passing
     * remoteVersion, then finishes this screen so back does not return to login.
     */
    public void gotoMain() {
        Class mainActivity = APPConfiguration.MainPager.getMainActivity();
        if (mainActivity != null) {
            Intent intent = new Intent(this, mainActivity);
            intent.putExtra("remoteVersion", remoteVersion);
            this.startActivity(intent);
        } else {
            Intent intent = new Intent(this, XHMainActivity.class);
            intent.putExtra("remoteVersion", remoteVersion);
            this.startActivity(intent);
        }
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor editor = prefs.edit();
        int id = buttonView.getId();
        if (id == R.id.xh_login_checkbox_automatic_login) {
            editor.putBoolean("automatic_login", isChecked);
            editor.commit();
            if (isChecked) {
                rememberPasswordCheckBox.setChecked(true);
            }
        } else if (id == R.id.xh_login_checkbox_remember_password) {
            editor.putBoolean("remember_password", isChecked);
            editor.commit();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the login button id is handled; other views using this listener are ignored. The
        // flag chooses code login or password login.
        if (v.getId() == R.id.login_btn) {
            if (AppConfig.f2aLoginEnabled) {
                // 验证码登录
                loginWithF2A();
            } else {
                // 密码登录
                loginByPassword();
            }
        }
    }
}
