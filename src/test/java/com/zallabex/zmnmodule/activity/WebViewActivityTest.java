package com.zallabex.zmnmodule.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zallabex.zmnmodule.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void showsTitleAndLoadsPageAndBackFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("webview_type", "培训知识");
        intent.putExtra("webview_url", "http://127.0.0.1/pxzs_index.do");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("培训知识", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("http://127.0.0.1/pxzs_index.do", shadowOf(webView).getLastLoadedUrl());

        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutExtrasShowsNoDataLayout() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_no_data).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webView).getVisibility());
    }
}
