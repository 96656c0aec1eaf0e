package com.zallabex.zmnmodule.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.calvira.dradavo.callback.LoginCallback;
import com.calvira.dradavo.util.AppSettings;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.login2.LoginHelper;
import com.zallabex.zmnmodule.network2.NetworkMonitor;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.network3.ResponseCallback;
import com.zallabex.zmnmodule.user.UserManager;
import com.zallabex.zmnmodule.utils.XhAppConfiguration;
import com.zallabex.zmnmodule.utils.net.HttpConstatnt;
import com.zallabex.zmnmodule.verification.MzF2AModule;
import com.zallabex.zmnmodule.verification.network.RetrofitUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import cn.dradavo.mapzone.StartTestSupport;
import cn.dradavo.mapzone.config.ServerConfig;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import standin.server.PatrolServer;

/** The sign-in and user jobs against the server stand-in, through the classes the screens call. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    private static final String PHONE = "13800000001";
    private static final String PASSWORD = "patrol123";
    private PatrolServer server;

    @Before
    public void startServer() throws Exception {
        for (Class<?> c : new Class<?>[]{AppSettings.class, BusinessDatabase.class, UserSession.class, LoginState.class,
                com.zallabex.zmnmodule.network2.ServerAddressManager.class, NetworkMonitor.class,
                com.zallabex.zmnmodule.log.LoginManager.class, UserManager.class, AppExecutor.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        LoginSet.userLogin = new LoginCAS();
        server = PatrolServer.start(0, Paths.get("stubs/standin/server/users.json"));
        HttpConstatnt.ROOT_IP_PORT = server.baseUrl();
        HttpConstatnt.ROOT_IP_PORT_ROOT = server.baseUrl();
        // before the first login the app knows the server by name; the login answer's address replaces it
        HttpConstatnt.baseUrl = "http://localhost:" + server.port();
        RetrofitUtils.BaseUrl = server.baseUrl() + "/patrol/mobile/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits for a result, running the main looper meanwhile (network handlers post there). */
    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        for (int i = 0; i < 1000 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("no answer", ref.get());
        return ref.get();
    }

    private static String[] passwordLogin(String phone, String password) throws Exception {
        final AtomicReference<String[]> result = new AtomicReference<>();
        LoginHelper.login(phone, password, new LoginCallback<String>() {
            @Override
            protected void onResult(boolean success, String message) {
                result.set(new String[]{String.valueOf(success), message});
            }
        });
        return await(result);
    }

    /** What the login screen does with a successful answer (XhLoginActivity.onLoginSuccess). */
    private static void applyLogin(String phone, String password, String message) {
        XhUser user = UserSession.getInstance().getUser();
        user.setUser_phone_num(phone);
        user.setUser_password(password);
        assertTrue(UserSession.getInstance().applyLoginInfo(message));
        BusinessDatabase.getInstance().getUserDao().saveUser(phone, password);
    }

    private void onlineLogin() throws Exception {
        BusinessDatabase.getInstance().openForUser(PHONE);
        String[] result = passwordLogin(PHONE, PASSWORD);
        assertEquals("true", result[0]);
        applyLogin(PHONE, PASSWORD, result[1]);
    }

    @Test
    public void passwordLoginOpensSessionAndWrongPasswordGetsServerMessage() throws Exception {
        onlineLogin();

        assertEquals(server.tokenOf(PHONE), UserSession.getInstance().getToken());
        assertEquals(PHONE, UserSession.getInstance().getUser().getUser_phone_num());
        assertEquals(server.baseUrl() + "/patrol/mobile/webService/", HttpConstatnt.baseUrl);
        assertEquals("127.0.0.1:" + server.port(), ServerConfig.getServerAddress());
        assertEquals(PASSWORD, BusinessDatabase.getInstance().getUserDao().getUser(PHONE).getUser_password());

        String[] wrong = passwordLogin(PHONE, "wrong-password");
        assertEquals("false", wrong[0]);
        assertTrue(wrong[1], wrong[1].startsWith("请联系管理员确认用户名或密码是否正确"));
        // the second request went to the address the first answer carried
        assertEquals(2, server.requests("/sthly-v1/userLogin").size());
    }

    @Test
    public void launcherLoginRouteOpensTheSameSession() throws Exception {
        String data = StartTestSupport.loginPayload(PHONE, PASSWORD);
        assertTrue(data, data.startsWith("["));
        XhUser user = UserSession.getInstance().getUser();
        user.setUser_phone_num(PHONE);
        user.setUser_password(PASSWORD);
        assertTrue(UserSession.getInstance().applyLoginInfo(data));

        assertEquals(server.tokenOf(PHONE), UserSession.getInstance().getToken());
        assertEquals(PHONE, UserSession.getInstance().getUser().getUser_phone_num());
        assertEquals(0, LoginState.getInstance().getState());
    }

    @Test
    public void offlineLoginChecksTheStoredUser() throws Exception {
        onlineLogin();

        assertEquals(0, new LoginValidator(PHONE, PASSWORD).validate());
        assertEquals(1, LoginState.getInstance().getState());
        assertEquals(3, new LoginValidator(PHONE, "wrong-password").validate());
        assertEquals(4, new LoginValidator("13900000000", PASSWORD).validate());
    }

    @Test
    public void userInfoIsStoredAndAppliedAfterLogin() throws Exception {
        XhAppConfiguration.FunctionParameter.sendPositionIntervalSecond = 600;
        XhAppConfiguration.FunctionParameter.isUserZNRZ = false;
        onlineLogin();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        final AtomicReference<String> status = new AtomicReference<>();
        UserManager.getInstance().fetchUserInfo(activity, new UserManager.ResultCallback() {
            @Override
            public void onResult(int layerVersion, String result, String message) {
                status.set(result + message);
            }
        });
        assertEquals(UserManager.SUCCESS_STATUS, await(status));

        XhUser stored = BusinessDatabase.getInstance().getUserDao().getUser(PHONE);
        assertEquals("张巡护", stored.getReal_name());
        assertEquals("东山林场", stored.getOrg_name());
        assertEquals(PASSWORD, stored.getUser_password());
        assertEquals(60, XhAppConfiguration.FunctionParameter.sendPositionIntervalSecond);
        assertTrue(XhAppConfiguration.FunctionParameter.isUserZNRZ);
        assertEquals("tdt-token-demo", AppSettings.getInstance().getString("TIANDITU_TOKEN_KEY", null));
    }

    private String changePassword(String oldPassword, String newPassword) throws Exception {
        final AtomicReference<String> code = new AtomicReference<>();
        AppExecutor.getInstance().getApi().updatePassword(UserSession.getInstance().getToken(), oldPassword, newPassword,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String c, String payload) {
                        code.set(c);
                    }

                    @Override
                    public void onFailure(String msg) {
                        code.set("failure: " + msg);
                    }
                });
        return await(code);
    }

    @Test
    public void changePasswordReachesTheServer() throws Exception {
        onlineLogin();

        assertEquals("2", changePassword("not-the-password", "newpass456"));
        assertEquals("0", changePassword(PASSWORD, "newpass456"));
        assertTrue(server.passwordIs(PHONE, "newpass456"));
        assertEquals("true", passwordLogin(PHONE, "newpass456")[0]);
    }

    private String[] loginWithCode(String code, String publicKey) throws Exception {
        final AtomicReference<String[]> result = new AtomicReference<>();
        LoginHelper.loginWithCode(PHONE, PASSWORD, code, publicKey, new LoginCallback<String>() {
            @Override
            protected void onResult(boolean success, String message) {
                result.set(new String[]{String.valueOf(success), message});
            }
        });
        return await(result);
    }

    @Test
    public void twoFactorLoginStoresTheSecretAndReusesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<String[]> otp = new AtomicReference<>();
        com.zallabex.zmnmodule.log.LoginManager manager = com.zallabex.zmnmodule.log.LoginManager.getInstance();
        manager.setActivity(activity);
        manager.setCallback(new com.zallabex.zmnmodule.log.LoginManager.LoginCallback() {
            @Override
            public void onFailure(String msg) {
                if (!msg.isEmpty()) {
                    otp.set(new String[]{"failure", msg});
                }
            }

            @Override
            public void onSuccess(String code, String publicKey) {
                otp.set(new String[]{code, publicKey});
            }
        });
        manager.showCaptchaDialog(PHONE, PASSWORD);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog captcha = ShadowDialog.getLatestDialog();
        SeekBar slider = findSlider(captcha.getWindow().getDecorView());
        slider.setProgress(slider.getMax());
        String[] first = await(otp);

        String secret = AppSettings.getInstance().getString(PHONE + "_SSO_F2AKEY", null);
        assertEquals(server.user(PHONE).secret, secret);
        assertEquals("true", loginWithCode(first[0], first[1])[0]);

        // later: the stored secret gives the code, no captcha and no new security key
        String publicKey = new JSONObject(manager.requestPublicKey().getBody()).getString("publicKey");
        String[] second = loginWithCode("" + MzF2AModule.getInstance().getCode(secret), publicKey);
        assertEquals("true", second[0]);
        applyLogin(PHONE, PASSWORD, second[1]);
        assertEquals(server.tokenOf(PHONE), UserSession.getInstance().getToken());
        assertEquals(1, server.requests("/verify/getSecurityKey").size());
        assertEquals(2, server.requests("/twoFactorAuth/userLogin").size());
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

    @Test
    public void backgroundReloginGetsANewTokenWhenTheNetworkIsBack() throws Exception {
        onlineLogin();
        String firstToken = UserSession.getInstance().getToken();
        assertEquals(0, new LoginValidator(PHONE, PASSWORD).validate());

        NetworkMonitor.getInstance().register(RuntimeEnvironment.getApplication()); // as the main screen does
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        final AtomicReference<String> token = new AtomicReference<>();
        for (int i = 0; i < 1000 && LoginState.getInstance().getState() != 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        token.set(UserSession.getInstance().getToken());

        assertEquals(0, LoginState.getInstance().getState());
        assertNotEquals(firstToken, token.get());
        assertEquals(server.tokenOf(PHONE), token.get());
        assertFalse(server.requests("/sthly-v1/userLogin").isEmpty());
    }
}
