package com.zallabex.zmnmodule.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.zallabex.zmnmodule.R;

/**
 * 关于：应用名称与版本
 */
public class XhAboutActivity extends MzTitleBarActivity {

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setTitle("关于");
        setPageName("关于界面");
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setTextSize(16);
        text.setText(getString(R.string.app_name) + "\n版本：" + getString(R.string.app_version));
        setContentView(text);
    }
}
