package com.zallabex.zmnmodule.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;

import com.zallabex.zmnmodule.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XhKeepBackgroundActivityTest {

    @Test
    public void loadsHelpPageWithDeviceParametersAndMenuBarFinishes() {
        XhKeepBackgroundActivity activity = Robolectric.buildActivity(XhKeepBackgroundActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        String url = shadowOf((WebView) activity.findViewById(R.id.xh_about_version_describe)).getLastLoadedUrl();
        assertTrue(url, url.contains("help.htm?model=" + Build.MODEL));
        assertTrue(url, url.contains("&brand=" + Build.BRAND));
        assertTrue(url, url.contains("&version=" + Build.VERSION.RELEASE));
        assertTrue(url, url.contains("&is_harmonyos=0"));

        activity.findViewById(R.id.menu_bar).performClick();
        assertTrue(activity.isFinishing());
    }
}
