// Stand-in for the maker's map controls coordinate systems (map controls library, not rebuilt):
// WGS84 geographic (degrees) or Web Mercator (metres).
package main.cn.forestar.mapzone.map_controls.gis.geometry.coordinatesystem;

public class CoordinateSystem {

    private final boolean geographic;

    private CoordinateSystem(boolean geographic) {
        this.geographic = geographic;
    }

    public static CoordinateSystem createWGS84() {
        return new CoordinateSystem(true);
    }

    public static CoordinateSystem createMercator() {
        return new CoordinateSystem(false);
    }

    /** True for degrees (WGS84), false for projected metres. */
    public boolean isGeographic() {
        return geographic;
    }
}
