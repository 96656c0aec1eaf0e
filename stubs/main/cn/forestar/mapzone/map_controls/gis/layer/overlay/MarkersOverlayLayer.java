// Stand-in for the maker's map controls markers overlay (map controls library, not rebuilt): named markers
// (e.g. teammates) drawn on the map; a tap on one is reported to the MarkerSelected callback.
package main.cn.forestar.mapzone.map_controls.gis.layer.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import main.cn.forestar.mapzone.map_controls.mapcontrol.events.MarkerSelected;
import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;

public class MarkersOverlayLayer extends Overlay {

    private static final float HIT_RADIUS = 30f;

    public static class Marker {
        public double x;
        public double y;
        public String id;
        public String name;

        public Marker(double x, double y, String id, String name) {
            this.x = x;
            this.y = y;
            this.id = id;
            this.name = name;
        }
    }

    public List<Marker> mMarkers = new ArrayList<>();
    private MarkerSelected markerSelected;

    public void addMarker(Marker marker) {
        mMarkers.add(marker);
    }

    public void setMarkerSelected(MarkerSelected markerSelected) {
        this.markerSelected = markerSelected;
    }

    @Override
    public void draw(Canvas canvas, MapControl mapControl) {
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setColor(Color.BLUE);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.BLACK);
        text.setTextSize(24f);
        for (Marker m : mMarkers) {
            float[] s = mapControl.toScreen(m.x, m.y);
            canvas.drawCircle(s[0], s[1], 10f, dot);
            if (m.name != null) {
                canvas.drawText(m.name, s[0] + 12f, s[1], text);
            }
        }
    }

    @Override
    public boolean onTap(float px, float py, MapControl mapControl) {
        for (int i = 0; i < mMarkers.size(); i++) {
            float[] s = mapControl.toScreen(mMarkers.get(i).x, mMarkers.get(i).y);
            if (Math.hypot(s[0] - px, s[1] - py) <= HIT_RADIUS) {
                if (markerSelected != null) {
                    markerSelected.setSeleteMarker(mMarkers, i);
                }
                return true;
            }
        }
        return false;
    }
}
