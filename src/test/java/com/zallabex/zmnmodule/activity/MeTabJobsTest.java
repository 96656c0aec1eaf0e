package com.zallabex.zmnmodule.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.Logger;
import com.dradavo.update.UpdateCheckActivity;
import com.dradavo.update.grauscaleupdate.DialogActivity;
import com.dradavo.update.grauscaleupdate.UpdateManager;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.login.LoginState;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.network2.NetworkMonitor;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.network3.ResponseCallback;
import com.zallabex.zmnmodule.patrolcards.BlueToothStateManage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import cn.dradavo.mapzone.StartTestSupport;
import standin.server.PatrolServer;
import standin.server.Req;

/** The me tab's screens against the server stand-in, with the session seeded as login does. */
@RunWith(RobolectricTestRunner.class)
public class MeTabJobsTest {
    private static final String PHONE = "13800000001";
    private static final String PASSWORD = "patrol123";
    private PatrolServer server;

    @Before
    public void logIn() throws Exception {
        for (Class<?> c : new Class<?>[]{AppSettings.class, BusinessDatabase.class, UserSession.class, LoginState.class,
                NetworkMonitor.class, AppExecutor.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        server = PatrolServer.start(0, Paths.get("stubs/standin/server/users.json"));
        StartTestSupport.pointAt(server);
        BusinessDatabase.getInstance().openForUser(PHONE);
        String payload = login(PASSWORD);
        XhUser user = UserSession.getInstance().getUser();
        user.setUser_phone_num(PHONE);
        user.setUser_password(PASSWORD);
        assertTrue(UserSession.getInstance().applyLoginInfo(payload));
        BusinessDatabase.getInstance().getUserDao().saveUser(PHONE, PASSWORD);
    }

    /** The launcher's login request; returns the answer's payload (a JSON array when it succeeded). */
    private static String login(String password) throws Exception {
        return StartTestSupport.loginPayload(PHONE, password);
    }

    @After
    public void stopServer() {
        Logger.setEnabled(true);
        server.stop();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.call());
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    private static void changePassword(XhResetPasswordActivity screen, String old, String next, String again) {
        ((EditText) screen.findViewById(R.id.print_old_psw)).setText(old);
        ((EditText) screen.findViewById(R.id.print_new_psw)).setText(next);
        ((EditText) screen.findViewById(R.id.print_new_psw_again)).setText(again);
        screen.findViewById(R.id.xh_change_psw).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resetPasswordChecksInputAndChangesItOnTheServer() throws Exception {
        XhResetPasswordActivity screen = Robolectric.buildActivity(XhResetPasswordActivity.class).setup().get();

        changePassword(screen, "wrong-old", "newpass#456", "newpass#456");
        assertEquals("密码修改失败，旧密码错误", latestDialogMessage());
        changePassword(screen, PASSWORD, "newpass#456", "newpass#457");
        assertEquals("密码修改失败，两次新密码不一致", latestDialogMessage());
        changePassword(screen, PASSWORD, "weakpass", "weakpass");
        assertTrue(latestDialogMessage().startsWith("新密码必须是8位到16位"));
        assertTrue(server.requests("/updatePassword.do").isEmpty());

        changePassword(screen, PASSWORD, "newpass#456", "newpass#456");
        waitFor(screen::isFinishing);
        assertTrue(server.passwordIs(PHONE, "newpass#456"));
        assertEquals("newpass#456", BusinessDatabase.getInstance().getUserDao().getUser(PHONE).getUser_password());
        assertTrue(login("newpass#456").startsWith("["));
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    @Test
    public void feedbackZipsTextAndLogsAndUploadsThem() throws Exception {
        // what the main screen stores for the log upload (XHMainActivity)
        AppSettings settings = AppSettings.getInstance();
        settings.putString("user_phone_num", PHONE);
        settings.putString("user_id", "1001");
        settings.putString("user_name", "张巡护");
        settings.putString("token", UserSession.getInstance().getToken());
        File logDir = new File(settings.getRootPath() + "/日志");
        Logger.setEnabled(false);
        deleteTree(logDir);

        XhSendEmailActivity screen = Robolectric.buildActivity(XhSendEmailActivity.class).setup().get();
        assertTrue(screen.findViewById(cn.dradavo.mapzone.R.id.xh_feed_back_upload_btn).isShown());
        screen.findViewById(cn.dradavo.mapzone.R.id.xh_feed_back_upload_btn).performClick();
        assertEquals("提交失败，请填写反馈内容", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        EditText content = screen.findViewById(cn.dradavo.mapzone.R.id.xh_feed_back_content);
        StringBuilder text = new StringBuilder("巡护/路线");
        for (int i = 0; i < 250; i++) {
            text.append('长');
        }
        content.setText(text);
        String typed = content.getText().toString();
        assertTrue(typed, typed.length() <= 200 && typed.startsWith("巡护路线长"));

        logDir.mkdirs();
        try (FileWriter log = new FileWriter(new File(logDir, "run_20260101.log"))) {
            log.write("run log line");
        }
        screen.findViewById(cn.dradavo.mapzone.R.id.xh_feed_back_upload_btn).performClick();
        assertTrue(screen.isFinishing());
        waitFor(() -> !server.requests("/uploadAppLog").isEmpty());

        Req upload = server.requests("/uploadAppLog").get(0);
        assertEquals(PHONE, upload.p("phoneNumber"));
        boolean feedback = false;
        boolean runLog = false;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.file().bytes), StandardCharsets.UTF_8)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String body = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                feedback |= e.getName().endsWith("反馈内容.txt") && body.contains("反馈意见:" + typed);
                runLog |= e.getName().endsWith("run_20260101.log");
            }
        }
        assertTrue(feedback);
        assertTrue(runLog);
    }

    /** All texts the screen shows, one per line. */
    private static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collectText(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void updateCheckShowsTheUpdateDialogOnlyForANewerVersion() throws Exception {
        UpdateManager.instance = null;
        UpdateManager.isUpdating = false;

        server.setLatestApp("1", "", "", false);
        UpdateCheckActivity same = Robolectric.buildActivity(UpdateCheckActivity.class).setup().get();
        waitFor(() -> screenText(same).contains("当前已是最新版本"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        server.setLatestApp("2", "修复了轨迹上传问题", server.baseUrl() + "/app.apk", false);
        UpdateCheckActivity newer = Robolectric.buildActivity(UpdateCheckActivity.class).setup().get();
        waitFor(() -> screenText(newer).contains("发现新版本 2"));
        Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), prompt.getComponent().getClassName());
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, prompt).setup().get();
        assertTrue(screenText(dialog).contains("修复了轨迹上传问题"));
    }

    @Test
    public void aboutUserInfoDownloadCardAndSettingsScreensShowTheirContent() throws Exception {
        final AtomicReference<String> info = new AtomicReference<>();
        AppExecutor.getInstance().getApi().getLoginUserInfo(UserSession.getInstance().getToken(), "", new ResponseCallback() {
            @Override
            public void onSuccess(String code, String data) {
                info.set(data);
            }
        });
        waitFor(() -> info.get() != null);
        assertTrue(UserSession.getInstance().applyUserInfo(info.get(), "1"));

        assertTrue(screenText(Robolectric.buildActivity(XhAboutActivity.class).setup().get()).contains("版本：1.0.0"));
        String user = screenText(Robolectric.buildActivity(XhUserInformation.class).setup().get());
        assertTrue(user, user.contains("姓名：张巡护") && user.contains("组织机构：东山林场") && user.contains("账号：" + PHONE));
        assertTrue(screenText(Robolectric.buildActivity(XhDwonLoadctivity.class).setup().get()).contains("下载地址："));

        BlueToothStateManage card = BlueToothStateManage.getBlueToothStateManage();
        card.setBlueToothMac(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55", "AB12");
        card.setBlueToothLinkState(true);
        String cardText = screenText(Robolectric.buildActivity(XhCardActivity.class).setup().get());
        assertTrue(cardText, cardText.contains("巡护卡编号：SNAB12") && cardText.contains("已连接"));

        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        CheckBox navigation = findCheckBox(settings.get().getWindow().getDecorView(), "开启导航");
        assertFalse(navigation.isChecked());
        navigation.performClick();
        settings.pause();
        assertTrue(AppSettings.getInstance().getBoolean("ISOPENNAVIGATION", false));
    }

    private static CheckBox findCheckBox(View view, String label) {
        if (view instanceof CheckBox && label.contentEquals(((CheckBox) view).getText())) {
            return (CheckBox) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBox found = findCheckBox(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
