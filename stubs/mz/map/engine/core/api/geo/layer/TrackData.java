// Stand-in for the maker's map engine track line data (map engine library, not rebuilt): the positions
// (longitude, latitude) of the track being drawn.
package mz.map.engine.core.api.geo.layer;

import java.util.ArrayList;
import java.util.List;

import gis.app.base.core.common.data.track.TrackPoint;
import gis.app.base.core.common.data.track.TrackRecorder;

public class TrackData {

    private final List<double[]> points = new ArrayList<>();

    public synchronized List<double[]> getPoints() {
        return new ArrayList<>(points);
    }

    public synchronized void add(double x, double y) {
        points.add(new double[]{x, y});
    }

    /** Reloads the stored points of the recorder's track. */
    public synchronized void reload() {
        points.clear();
        TrackRecorder recorder = TrackRecorder.getInstance();
        String createTime = recorder.getCreateTime();
        if (createTime.isEmpty()) {
            return;
        }
        for (TrackPoint p : recorder.trackStore.getPoints(createTime)) {
            points.add(new double[]{p.getLongitude(), p.getLatitude()});
        }
    }
}
