// Stand-in for the maker's map controls overlay (map controls library, not rebuilt): something drawn above
// the map's layers that may take taps.
package main.cn.forestar.mapzone.map_controls.gis.layer.overlay;

import android.graphics.Canvas;

import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;

public abstract class Overlay {

    public abstract void draw(Canvas canvas, MapControl mapControl);

    /** A tap at screen (px, py); true when the overlay used it. */
    public boolean onTap(float px, float py, MapControl mapControl) {
        return false;
    }
}
