/*
 * Shows one web page whose address comes in with the launching intent, or a no-data layout when no
 * address was given. onCreate_try sets the layout, then initView configures the WebView and finds
 * the views, then loadIntentExtras reads the address and the title text into fields.
 * onStartActivity uses those fields to pick which of the two views is visible and starts the load.
 * The pause, resume and destroy hooks pass the activity lifecycle on to the WebView.
 */
package com.zallabex.zmnmodule.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.zallabex.zmnmodule.R;

public class WebViewActivity extends MzTitleBarActivity {


    private WebView webView;
    private FrameLayout noDataLayout;
    private String url;
    private ImageView backButton;
    private String type;


    private void initView() {
        webView = findViewById(R.id.webView);
        WebSettings webSetting = webView.getSettings();
        webSetting.setDefaultTextEncodingName("utf-8");
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setSupportZoom(true);
        webSetting.setUseWideViewPort(true);//关键点;
        webSetting.setLoadWithOverviewMode(true);
        // Pages are fetched without using the cache on each load, so a reopened page always
        // reflects the current server content.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setJavaScriptEnabled(true);//启用js
        webSetting.setDomStorageEnabled(true);
        // Local file access stays on, but the two false settings below stop pages loaded from file
        // URLs from reading other files or other origins.
        webSetting.setAllowFileAccess(true);
        webSetting.setAllowFileAccessFromFileURLs(false);
        webSetting.setLoadsImagesAutomatically(true);   //支持自动加载图片
        webSetting.setAllowUniversalAccessFromFileURLs(false);
        webSetting.setGeolocationEnabled(true);
        webSetting.setMediaPlaybackRequiresUserGesture(false);
        webSetting.setPluginState(WebSettings.PluginState.ON);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView mTitleView = (TextView) findViewById(R.id.tv_title);
        noDataLayout = findViewById(R.id.fl_no_data);
    }

    private void loadIntentExtras() {
        if (getIntent() != null) {
            url = getIntent().getStringExtra("webview_url");
            type = getIntent().getStringExtra("webview_type");
            // The "webview_type" extra becomes the screen title; it is null when the extra is
            // absent.
            setTitle(type);
        }
    }

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.webview_layout);
        initView();
        loadIntentExtras();

    }

    @Override
    protected void onDestroy_try() throws Exception {
        super.onDestroy_try();
        // Releases the WebView's native resources after the base class has run its own destroy
        // steps.
        webView.destroy();
    }

    @Override
    protected void onPauseActivity() throws Exception {
        super.onPauseActivity();
        webView.onPause();
    }

    @Override
    protected void onResume_try() throws Exception {
        super.onResume_try();
        webView.onResume();

    }

    @Override
    protected void onStartActivity() throws Exception {
        super.onStartActivity();
        // An empty or null address shows the no-data layout instead of loading. This step
        // dereferences fields set in initView, so it assumes onCreate_try has already run.
        if (TextUtils.isEmpty(url)) {
            noDataLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        } else {
            noDataLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        }

    }
}
