// Stand-in for the maker's map engine online tile layers (map engine library, not rebuilt): which base
// map layers (e.g. the TianDiTu ones) are switched on. No tiles are fetched.
package mz.map.engine.core.api.geo.layer;

import java.util.LinkedHashMap;
import java.util.Map;

public class TileLayerManager {

    private final Map<String, Boolean> visible = new LinkedHashMap<>();

    public void setLayerVisible(String name, boolean isVisible) {
        visible.put(name, isVisible);
    }

    public boolean isLayerVisible(String name) {
        Boolean v = visible.get(name);
        return v != null && v;
    }
}
