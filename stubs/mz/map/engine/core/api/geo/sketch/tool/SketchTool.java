// Stand-in for the maker's map engine sketch tool (map engine library, not rebuilt): collects the points of
// a point, line or polygon sketch (map taps, the map centre, or GNSS fixes) and finishes it as a geometry.
package mz.map.engine.core.api.geo.sketch.tool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;
import mz.map.engine.core.api.geo.geometry.Geometry;
import mz.map.engine.core.api.geo.geometry.Shape;
import mz.map.engine.core.api.geo.sketch.action.MapTool;

public class SketchTool implements MapTool {

    public static final String COMMAND_CLEAR_POINTS = "CommandClearPoints";
    public static final String COMMAND_FREEHAND_POINT = "CommandFreehandPoint";
    public static final String COMMAND_CENTER_POINT = "CommandCenterPoint";
    public static final String COMMAND_UNDO = "CommandUndo";
    public static final String COMMAND_FINISH = "CommandFinish";

    /** Told when a sketch is finished; true keeps the sketch's points. */
    public interface OnGeometryListener {
        boolean onGeometryAdded(Geometry geo);
    }

    /** Decides what the sketch makes and hears of its changes. */
    public interface SketchListener {
        SketchType getSketchType();

        default void onSketchChanged(SketchTool tool) {
        }
    }

    private final String name;
    private final String description;
    private final List<double[]> points = new ArrayList<>();
    private OnGeometryListener geometryListener;
    private SketchListener sketchListener;
    private MapControl mapControl;
    private boolean freehand;
    private float distanceSpace;
    private float timeSpace;
    private Location lastStreamed;

    public SketchTool(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setOnGeometryListener(OnGeometryListener listener) {
        this.geometryListener = listener;
    }

    public void setSketchListener(SketchListener listener) {
        this.sketchListener = listener;
    }

    /** Least distance (metres) between two streamed GNSS points. */
    public void setDistanceSpace(float distanceSpace) {
        this.distanceSpace = distanceSpace;
    }

    /** Least time (seconds) between two streamed GNSS points. */
    public void setTimeSpace(float timeSpace) {
        this.timeSpace = timeSpace;
    }

    public SketchType getSketchType() {
        return sketchListener == null ? SketchType.SketchSimplePoint : sketchListener.getSketchType();
    }

    public List<double[]> getPoints() {
        return new ArrayList<>(points);
    }

    public void executeCommand(String command) {
        if (COMMAND_CLEAR_POINTS.equals(command)) {
            points.clear();
            lastStreamed = null;
            changed();
        } else if (COMMAND_FREEHAND_POINT.equals(command)) {
            freehand = true;
        } else if (COMMAND_CENTER_POINT.equals(command) && mapControl != null) {
            addPoint(mapControl.getCenterX(), mapControl.getCenterY());
        } else if (COMMAND_UNDO.equals(command) && !points.isEmpty()) {
            points.remove(points.size() - 1);
            changed();
        } else if (COMMAND_FINISH.equals(command)) {
            finish();
        }
    }

    /** Adds a GNSS fix, kept only when far and late enough after the last one. */
    public void addLocation(Location location) {
        if (lastStreamed != null && (location.distanceTo(lastStreamed) < distanceSpace
                || (location.getTime() - lastStreamed.getTime()) / 1000f < timeSpace)) {
            return;
        }
        lastStreamed = location;
        addPoint(location.getLongitude(), location.getLatitude());
    }

    public void addPoint(double x, double y) {
        points.add(new double[]{x, y});
        changed();
        if (getSketchType() == SketchType.SketchSimplePoint) {
            finish();
        }
    }

    /** Makes the geometry of the sketch; null when it has too few points. */
    public Geometry getGeometry() {
        SketchType type = getSketchType();
        int needed = type == SketchType.SketchSimplePoint ? 1 : type == SketchType.SketchSimplePolyline ? 2 : 3;
        if (points.size() < needed) {
            return null;
        }
        Geometry g = type == SketchType.SketchSimplePoint ? new Geometry(Geometry.POINT)
                : new Shape(type == SketchType.SketchSimplePolyline ? Geometry.POLYLINE : Geometry.POLYGON);
        if (type == SketchType.SketchSimplePoint) {
            double[] p = points.get(points.size() - 1);
            g.addPoint(p[0], p[1]);
        } else {
            for (double[] p : points) {
                g.addPoint(p[0], p[1]);
            }
        }
        return g;
    }

    private void finish() {
        Geometry g = getGeometry();
        if (g == null) {
            return;
        }
        boolean keep = geometryListener != null && geometryListener.onGeometryAdded(g);
        if (!keep) {
            points.clear();
            changed();
        }
    }

    private void changed() {
        if (sketchListener != null) {
            sketchListener.onSketchChanged(this);
        }
        if (mapControl != null) {
            mapControl.refresh();
        }
    }

    @Override
    public void onAttach(MapControl mapControl) {
        this.mapControl = mapControl;
    }

    @Override
    public boolean onMapTouch(MotionEvent event, double x, double y) {
        if (!freehand || event.getActionMasked() != MotionEvent.ACTION_UP) {
            return false;
        }
        addPoint(x, y);
        return true;
    }

    @Override
    public void draw(Canvas canvas, MapControl mapControl) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.MAGENTA);
        paint.setStrokeWidth(3f);
        float[] last = null;
        for (double[] p : points) {
            float[] s = mapControl.toScreen(p[0], p[1]);
            canvas.drawCircle(s[0], s[1], 6f, paint);
            if (last != null) {
                canvas.drawLine(last[0], last[1], s[0], s[1], paint);
            }
            last = s;
        }
    }
}
