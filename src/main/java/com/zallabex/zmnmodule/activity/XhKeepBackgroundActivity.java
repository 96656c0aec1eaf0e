/*
 * Shows a remote help page in a WebView, with a menu bar that closes the screen when tapped.
 * onCreate_try configures the WebView and installs a client that swaps in an error layout when the
 * main page fails to load. The client also keeps http and https navigation inside the view. It
 * then loads a URL whose query carries the device model, brand, OS version and platform details.
 * onDestroy_try detaches and destroys the WebView so it is released together with the activity.
 */
package com.zallabex.zmnmodule.activity;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.calvira.dradavo.util.Logger;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.log.DeviceInfo;

public class XhKeepBackgroundActivity extends BaseZHActivity {


    WebView webView;
    LinearLayout menuBar;


    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.keep_background);
        setTitleBarVisible(false);

        menuBar = (LinearLayout)findViewById(R.id.menu_bar);
        // Any tap on the menu bar closes the screen.
        menuBar.setOnClickListener(view -> {
            finish();
        });

        webView =  (WebView) findViewById(R.id.xh_about_version_describe);
        View errorLayout = findViewById(R.id.error_layout);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        webSettings.setSupportZoom(true);
        // LOAD_NO_CACHE makes every load go to the network, so the page always reflects the
        // server's current content.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // 解决混合内容错误，兼容模式：允许https加载http图片等被动资源，阻止http脚本和框架
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // Runs only above API 21 because the check is a strict greater-than, so API 21 devices
            // keep the WebView's default mixed content mode.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failure of the page currently loaded in the WebView switches to the error
                // layout. Failed sub-resources such as images or scripts leave the page visible.
                if(request.getUrl().toString().equals(webView.getUrl())){
                    errorLayout.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns true for every URL, so no link is handed to another app. http and https
                // links are loaded in this same WebView, and links with any other scheme are
                // dropped.
                if (isWebUrl(url)) {
                    view.loadUrl(url);
                }
                return true;
            }
        });

        webSettings.setBlockNetworkImage(false);

        Logger.log("SystemUtil.getDeviceBrand():" + DeviceInfo.getBrand());
        Logger.log("SystemUtil.getSystemVersion():" + DeviceInfo.getOsVersion());
        // Parameters are appended in a fixed order, and the boolean platform flag is sent as "1"
        // or "0".
        String url = "https://help.example/patrol/help/help.htm" + "?model=" + DeviceInfo.getModel() +
                "&brand=" + DeviceInfo.getBrand() +
                "&version=" + DeviceInfo.getOsVersion() + "&is_harmonyos=" + (DeviceInfo.isHarmonyOs() ? "1" : "0") + "&harmony_version=" + DeviceInfo.getPlatformVersion();
        Logger.log("XhKeepBackgroundActivity: url->"+url);

        webView.loadUrl(url);
    }

    /**
     * True only for an http or https scheme, compared case-insensitively. A null URL, or one
     * without a scheme (getScheme returns null), gives false.
     */
    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }

    @Override
    protected void onDestroy_try() throws Exception {
        super.onDestroy_try();
        if (webView != null) {
            // The WebView is removed from its parent before destroy(). The field is nulled
            // afterwards, so a repeated call skips the whole block.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

    }
}
