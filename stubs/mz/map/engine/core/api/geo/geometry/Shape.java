// Stand-in for the maker's map engine shape (map engine library, not rebuilt): a line or polygon geometry
// of a feature, the kind the map zooms to and highlights.
package mz.map.engine.core.api.geo.geometry;

public class Shape extends Geometry {

    public Shape(int type) {
        super(type);
    }
}
