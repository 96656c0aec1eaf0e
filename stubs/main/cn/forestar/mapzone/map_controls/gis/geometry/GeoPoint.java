// Stand-in for the maker's map controls point (map controls library, not rebuilt): x/y in a coordinate system.
package main.cn.forestar.mapzone.map_controls.gis.geometry;

import main.cn.forestar.mapzone.map_controls.gis.geometry.coordinatesystem.CoordinateSystem;

public class GeoPoint {

    private final CoordinateSystem coordinateSystem;
    private final double x;
    private final double y;

    public GeoPoint(CoordinateSystem coordinateSystem, double x, double y) {
        this.coordinateSystem = coordinateSystem;
        this.x = x;
        this.y = y;
    }

    public CoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
