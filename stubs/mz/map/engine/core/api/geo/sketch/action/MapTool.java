// Stand-in for the maker's map engine map tool (map engine library, not rebuilt): the tool that takes the
// map's touches while it is current, and may draw on the map.
package mz.map.engine.core.api.geo.sketch.action;

import android.graphics.Canvas;

import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;
import mz.map.engine.core.api.control.touch.MapTouchListener;

public interface MapTool extends MapTouchListener {

    /** Called when the tool becomes the map's current tool. */
    default void onAttach(MapControl mapControl) {
    }

    default void draw(Canvas canvas, MapControl mapControl) {
    }
}
