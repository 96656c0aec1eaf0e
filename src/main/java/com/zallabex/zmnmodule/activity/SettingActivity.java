package com.zallabex.zmnmodule.activity;

import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.util.AppSettings;

/**
 * 设置：地图页读取的导航、轨迹线显示与采集间隔
 */
public class SettingActivity extends MzTitleBarActivity {

    private CheckBox navigation;
    private CheckBox trackingLine;
    private EditText distanceSpace;
    private EditText timeSpace;

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setTitle("设置");
        setPageName("设置界面");
        AppSettings settings = AppSettings.getInstance();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        navigation = new CheckBox(this);
        navigation.setText("开启导航");
        navigation.setChecked(settings.getBoolean("ISOPENNAVIGATION", false));
        layout.addView(navigation);
        trackingLine = new CheckBox(this);
        trackingLine.setText("显示GPS轨迹线");
        trackingLine.setChecked(settings.getBoolean("IS_VISIBLE_GPS_TRACKING_LINE", true));
        layout.addView(trackingLine);
        distanceSpace = addNumber(layout, "采集距离间隔（米）", settings.getFloat("distancespace", 3.0F));
        timeSpace = addNumber(layout, "采集时间间隔（秒）", settings.getFloat("timespace", 0.1F));
        setContentView(layout);
    }

    private EditText addNumber(LinearLayout layout, String label, float value) {
        TextView title = new TextView(this);
        title.setText(label);
        layout.addView(title);
        EditText edit = new EditText(this);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edit.setText(String.valueOf(value));
        layout.addView(edit);
        return edit;
    }

    @Override
    protected void onPauseActivity() throws Exception {
        super.onPauseActivity();
        AppSettings settings = AppSettings.getInstance();
        settings.putBoolean("ISOPENNAVIGATION", navigation.isChecked());
        settings.putBoolean("IS_VISIBLE_GPS_TRACKING_LINE", trackingLine.isChecked());
        try {
            settings.putFloat("distancespace", Float.parseFloat(distanceSpace.getText().toString()));
        } catch (NumberFormatException e) {
            // a blank or unreadable number keeps the saved value
        }
        try {
            settings.putFloat("timespace", Float.parseFloat(timeSpace.getText().toString()));
        } catch (NumberFormatException e) {
            // a blank or unreadable number keeps the saved value
        }
    }
}
