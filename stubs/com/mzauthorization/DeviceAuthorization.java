// Stands in for the maker's authorization library (com.mzauthorization): the device information of
// this phone, and the information saved with the licence (the "authorization" preferences,
// key "device_info", a JSON object; empty when the device was never activated).
package com.mzauthorization;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.mzauthorization.bean.DeviceInfoBean;

import org.json.JSONObject;

import java.util.Iterator;

public class DeviceAuthorization {

    private final Context context;

    public DeviceAuthorization(Context context) {
        this.context = context;
    }

    public DeviceInfoBean getLocalInfo() {
        DeviceInfoBean bean = new DeviceInfoBean();
        bean.put("androidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        bean.put("model", Build.MODEL);
        bean.put("brand", Build.BRAND);
        bean.put("android", Build.VERSION.RELEASE);
        return bean;
    }

    public DeviceInfoBean getSavedInfo() {
        DeviceInfoBean bean = new DeviceInfoBean();
        String saved = context.getSharedPreferences("authorization", Context.MODE_PRIVATE).getString("device_info", null);
        if (saved != null) {
            try {
                JSONObject json = new JSONObject(saved);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    bean.put(key, json.optString(key));
                }
            } catch (Exception ignored) {
                // an unreadable record counts as none
            }
        }
        return bean;
    }
}
