// Stand-in for the maker's map engine geometry types (map engine library, not rebuilt).
package mapzone.engine.geometry;

public enum GeometryType {
    GeometryTypePoint,
    GeometryTypePolyline,
    GeometryTypePolygon,
    GeometryTypeMultiPolygon,
    GeometryTypeUnknown
}
