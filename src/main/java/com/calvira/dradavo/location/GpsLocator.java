package com.calvira.dradavo.location;

import android.location.GpsStatus;

/** A GPS location source: started and stopped, reporting to its registered LocationListeners. */
public interface GpsLocator {

    void start();

    void stop();

    boolean isRunning();

    void register(LocationListener listener);

    void unregister(LocationListener listener);

    GpsStatus getStatus();
}
