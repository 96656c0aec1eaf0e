// Stand-in for the map engine's TianDiTu online tile layer settings (the maker's map engine library, not rebuilt):
// holds the TianDiTu access token that the tile layers append to their tile URLs.
package geo.engine.core.map.layer.tile.online;

public class TianDiTuConfig {

    /** The TianDiTu access token ("tk") the online tile layers use. */
    public static String token = "";
}
