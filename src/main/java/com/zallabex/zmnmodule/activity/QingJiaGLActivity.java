package com.zallabex.zmnmodule.activity;

import android.os.Bundle;

import com.zallabex.zmnmodule.utils.net.HttpConstatnt;

/**
 * 请假管理：打开服务器的请假管理页面（与培训助手同在 sthlyxxgl 下：PXZS_ROOT_IP_PORT + QJGL_SERVICE）
 */
public class QingJiaGLActivity extends WebViewActivity {
    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        getIntent().putExtra("webview_url", HttpConstatnt.PXZS_ROOT_IP_PORT + HttpConstatnt.QJGL_SERVICE);
        getIntent().putExtra("webview_type", "请假管理");
        super.onCreate_try(savedInstanceState);
    }
}
