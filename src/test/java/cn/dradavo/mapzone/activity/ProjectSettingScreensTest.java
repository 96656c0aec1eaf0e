package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calvira.dradavo.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.InvertFragment;

/** The project-data screens of the first commit that the manifest starts. */
@RunWith(RobolectricTestRunner.class)
public class ProjectSettingScreensTest {

    private static File writePackage(String name, String entry, String content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return file;
    }

    /** Picks the file in the browser, confirms, and returns the message the screen reports. */
    private static String importPackage(String name) throws Exception {
        ImportUpdateConfigAcvity screen = Robolectric.buildActivity(ImportUpdateConfigAcvity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView files = screen.findViewById(R.id.file_list);
        int position = -1;
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (name.equals(((Map<?, ?>) files.getAdapter().getItem(i)).get("name"))) {
                position = i;
            }
        }
        assertTrue(name + " not listed", position >= 0);
        shadowOf(files).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 500 && (ShadowDialog.getLatestDialog() == before
                || ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertNotNull(message);
        return message.getText().toString();
    }

    @Test
    public void importingAConfigPackageAppliesItToTheProjectDatabase() throws Exception {
        writePackage("config_v2.zip", "config.json",
                "{\"version\":2,\"tables\":{\"FS_FIELD_CONFIG\":[{\"TABLE_NAME\":\"xh_event\",\"FIELD_NAME\":\"RZ_MIAOSHU\",\"ALIAS\":\"描述\"}]}}");
        writePackage("broken.zip", "readme.txt", "no configuration here");

        assertEquals("数据配置更新成功", importPackage("config_v2.zip"));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppSettings.getInstance().getDbPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT ALIAS FROM FS_FIELD_CONFIG WHERE FIELD_NAME = ?", new String[]{"RZ_MIAOSHU"})) {
            assertTrue(c.moveToFirst());
            assertEquals("描述", c.getString(0));
        } finally {
            db.close();
        }

        assertEquals("数据配置更新失败:升级包格式不正确，找不到配置文件", importPackage("broken.zip"));
    }

    @Test
    public void invertSettingScreenShowsItsFragmentAndKeepsTheChoice() {
        InvertSettingActivity screen = Robolectric.buildActivity(InvertSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getFragmentManager().findFragmentById(R.id.fragment_view_invert_setting) instanceof InvertFragment);
        RadioButton red = findRadio(screen.findViewById(R.id.fragment_view_invert_setting), "红色");
        red.performClick();
        assertEquals(android.graphics.Color.RED, AppSettings.getInstance().getInt(InvertFragment.KEY_INVERT_COLOR, 0));
    }

    private static RadioButton findRadio(android.view.View view, String label) {
        if (view instanceof RadioButton && label.contentEquals(((RadioButton) view).getText())) {
            return (RadioButton) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RadioButton found = findRadio(((android.view.ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
