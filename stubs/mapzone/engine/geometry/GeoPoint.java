// Stand-in for the maker's map engine point (map engine library, not rebuilt): a position in a spatial
// reference, given latitude first (y, x) as the engine's callers pass it.
package mapzone.engine.geometry;

import mapzone.engine.geometry.reference.SpatialReference;

public class GeoPoint {

    private final SpatialReference reference;
    private final double x;
    private final double y;

    public GeoPoint(SpatialReference reference, double y, double x) {
        this.reference = reference;
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
