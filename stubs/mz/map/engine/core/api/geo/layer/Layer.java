// Stand-in for the maker's map engine layer (map engine library, not rebuilt): something the map draws,
// by name, in layer order.
package mz.map.engine.core.api.geo.layer;

import android.graphics.Canvas;

import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;

public abstract class Layer {

    protected String name;
    protected boolean visible = true;

    protected Layer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Draws the layer onto the map's canvas. */
    public abstract void draw(Canvas canvas, MapControl mapControl);
}
