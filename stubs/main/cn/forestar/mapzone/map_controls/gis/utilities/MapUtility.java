// Stand-in for the maker's map controls geometry utilities (map controls library, not rebuilt).
package main.cn.forestar.mapzone.map_controls.gis.utilities;

import android.location.Location;

import main.cn.forestar.mapzone.map_controls.gis.geometry.GeoPoint;

public class MapUtility {

    /** Distance in metres: on the ellipsoid for WGS84 points, planar for projected ones. */
    public static double geoPointDistance(GeoPoint a, GeoPoint b) {
        if (a.getCoordinateSystem() != null && a.getCoordinateSystem().isGeographic()) {
            float[] result = new float[1];
            Location.distanceBetween(a.getY(), a.getX(), b.getY(), b.getX(), result);
            return result[0];
        }
        return Math.hypot(b.getX() - a.getX(), b.getY() - a.getY());
    }
}
