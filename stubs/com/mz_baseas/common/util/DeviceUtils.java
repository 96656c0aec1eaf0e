// Stand-in for the maker's data library device helpers (com.mz_baseas utilities, not rebuilt).
package com.mz_baseas.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.location.LocationManager;

public class DeviceUtils {

    /** Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE of the screen. */
    public static int getScreenOrientation() {
        return Resources.getSystem().getConfiguration().orientation;
    }

    /** True when the GPS location provider is switched on. */
    public static boolean isGnssEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
