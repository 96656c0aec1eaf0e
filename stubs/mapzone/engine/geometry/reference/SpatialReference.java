// Stand-in for the maker's map engine spatial reference (map engine library, not rebuilt): the map's
// coordinate system; the default is WGS84 longitude/latitude.
package mapzone.engine.geometry.reference;

public class SpatialReference {

    private static final SpatialReference DEFAULT = new SpatialReference("WGS84");

    private final String name;

    public SpatialReference(String name) {
        this.name = name;
    }

    public static SpatialReference getDefault() {
        return DEFAULT;
    }

    public String getName() {
        return name;
    }
}
