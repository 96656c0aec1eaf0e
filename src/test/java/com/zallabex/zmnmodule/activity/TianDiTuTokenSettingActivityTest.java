package com.zallabex.zmnmodule.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvira.dradavo.util.AppSettings;
import com.zallabex.zmnmodule.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import geo.engine.core.map.layer.tile.online.TianDiTuConfig;

@RunWith(RobolectricTestRunner.class)
public class TianDiTuTokenSettingActivityTest {

    private TianDiTuTokenSettingActivity activity;
    private EditText input;

    @Before
    public void openScreen() {
        AppSettings.getInstance().putString("TIANDITU_TOKEN_KEY", "oldtoken");
        AppSettings.getInstance().putString("TIAN_DI_TU_TOKEN_HISTORY", ";hist1;");
        activity = Robolectric.buildActivity(TianDiTuTokenSettingActivity.class).setup().get();
        input = activity.findViewById(R.id.setting_current_tian_di_tu_token_et);
    }

    private void tapConfirm() {
        ((ViewGroup) activity.findViewById(R.id.mz_title_menu)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newTokenConfirmedIsSavedAndOldOneJoinsHistory() {
        assertEquals("oldtoken", input.getText().toString());
        ListView history = activity.findViewById(R.id.setting_history_tian_di_tu_token_listview);
        assertEquals("hist1", history.getAdapter().getItem(0));

        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
        assertEquals("hist1", input.getText().toString());

        input.setText("newtoken123");
        tapConfirm();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("newtoken123", AppSettings.getInstance().getString("TIANDITU_TOKEN_KEY"));
        assertEquals("newtoken123", TianDiTuConfig.token);
        assertEquals(";hist1;;oldtoken;", AppSettings.getInstance().getString("TIAN_DI_TU_TOKEN_HISTORY"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tooLongTokenShowsErrorAndSavesNothing() {
        input.setText("123456789012345678901234567890123");
        tapConfirm();

        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertEquals("输入的天地图访问token值超长！", message.getText().toString());
        assertEquals("oldtoken", AppSettings.getInstance().getString("TIANDITU_TOKEN_KEY"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unchangedOrEmptyValueClosesScreen() {
        tapConfirm();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());

        TianDiTuTokenSettingActivity second = Robolectric.buildActivity(TianDiTuTokenSettingActivity.class).setup().get();
        ((EditText) second.findViewById(R.id.setting_current_tian_di_tu_token_et)).setText("");
        second.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(second.isFinishing());
        assertEquals("oldtoken", AppSettings.getInstance().getString("TIANDITU_TOKEN_KEY"));
    }
}
