// Stands in for the maker's authorization library (com.mzauthorization): the device licence holder.
// The start code is the licence activation code kept in the app's "authorization" preferences
// (null when the device was never activated); the device id is the Android id.
package com.mzauthorization;

import android.content.Context;
import android.provider.Settings;

public class Authorization {

    private final Context context;
    private String startCode;
    private DeviceInfo deviceInfo;

    public Authorization(Context context) {
        this.context = context;
    }

    public void init() {
        startCode = context.getSharedPreferences("authorization", Context.MODE_PRIVATE).getString("start_code", null);
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceInfo = new DeviceInfo(id == null ? "" : id);
    }

    public String getStartCode() {
        return startCode;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public static class DeviceInfo {
        private final String deviceId;

        DeviceInfo(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getDeviceId() {
            return deviceId;
        }
    }
}
