package cn.dradavo.mapzone.application;

import android.content.Context;
import android.content.Intent;

import gis.app.base.core.common.data.track.TrackRecorder;

/**
 * Ends phone track recording: the track service stops and the engine recorder closes its track.
 */
public class TrackController {

    private static final String TRACK_SERVICE = "cn.dradavo.mapzone.service.TrackService";

    private final Context context;

    TrackController(Context context) {
        this.context = context;
    }

    public void stopTracking() {
        TrackRecorder.getInstance().stop();
        context.stopService(new Intent().setClassName(context, TRACK_SERVICE));
    }

    /** Finishes the current recording, as stopTracking. */
    public void complete() {
        stopTracking();
    }
}
