package com.zallabex.zmnmodule.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;

import org.robolectric.RuntimeEnvironment;

import com.zallabex.zmnmodule.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UserSettingActivityTest {

    @Test
    public void tappingRowsTogglesAndKeepsValues() {
        ActivityController<UserSettingActivity> first = Robolectric.buildActivity(UserSettingActivity.class).setup();
        UserSettingActivity activity = first.get();
        assertFalse(((CheckBox) activity.findViewById(R.id.cb_zddl)).isChecked());

        activity.findViewById(R.id.ll_zddl).performClick();
        activity.findViewById(R.id.ll_jzmm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        first.pause().stop().destroy();

        SharedPreferences pref = RuntimeEnvironment.getApplication()
                .getSharedPreferences("user_info", Context.MODE_PRIVATE);
        assertTrue(pref.getBoolean("automatic_login", false));
        assertTrue(pref.getBoolean("remember_password", false));

        UserSettingActivity reopened = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        assertTrue(((CheckBox) reopened.findViewById(R.id.cb_zddl)).isChecked());
        assertTrue(((CheckBox) reopened.findViewById(R.id.cb_jzmm)).isChecked());

        reopened.findViewById(R.id.ll_zddl).performClick();
        assertFalse(pref.getBoolean("automatic_login", true));
    }
}
