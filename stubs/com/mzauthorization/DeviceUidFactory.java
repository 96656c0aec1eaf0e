// Stands in for the maker's authorization library (com.mzauthorization): the device's unique id,
// kept in the "authorization" preferences (key "device_uuid", made once as a random UUID), and the
// Android id of this phone.
package com.mzauthorization;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class DeviceUidFactory {

    private final Context context;
    private String uuid;

    public DeviceUidFactory(Context context) {
        this.context = context;
    }

    public void init() {
        android.content.SharedPreferences prefs = context.getSharedPreferences("authorization", Context.MODE_PRIVATE);
        uuid = prefs.getString("device_uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_uuid", uuid).apply();
        }
    }

    public String getUuid() {
        return uuid;
    }

    public DeviceInfo getThisDiviceInfo() {
        return new DeviceInfo(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static class DeviceInfo {
        private final String androidId;

        DeviceInfo(String androidId) {
            this.androidId = androidId;
        }

        public String getAndroidId() {
            return androidId;
        }
    }
}
