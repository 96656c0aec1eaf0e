// Stand-in for the maker's map engine layer collection (map engine library, not rebuilt).
package mz.map.engine.core.api.geo.layer;

import java.util.ArrayList;

public class LayerList extends ArrayList<Layer> {

    /** Adds a layer once. */
    public void addLayer(Layer layer) {
        if (layer != null && !contains(layer)) {
            add(layer);
        }
    }
}
