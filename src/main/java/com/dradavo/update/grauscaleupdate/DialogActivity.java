package com.dradavo.update.grauscaleupdate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.application.MapzoneApplication;

/**
 * 更新提示：显示新版本号与更新说明；强制更新时关闭提示即退出程序
 */
public class DialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean force = getIntent().getBooleanExtra(UpdateConfig.KEY_FORCE_UPDATE_FLAG, false);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setTextSize(18);
        title.setText("发现新版本 " + getIntent().getStringExtra(UpdateConfig.KEY_NEW_VERSION));
        layout.addView(title);

        TextView info = new TextView(this);
        info.setPadding(0, padding / 2, 0, padding / 2);
        info.setText(getIntent().getStringExtra(UpdateConfig.KEY_UPDATE_INFO_EXTRA));
        layout.addView(info);

        Button close = new Button(this);
        close.setText(force ? "退出程序" : "知道了");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                if (force && MapzoneApplication.getInstance() != null) {
                    MapzoneApplication.getInstance().exit();
                }
            }
        });
        layout.addView(close);
        setContentView(layout);
        setFinishOnTouchOutside(!force);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (getIntent().getBooleanExtra(UpdateConfig.KEY_FORCE_UPDATE_FLAG, false)
                && MapzoneApplication.getInstance() != null) {
            MapzoneApplication.getInstance().exit();
        }
    }
}
