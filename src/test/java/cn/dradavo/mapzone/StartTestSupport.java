package cn.dradavo.mapzone;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvira.dradavo.error.uploadLog.EmailUtils;
import com.calvira.dradavo.util.AppSettings;
import com.dradavo.update.grauscaleupdate.UpdateConfig;
import com.zallabex.zmnmodule.helper.config.AppConfig;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.network3.ResponseCallback;
import com.zallabex.zmnmodule.utils.net.HttpConstatnt;
import com.zallabex.zmnmodule.verification.network.RetrofitUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import standin.server.PatrolServer;

/** Shared steps of the start and login tests: a fresh app state and the server stand-in on a free port. */
public class StartTestSupport {
    public static final String PHONE = "13800000001";
    public static final String PASSWORD = "patrol123";

    /** Clears the app's singletons and starts the server stand-in with the demo users and a business configuration. */
    public static PatrolServer freshAppAndServer() throws Exception {
        for (String name : new String[]{"com.calvira.dradavo.util.AppSettings",
                "com.zallabex.zmnmodule.log.database.BusinessDatabase", "com.zallabex.zmnmodule.login.UserSession",
                "com.zallabex.zmnmodule.login.LoginState", "com.zallabex.zmnmodule.network2.ServerAddressManager",
                "com.zallabex.zmnmodule.network2.NetworkMonitor", "com.zallabex.zmnmodule.log.LoginManager",
                "com.zallabex.zmnmodule.user.UserManager", "com.zallabex.zmnmodule.network3.AppExecutor",
                "com.zallabex.zmnmodule.manager.business.BusinessStructManager",
                "com.zallabex.zmnmodule.core.status.AppStatus",
                "com.dradavo.update.grauscaleupdate.UpdateManager"}) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !java.lang.reflect.Modifier.isFinal(f.getModifiers())
                        && f.getType().getName().equals(name)) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        LoginSet.userLogin = new LoginCAS();
        AppConfig.f2aLoginEnabled = false;
        // the host's part: the user has granted the app access to all files
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        PatrolServer server = PatrolServer.start(0, Paths.get("stubs/standin/server/users.json"));
        server.setBusinessConfig("", "[{\"key\":\"巡护事件\",\"name\":\"巡护事件\",\"icon\":\"xhsj.png\",\"color\":\"#FF5722,#FF9800\"}]");
        pointAt(server);
        return server;
    }

    /** The server settings the launcher reads from its resources, pointed at the stand-in's free port. */
    public static void pointAt(PatrolServer server) {
        HttpConstatnt.ROOT_IP_PORT = server.baseUrl();
        HttpConstatnt.ROOT_IP_PORT_ROOT = server.baseUrl();
        HttpConstatnt.baseUrl = server.baseUrl();
        RetrofitUtils.BaseUrl = server.baseUrl() + "/";
        UpdateConfig.SERVER_URL = server.baseUrl() + "/mobile-app";
        UpdateConfig.SERVER_URL_FALLBACK = UpdateConfig.SERVER_URL;
        EmailUtils.ROOT_IP_PORT = server.baseUrl();
    }

    /** The launcher's login request; returns the answer's payload (a JSON array when it succeeded, "failure: ..." when not). */
    public static String loginPayload(String phone, String password) throws InterruptedException {
        final AtomicReference<String> payload = new AtomicReference<>();
        AppExecutor.getInstance().getApi().userLogin(phone, password, new ResponseCallback() {
            @Override
            public void onSuccess(String code, String data) {
                payload.set(data);
            }

            @Override
            public void onFailure(String msg) {
                payload.set("failure: " + msg);
            }
        });
        for (int i = 0; i < 3000 && payload.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no login answer", payload.get());
        return payload.get();
    }

    /** Runs the main looper until the app starts another activity (network threads post their results there). */
    public static Intent awaitStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 3000 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return next;
    }

    /** Runs the main looper until a dialog shows and returns its texts. */
    public static String awaitDialogText(Dialog previous) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != previous && dialog.isShowing()) {
                return texts(dialog.getWindow().getDecorView());
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog shown");
    }

    /** The texts of the shown text views under a view, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    public static void seenPrivacyAgreement() {
        AppSettings.getInstance().putBoolean("FIRSTOPEN", false);
    }
}
