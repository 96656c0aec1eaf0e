/*
 * Exposes keyCodeback to a WebView's JavaScript, and calling it finishes the activity passed at
 * construction.
 */
package com.zallabex.zmnmodule.utils;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class RegisterInJs {


    private Activity activity;

    public RegisterInJs(Activity webViewActivity) {
        activity = webViewActivity;
    }

    @JavascriptInterface
    public void keyCodeback() {
        activity.finish();
    }
}
