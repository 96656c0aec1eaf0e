// Stand-in for the maker's map controls view transform (map controls library, not rebuilt).
package main.cn.forestar.mapzone.map_controls.mapcontrol.views;

public class MapTransform {

    private final MapControl mapControl;

    MapTransform(MapControl mapControl) {
        this.mapControl = mapControl;
    }

    /** The map scale denominator (1:scale). */
    public double getScale() {
        return mapControl.getMapScale();
    }
}
