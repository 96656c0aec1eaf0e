package cn.dradavo.mapzone.listener;

import android.location.Location;

import gis.app.base.core.common.data.track.TrackPoint;

/**
 * Told of every fix the track service records, with the track point made of it.
 */
public interface TrackPointListener {
    void onTrackPoint(Location location, TrackPoint trackPoint);
}
