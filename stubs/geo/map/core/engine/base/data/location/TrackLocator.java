// Stand-in for the maker's map engine GPS locator (location part of the map engine library, not rebuilt):
// listens to the platform LocationManager (GPS, and the network provider when "startlocationbynetwork"
// is on) and forwards fixes, provider changes and satellite counts to its registered listeners.
package geo.map.core.engine.base.data.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.calvira.dradavo.location.GpsLocator;
import com.calvira.dradavo.location.LocationListener;
import com.calvira.dradavo.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class TrackLocator implements GpsLocator {

    private static TrackLocator instance;

    private final Context context;
    private final LocationManager locationManager;
    private final List<LocationListener> listeners = new ArrayList<>();
    private boolean running;
    private Location lastLocation;

    private final android.location.LocationListener platformListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
            for (LocationListener l : snapshot()) {
                l.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            for (LocationListener l : snapshot()) {
                l.onStatusChanged(provider, status, extras);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            for (LocationListener l : snapshot()) {
                l.onProviderEnabled(provider);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            for (LocationListener l : snapshot()) {
                l.onProviderDisabled(provider);
            }
        }
    };

    private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            int used = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i)) {
                    used++;
                }
            }
            for (LocationListener l : snapshot()) {
                l.onSatelliteStatus(status.getSatelliteCount(), used);
            }
        }

        @Override
        public void onFirstFix(int ttffMillis) {
            for (LocationListener l : snapshot()) {
                l.onFirstFix(ttffMillis, Build.MODEL);
            }
        }
    };

    private TrackLocator(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized TrackLocator getInstance(Context context) {
        if (instance == null) {
            instance = new TrackLocator(context);
        }
        return instance;
    }

    private synchronized List<LocationListener> snapshot() {
        return new ArrayList<>(listeners);
    }

    @SuppressLint("MissingPermission")
    @Override
    public synchronized void start() {
        if (running || locationManager == null) {
            return;
        }
        try {
            Looper looper = Looper.getMainLooper();
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, platformListener, looper);
            if (AppSettings.getInstance().isEnabled("startlocationbynetwork")
                    && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0f, platformListener, looper);
            }
            locationManager.registerGnssStatusCallback(gnssCallback, new Handler(looper));
            running = true;
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void stop() {
        if (!running) {
            return;
        }
        locationManager.removeUpdates(platformListener);
        locationManager.unregisterGnssStatusCallback(gnssCallback);
        running = false;
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized void register(LocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public synchronized void unregister(LocationListener listener) {
        listeners.remove(listener);
    }

    /** The platform no longer reports GpsStatus; satellite counts go to onSatelliteStatus. */
    @Override
    public GpsStatus getStatus() {
        return null;
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
