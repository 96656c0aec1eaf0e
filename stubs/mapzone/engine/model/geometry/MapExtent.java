// Stand-in for the maker's map engine extent (map engine library, not rebuilt): the map area in view.
package mapzone.engine.model.geometry;

public class MapExtent {

    private final double minX;
    private final double minY;
    private final double maxX;
    private final double maxY;

    public MapExtent(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public double getCenterX() {
        return (minX + maxX) / 2;
    }

    public double getCenterY() {
        return (minY + maxY) / 2;
    }
}
