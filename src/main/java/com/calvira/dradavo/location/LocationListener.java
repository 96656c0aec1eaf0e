package com.calvira.dradavo.location;

import android.location.Location;
import android.os.Bundle;

/** Receives what a GpsLocator reports: fixes, provider changes, satellite counts and the first fix. */
public interface LocationListener {

    void onLocationChanged(Location location);

    void onStatusChanged(String provider, int status, Bundle extras);

    void onProviderEnabled(String provider);

    void onProviderDisabled(String provider);

    void onSatelliteStatus(int numSatellites, int numSvsUsedInFix);

    void onFirstFix(long timeToFirstFix, String model);
}
