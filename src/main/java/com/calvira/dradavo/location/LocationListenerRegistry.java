package com.calvira.dradavo.location;

import android.location.GpsStatus;

/** A source of locations that LocationListeners join and leave. */
public interface LocationListenerRegistry {

    void addListener(LocationListener listener);

    void removeListener(LocationListener listener);

    GpsStatus getGpsStatus();
}
