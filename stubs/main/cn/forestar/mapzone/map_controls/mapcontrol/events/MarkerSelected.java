// Stand-in for the maker's map controls marker tap callback (map controls library, not rebuilt).
package main.cn.forestar.mapzone.map_controls.mapcontrol.events;

import java.util.List;

import main.cn.forestar.mapzone.map_controls.gis.layer.overlay.MarkersOverlayLayer;

public interface MarkerSelected {

    /** pos is the index of the tapped marker in markers. */
    void setSeleteMarker(List<MarkersOverlayLayer.Marker> markers, int pos);
}
