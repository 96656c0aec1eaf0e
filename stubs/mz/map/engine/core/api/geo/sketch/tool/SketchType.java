// Stand-in for the maker's map engine sketch kinds (map engine library, not rebuilt).
package mz.map.engine.core.api.geo.sketch.tool;

public enum SketchType {
    SketchSimplePoint,
    SketchSimplePolyline,
    SketchSimplePolygon
}
