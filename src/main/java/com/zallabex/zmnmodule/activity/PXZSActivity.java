package com.zallabex.zmnmodule.activity;

import android.os.Bundle;

import com.zallabex.zmnmodule.utils.net.HttpConstatnt;

/**
 * 培训知识：打开服务器的培训助手页面（PXZS_ROOT_IP_PORT + PXZS_SERVICE）
 */
public class PXZSActivity extends WebViewActivity {
    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        getIntent().putExtra("webview_url", HttpConstatnt.PXZS_ROOT_IP_PORT + HttpConstatnt.PXZS_SERVICE);
        getIntent().putExtra("webview_type", "培训知识");
        super.onCreate_try(savedInstanceState);
    }
}
