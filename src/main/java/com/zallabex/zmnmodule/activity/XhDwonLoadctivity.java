package com.zallabex.zmnmodule.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.dradavo.update.grauscaleupdate.UpdateConfig;
import com.zallabex.zmnmodule.R;

/**
 * 应用下载：本应用的名称、版本与下载地址
 */
public class XhDwonLoadctivity extends MzTitleBarActivity {

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setTitle("应用下载");
        setPageName("应用下载界面");
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setTextSize(16);
        text.setText(getString(R.string.app_name) + " " + getString(R.string.app_version)
                + "\n下载地址：" + UpdateConfig.SERVER_URL);
        setContentView(text);
    }
}
