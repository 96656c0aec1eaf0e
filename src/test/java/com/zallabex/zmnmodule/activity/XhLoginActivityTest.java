package com.zallabex.zmnmodule.activity;

import static cn.dradavo.mapzone.StartTestSupport.PASSWORD;
import static cn.dradavo.mapzone.StartTestSupport.PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.calvira.dradavo.util.AppSettings;
import com.mzauthorization.util.NameEncoder;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.helper.config.AppConfig;
import com.zallabex.zmnmodule.user.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.dradavo.mapzone.StartTestSupport;
import standin.server.PatrolServer;

/** The login screen against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XhLoginActivityTest {
    private PatrolServer server;
    private XhLoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StartTestSupport.freshAppAndServer();
        new File(AppSettings.getInstance().getRootPath(), NameEncoder.encode("lfile") + ".info").delete();
        activity = Robolectric.buildActivity(XhLoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        AppConfig.f2aLoginEnabled = false;
    }

    private void type(String phone, String password) {
        ((EditText) activity.findViewById(R.id.login_edit_user_phone_num)).setText(phone);
        ((EditText) activity.findViewById(R.id.login_edit_user_password)).setText(password);
    }

    /** Types, clicks login and returns the message the screen shows. */
    private String loginAndReadMessage(String phone, String password) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        type(phone, password);
        activity.findViewById(R.id.login_btn).performClick();
        String text = StartTestSupport.awaitDialogText(before);
        ShadowDialog.getLatestDialog().dismiss();
        return text;
    }

    private String startedActivity() throws Exception {
        return StartTestSupport.awaitStarted(activity).getComponent().getClassName();
    }

    /** The failure count the login screen keeps on file. */
    private static String failuresOnFile() throws Exception {
        File info = new File(AppSettings.getInstance().getRootPath(), NameEncoder.encode("lfile") + ".info");
        return new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8).split("\n")[0];
    }

    private void login(String phone, String password) {
        type(phone, password);
        activity.findViewById(R.id.login_btn).performClick();
    }

    @Test
    public void knownUserOpensTheMainScreen() throws Exception {
        login(PHONE, PASSWORD);
        assertEquals(XHMainActivity.class.getName(), startedActivity());
        assertEquals(1, server.requests("/sthly-v1/userLogin").size());
        // the password is kept only when the user asks to remember it
        SharedPreferences prefs = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        assertEquals("", prefs.getString("passdword", ""));
        activity = Robolectric.buildActivity(XhLoginActivity.class).setup().get();
        View remember = activity.findViewById(R.id.xh_login_checkbox_remember_password);
        assertTrue(remember.isShown());
        remember.performClick();
        login(PHONE, PASSWORD);
        assertEquals(XHMainActivity.class.getName(), startedActivity());
        assertEquals(PASSWORD, prefs.getString("passdword", ""));
    }

    @Test
    public void userInfoWithoutANetworkReportsTheFailure() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        String[] status = {null};
        UserManager.getInstance().fetchUserInfo(activity, (version, result, message) -> status[0] = result);
        assertEquals(UserManager.FAILURE_STATUS, status[0]);
    }

    @Test
    public void aLoginAfterFourFailuresOpensTheMainScreenAndClearsTheFailures() throws Exception {
        for (int i = 0; i < 4; i++) {
            loginAndReadMessage(PHONE, "wrong-password");
        }
        login(PHONE, PASSWORD);
        assertEquals(XHMainActivity.class.getName(), startedActivity());
        assertEquals("0", failuresOnFile());
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() throws Exception {
        assertTrue(loginAndReadMessage(PHONE, "wrong-password").contains("请联系管理员确认用户名或密码是否正确"));
    }

    @Test
    public void emptyFieldsAndShortPhoneAreRefusedWithoutSending() throws Exception {
        assertTrue(loginAndReadMessage("", PASSWORD).contains("您还没有输入电话号码"));
        assertTrue(loginAndReadMessage(PHONE, "").contains("您还没有输入密码！"));
        assertTrue(loginAndReadMessage("1380000", PASSWORD).contains("请您输入正确的手机号码"));
        assertTrue(server.requests("/sthly-v1/userLogin").isEmpty());
    }

    @Test
    public void fiveFailuresWithinTenMinutesLockTheLogin() throws Exception {
        for (int i = 0; i < 5; i++) {
            loginAndReadMessage(PHONE, "wrong-password");
        }
        assertTrue(loginAndReadMessage(PHONE, PASSWORD).contains("登录失败次数过多，请在10分钟后重试"));
        assertEquals(5, server.requests("/sthly-v1/userLogin").size());
        assertEquals("5", failuresOnFile());
    }

    @Test
    public void eyeBoxesAndAgreementLinks() throws Exception {
        EditText password = activity.findViewById(R.id.login_edit_user_password);
        activity.findViewById(R.id.iv_password_eye).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        activity.findViewById(R.id.iv_password_eye).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        activity.findViewById(R.id.xh_login_checkbox_automatic_login).performClick();
        SharedPreferences prefs = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("automatic_login", false));
        assertTrue(((CheckBox) activity.findViewById(R.id.xh_login_checkbox_remember_password)).isChecked());
        assertTrue(prefs.getBoolean("remember_password", false));

        activity.findViewById(R.id.tv_user_xieyi).performClick();
        Intent user = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("https://portal.example/privacy/service.html", user.getStringExtra("webview_url"));
        activity.findViewById(R.id.tv_yinsi_xieyi).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://portal.example/privacy/privacy.html", privacy.getStringExtra("webview_url"));
    }

    @Test
    public void twoFactorLoginUsesTheCaptchaFirstAndTheStoredSecretAfterwards() throws Exception {
        AppConfig.f2aLoginEnabled = true;
        activity.findViewById(R.id.fl_check).performClick();
        login(PHONE, PASSWORD);
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar slider = findSlider(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        slider.setProgress(slider.getMax());
        assertEquals(XHMainActivity.class.getName(), startedActivity());
        assertEquals(server.user(PHONE).secret, AppSettings.getInstance().getString(PHONE + "_SSO_F2AKEY", null));

        activity = Robolectric.buildActivity(XhLoginActivity.class).setup().get();
        activity.findViewById(R.id.fl_check).performClick();
        login(PHONE, PASSWORD);
        assertEquals(XHMainActivity.class.getName(), startedActivity());
        assertEquals(1, server.requests("/verify/getSecurityKey").size());
        assertEquals(2, server.requests("/twoFactorAuth/userLogin").size());
    }

    @Test
    public void serverDownLogsInOfflineWithTheStoredUser() throws Exception {
        login(PHONE, PASSWORD);
        assertEquals(XHMainActivity.class.getName(), startedActivity());
        server.stop();

        activity = Robolectric.buildActivity(XhLoginActivity.class).setup().get();
        login(PHONE, PASSWORD);
        assertEquals(XHMainActivity.class.getName(), startedActivity());

        activity = Robolectric.buildActivity(XhLoginActivity.class).setup().get();
        assertTrue(loginAndReadMessage(PHONE, "wrong-password").contains("登录失败"));
    }

    private static SeekBar findSlider(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeekBar found = findSlider(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
