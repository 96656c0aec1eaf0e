package cn.dradavo.mapzone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.server.PatrolServer;

/**
 * Starts the app: the server stand-in on 127.0.0.1 (port of the ROOT_IP_PORT setting, 18080, or the first
 * argument), then the manifest's launcher under Robolectric; runs the main looper, follows the activities the
 * app starts, prints the screen that shows (activity and visible texts) and saves a PNG of it
 * (second argument, default target/app-screen.png).
 */
public class RunApp {

    public static void main(String[] args) {
        // system properties reach the Robolectric sandbox, which loads its own copy of this class
        System.setProperty("runapp.port", args.length > 0 ? args[0] : "18080");
        System.setProperty("runapp.png", args.length > 1 ? args[1] : "target/app-screen.png");
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {

        @Test
        public void launch() throws Exception {
            PatrolServer server = PatrolServer.start(Integer.getInteger("runapp.port", 18080), Paths.get("stubs/standin/server/users.json"));
            try {
                // the host's part: the user has granted the app access to all files, phone state and location
                ShadowEnvironment.addExternalDir("sdcard");
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE",
                        android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.ACCESS_FINE_LOCATION);
                Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
                Activity activity = start(launcher);
                for (int i = 0; i < 10; i++) {
                    runLooper();
                    Intent next = shadowOf(activity).getNextStartedActivity();
                    if (next == null || next.getComponent() == null) {
                        break;
                    }
                    activity = start(next);
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && !dialog.isShowing()) {
                    dialog = null;
                }
                System.out.println("Activity: " + activity.getClass().getName());
                List<String> texts = new ArrayList<>();
                collectTexts(activity.getWindow().getDecorView(), texts);
                if (dialog != null) {
                    texts.add("[dialog]");
                    collectTexts(dialog.getWindow().getDecorView(), texts);
                }
                for (String text : texts) {
                    System.out.println("  " + text);
                }
                File file = new File(System.getProperty("runapp.png", "target/app-screen.png"));
                savePng(activity.getWindow().getDecorView(), dialog == null ? null : dialog.getWindow().getDecorView(), file);
                System.out.println("Screenshot: " + file.getAbsolutePath());
            } finally {
                server.stop();
            }
        }

        private static Activity start(Intent intent) throws Exception {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        }

        /** Runs the main looper for a few seconds, letting network threads post their results. */
        private static void runLooper() throws InterruptedException {
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
        }

        private static void collectTexts(View view, List<String> texts) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof EditText) {
                EditText edit = (EditText) view;
                texts.add(edit.getText().length() > 0 ? "[" + edit.getText() + "]" : "[" + edit.getHint() + "]");
            } else if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) {
                    texts.add(text.toString());
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    collectTexts(group.getChildAt(i), texts);
                }
            }
        }

        private static void savePng(View root, View dialog, File file) throws Exception {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            root.draw(canvas);
            if (dialog != null && dialog.getWidth() > 0) {
                canvas.drawColor(0x99000000);
                canvas.save();
                canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
                dialog.draw(canvas);
                canvas.restore();
            }
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
