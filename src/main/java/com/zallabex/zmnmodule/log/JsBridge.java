/*
 * Gives a WebView's JavaScript one callable method, and that method finishes the hosting activity.
 */
package com.zallabex.zmnmodule.log;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class JsBridge {
    private Activity activity;

    public JsBridge(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only methods with this annotation are visible to page script.
     */
    @JavascriptInterface
    public void keyCodeback() {
        activity.finish();
    }
}
