package cn.dradavo.mapzone.application;

import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * The track line on the map: redrawn from the stored points when a new point is recorded.
 */
public class TrackDisplay {

    private final MapzoneApplication application;

    TrackDisplay(MapzoneApplication application) {
        this.application = application;
    }

    public void refresh() {
        MapControl mapControl = application.getMapControl();
        if (mapControl != null) {
            mapControl.refreshTrackLayer();
        }
    }
}
