// Stand-in for the maker's map engine label renderer settings (map engine library, not rebuilt):
// label text size factors for point and line features.
package mz.map.engine.core.api.geo.layer.render;

public class LabelRenderer {

    public static float pointRatio = 1.0F;
    public static float lineRatio = 1.0F;
}
