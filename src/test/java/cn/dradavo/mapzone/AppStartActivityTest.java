package cn.dradavo.mapzone;

import static cn.dradavo.mapzone.StartTestSupport.PASSWORD;
import static cn.dradavo.mapzone.StartTestSupport.PHONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.calvira.dradavo.error.uploadLog.EmailUtils;
import com.calvira.dradavo.util.AppSettings;
import com.dradavo.update.grauscaleupdate.DialogActivity;
import com.dradavo.update.grauscaleupdate.UpdateLocationService;
import com.dradavo.update.grauscaleupdate.UpdateManager;
import com.zallabex.zmnmodule.activity.WebViewActivity;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.activity.XhLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.server.PatrolServer;

/** The launcher: privacy agreement on a new install, then auto-login or the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartActivityTest {
    private PatrolServer server;

    @Before
    public void setUp() throws Exception {
        server = StartTestSupport.freshAppAndServer();
        // the host's part: the user has granted the phone-state and location permissions the launcher asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AppStartActivity launch() {
        AppStartActivity activity = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        // the launcher reads the server settings from its resources: point them at the stand-in's port
        StartTestSupport.pointAt(server);
        return activity;
    }

    private void saveCredentials(boolean autoLogin) {
        RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("last_login_phone", PHONE).putString("passdword", PASSWORD)
                .putBoolean("remember_password", true).putBoolean("automatic_login", autoLogin).commit();
    }

    @Test
    public void newInstallShowsPrivacyAgreementAndAgreeGoesToLogin() throws Exception {
        AppStartActivity activity = launch();
        assertTrue(StartTestSupport.texts(activity.getWindow().getDecorView()).contains("巡护"));
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        WebView page = agreement.findViewById(com.mapzone.zmn.R.id.wv_xieyi);
        assertEquals("file:///android_asset/web/user_protocol.html", shadowOf(page).getLastLoadedUrl());
        // its privacy-policy link opens the privacy policy
        TextView policyLink = agreement.findViewById(com.mapzone.zmn.R.id.tv_yszc);
        assertTrue(policyLink.isShown());
        ((Spanned) policyLink.getText()).getSpans(0, policyLink.length(), ClickableSpan.class)[0].onClick(policyLink);
        WebViewActivity policy = Robolectric.buildActivity(WebViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView policyPage = policy.findViewById(com.zallabex.zmnmodule.R.id.webView);
        assertTrue(policyPage.isShown());
        assertEquals("https://portal.example/privacy/privacy.html", shadowOf(policyPage).getLastLoadedUrl());

        agreement.findViewById(com.mapzone.zmn.R.id.agree).performClick();
        assertFalse(agreement.isShowing());
        // agreed, the launcher reads the server settings from its resources, the log upload's too
        assertEquals(activity.getString(com.mapzone.zmn.R.string.ROOT_IP_PORT) + activity.getString(com.mapzone.zmn.R.string.XH_SEND_LOG),
                EmailUtils.ROOT_IP_PORT + EmailUtils.XH_SEND_LOG);
        assertFalse(AppSettings.getInstance().getBoolean("FIRSTOPEN", true));
        assertEquals(XhLoginActivity.class.getName(),
                StartTestSupport.awaitStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // the next start shows no agreement
        launch();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void disagreeExitsTheApp() throws Exception {
        AppStartActivity activity = launch();
        ShadowDialog.getLatestDialog().findViewById(com.mapzone.zmn.R.id.noagree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(AppSettings.getInstance().getBoolean("FIRSTOPEN", true));
    }

    @Test
    public void autoLoginOpensTheMainScreenOnlineAndOffline() throws Exception {
        StartTestSupport.seenPrivacyAgreement();
        saveCredentials(true);
        AppStartActivity activity = launch();
        assertEquals(XHMainActivity.class.getName(), StartTestSupport.awaitStarted(activity).getComponent().getClassName());
        assertEquals(1, server.requests("/sthly-v1/userLogin").size());
        // the user info answer, its storage keys among them, stays out of the log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("ACCESSKEYSECRET"));
        }

        // server down: the stored user logs in offline
        server.stop();
        activity = launch();
        assertEquals(XHMainActivity.class.getName(), StartTestSupport.awaitStarted(activity).getComponent().getClassName());
    }

    @Test
    public void autoLoginOffShowsTheLoginScreen() throws Exception {
        StartTestSupport.seenPrivacyAgreement();
        saveCredentials(false);
        AppStartActivity activity = launch();
        assertEquals(XhLoginActivity.class.getName(), StartTestSupport.awaitStarted(activity).getComponent().getClassName());
        assertTrue(server.requests("/sthly-v1/userLogin").isEmpty());
    }

    @Test
    public void phoneStateAndLocationAreAskedForBeforeTheLoginScreen() throws Exception {
        StartTestSupport.seenPrivacyAgreement();
        saveCredentials(false);
        String[] asked = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(asked);
        AppStartActivity activity = launch();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        Button ok = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ok.isShown());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(asked, request.requestedPermissions);
        // the system's permission screen
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(request.requestCode, asked, new int[]{0, 0});
        assertEquals(XhLoginActivity.class.getName(), StartTestSupport.awaitStarted(activity).getComponent().getClassName());
    }

    /** Starts the launcher, runs the location service it starts (the host's part) and returns the update prompt, if any. */
    private Intent updatePromptAtStart() throws Exception {
        UpdateManager.isUpdating = false;
        AppStartActivity activity = launch();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateLocationService.class.getName(), service.getComponent().getClassName());
        int checks = server.requests("/verifyAppUpdate").size();
        Robolectric.buildService(UpdateLocationService.class, service).create().startCommand(0, 1);
        for (int i = 0; i < 3000 && (server.requests("/verifyAppUpdate").size() == checks || UpdateManager.isUpdating); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UpdateManager.isUpdating);
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (DialogActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void updateCheckAtStartShowsTheDialogOnlyForANewerVersion() throws Exception {
        StartTestSupport.seenPrivacyAgreement();
        saveCredentials(false);
        server.setLatestApp("1", "", "", false);
        assertEquals(null, updatePromptAtStart());

        server.setLatestApp("2", "修复了轨迹上传问题", server.baseUrl() + "/app.apk", false);
        Intent prompt = updatePromptAtStart();
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, prompt).setup().get();
        assertTrue(StartTestSupport.texts(dialog.getWindow().getDecorView()).contains("修复了轨迹上传问题"));
    }
}
