// Stand-in for the maker's map engine touch hook (map engine library, not rebuilt): a layer or tool that
// receives the map's touch events in map coordinates.
package mz.map.engine.core.api.control.touch;

import android.view.MotionEvent;

public interface MapTouchListener {

    /** x/y are the touch position in map coordinates; true consumes the event. */
    boolean onMapTouch(MotionEvent event, double x, double y);
}
