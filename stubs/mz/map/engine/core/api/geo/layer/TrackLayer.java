// Stand-in for the maker's map engine track layer (map engine library, not rebuilt): draws the track line
// of the recording track.
package mz.map.engine.core.api.geo.layer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;

import java.util.List;

import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;

public class TrackLayer extends Layer {

    private TrackData trackData = new TrackData();
    private int pointColor = Color.YELLOW;
    private int lineColor = Color.RED;

    public TrackLayer() {
        super("轨迹");
    }

    public void setTrackData(TrackData trackData) {
        this.trackData = trackData == null ? new TrackData() : trackData;
    }

    public TrackData getTrackData() {
        return trackData;
    }

    public void setColors(int pointColor, int lineColor) {
        this.pointColor = pointColor;
        this.lineColor = lineColor;
    }

    /** Adds a position to the line (a fix shown before it is stored). */
    public void addPoint(Location location) {
        trackData.add(location.getLongitude(), location.getLatitude());
    }

    /** Reloads the line from the stored points of the recording track. */
    public void refresh() {
        trackData.reload();
    }

    @Override
    public void draw(Canvas canvas, MapControl mapControl) {
        List<double[]> points = trackData.getPoints();
        if (points.isEmpty()) {
            return;
        }
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(4f);
        line.setColor(lineColor);
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setColor(pointColor);
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            float[] s = mapControl.toScreen(points.get(i)[0], points.get(i)[1]);
            if (i == 0) {
                path.moveTo(s[0], s[1]);
            } else {
                path.lineTo(s[0], s[1]);
            }
            canvas.drawCircle(s[0], s[1], 3f, dot);
        }
        canvas.drawPath(path, line);
    }
}
