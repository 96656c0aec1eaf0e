// Stand-in for the maker's map engine geometry (map engine library, not rebuilt): a point, line or polygon
// kept as its vertex list in map coordinates (longitude/latitude).
package mz.map.engine.core.api.geo.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Geometry {

    public static final int POINT = 1;
    public static final int POLYLINE = 2;
    public static final int POLYGON = 3;

    protected final int type;
    protected final List<double[]> points = new ArrayList<>();

    public Geometry(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void addPoint(double x, double y) {
        points.add(new double[]{x, y});
    }

    public List<double[]> getPoints() {
        return points;
    }

    public int getPointCount() {
        return points.size();
    }

    /** minX, minY, maxX, maxY; null when empty. */
    public double[] getEnvelope() {
        if (points.isEmpty()) {
            return null;
        }
        double[] e = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (double[] p : points) {
            e[0] = Math.min(e[0], p[0]);
            e[1] = Math.min(e[1], p[1]);
            e[2] = Math.max(e[2], p[0]);
            e[3] = Math.max(e[3], p[1]);
        }
        return e;
    }

    /** True when (x, y) lies inside this polygon (ray casting); false for points and lines. */
    public boolean contains(double x, double y) {
        if (type != POLYGON || points.size() < 3) {
            return false;
        }
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            double[] a = points.get(i);
            double[] b = points.get(j);
            if ((a[1] > y) != (b[1] > y) && x < (b[0] - a[0]) * (y - a[1]) / (b[1] - a[1]) + a[0]) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Well-known text of this geometry. */
    public String toWkt() {
        StringBuilder sb = new StringBuilder();
        for (double[] p : points) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(String.format(Locale.US, "%s %s", p[0], p[1]));
        }
        switch (type) {
            case POINT:
                return "POINT(" + sb + ")";
            case POLYLINE:
                return "LINESTRING(" + sb + ")";
            default:
                return "POLYGON((" + sb + "))";
        }
    }

    /** Reads POINT, LINESTRING, POLYGON and MULTIPOLYGON (first ring of the first part) text; null otherwise. */
    public static Geometry fromWkt(String wkt) {
        if (wkt == null) {
            return null;
        }
        String text = wkt.trim().toUpperCase(Locale.US);
        int type;
        if (text.startsWith("POINT")) {
            type = POINT;
        } else if (text.startsWith("LINESTRING")) {
            type = POLYLINE;
        } else if (text.startsWith("POLYGON") || text.startsWith("MULTIPOLYGON")) {
            type = POLYGON;
        } else {
            return null;
        }
        int start = text.lastIndexOf('(', text.indexOf(')'));
        int end = text.indexOf(')');
        if (start < 0 || end < start) {
            return null;
        }
        Geometry g = type == POINT ? new Geometry(POINT) : new Shape(type);
        for (String pair : text.substring(start + 1, end).split(",")) {
            String[] xy = pair.trim().split("\\s+");
            if (xy.length >= 2) {
                g.addPoint(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
            }
        }
        return g;
    }
}
