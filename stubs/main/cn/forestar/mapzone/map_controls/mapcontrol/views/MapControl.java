// Stand-in for the maker's map control view (map controls library, not rebuilt; a renderer host): an
// android View that keeps the map's layers, overlays, tools, centre and scale and draws them plainly
// (no base map tiles); zoom in/out halves/doubles the scale.
package main.cn.forestar.mapzone.map_controls.mapcontrol.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mz_baseas.base.data.table.DataRow;

import java.util.ArrayList;
import java.util.List;

import main.cn.forestar.mapzone.map_controls.gis.layer.overlay.MarkersOverlayLayer;
import main.cn.forestar.mapzone.map_controls.gis.layer.overlay.Overlay;
import mapzone.engine.layer.FeatureLayer;
import mapzone.engine.model.map.GeoMap;
import mz.map.engine.core.api.control.touch.MapTouchListener;
import mz.map.engine.core.api.geo.geometry.Geometry;
import mz.map.engine.core.api.geo.layer.Layer;
import mz.map.engine.core.api.geo.layer.TileLayerManager;
import mz.map.engine.core.api.geo.sketch.action.MapTool;

public class MapControl extends View {

    public static final double METRES_PER_DEGREE = 111320d;
    public static final double MIN_SCALE = 500d;
    public static final double MAX_SCALE = 50000000d;

    private double centerX = 116.391;
    private double centerY = 39.907;
    private double scale = 50000d;
    private boolean trackStatus;
    private boolean inEditing;
    private MapTool currentTool;
    private final GeoMap geoMap = new GeoMap(this);
    private final MapTransform mapTransform = new MapTransform(this);
    private final TileLayerManager tileLayerManager = new TileLayerManager();
    private final List<Overlay> overlays = new ArrayList<>();
    private final List<MapTouchListener> touchListeners = new ArrayList<>();
    private final List<OnMapRefreshListener> refreshListeners = new ArrayList<>();
    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private boolean refreshPosted;

    /** Told on the main thread after the map was asked to redraw (scale, centre or content changed). */
    public interface OnMapRefreshListener {
        void onMapRefreshed(MapControl mapControl);
    }

    public MapControl(Context context) {
        super(context);
    }

    public MapControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static double metresPerDegreeX(double latitude) {
        return METRES_PER_DEGREE * Math.max(0.01, Math.cos(Math.toRadians(latitude)));
    }

    private double dpi() {
        int dpi = getResources().getDisplayMetrics().densityDpi;
        return dpi > 0 ? dpi : 160;
    }

    /** Ground metres one screen pixel shows at the current scale. */
    public double getMetresPerPixel() {
        return scale * 0.0254 / dpi();
    }

    public double scaleForMetresPerPixel(double metresPerPixel) {
        return metresPerPixel * dpi() / 0.0254;
    }

    public float[] toScreen(double x, double y) {
        double mpp = getMetresPerPixel();
        float px = (float) (getWidth() / 2d + (x - centerX) * metresPerDegreeX(centerY) / mpp);
        float py = (float) (getHeight() / 2d - (y - centerY) * METRES_PER_DEGREE / mpp);
        return new float[]{px, py};
    }

    public double[] toMap(float px, float py) {
        double mpp = getMetresPerPixel();
        double x = centerX + (px - getWidth() / 2d) * mpp / metresPerDegreeX(centerY);
        double y = centerY - (py - getHeight() / 2d) * mpp / METRES_PER_DEGREE;
        return new double[]{x, y};
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterY() {
        return centerY;
    }

    public void centerAt(double x, double y) {
        centerX = x;
        centerY = y;
        refresh();
    }

    public double getMapScale() {
        return scale;
    }

    public void setMapScale(double mapScale) {
        if (mapScale > 0) {
            scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mapScale));
        }
        refresh();
    }

    public void zoomIn() {
        setMapScale(scale / 2);
    }

    public void zoomOut() {
        setMapScale(scale * 2);
    }

    public GeoMap getGeoMap() {
        return geoMap;
    }

    public MapTransform getMapTransform() {
        return mapTransform;
    }

    public TileLayerManager getTileLayerManager() {
        return tileLayerManager;
    }

    /** Shows or hides the track line. */
    public void setTrackStatus(boolean trackStatus) {
        this.trackStatus = trackStatus;
        refresh();
    }

    public boolean getTrackStatus() {
        return trackStatus;
    }

    public void refreshTrackLayer() {
        geoMap.getTrackLayer().refresh();
        refresh();
    }

    public void setInEditing(boolean inEditing) {
        this.inEditing = inEditing;
    }

    public void setCurrentTool(MapTool tool) {
        currentTool = tool;
        if (tool != null) {
            tool.onAttach(this);
        }
        refresh();
    }

    public void addOverlay(Overlay overlay) {
        if (overlay != null && !overlays.contains(overlay)) {
            overlays.add(overlay);
        }
        refresh();
    }

    public void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        refresh();
    }

    public void addTouchListener(MapTouchListener listener) {
        if (listener != null && !touchListeners.contains(listener)) {
            touchListeners.add(listener);
        }
    }

    public void addMapRefreshListener(OnMapRefreshListener listener) {
        if (listener != null && !refreshListeners.contains(listener)) {
            refreshListeners.add(listener);
        }
    }

    /** Redraws the map (from any thread) and then tells the refresh listeners once. */
    public void refresh() {
        postInvalidate();
        synchronized (this) {
            if (refreshPosted) {
                return;
            }
            refreshPosted = true;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (MapControl.this) {
                    refreshPosted = false;
                }
                for (OnMapRefreshListener l : new ArrayList<>(refreshListeners)) {
                    l.onMapRefreshed(MapControl.this);
                }
            }
        });
    }

    /** Redraws the map without reloading data. */
    public void refreshByCache() {
        postInvalidate();
    }

    /** Draws a geometry with the paint: a point as a dot, a line or polygon outline as a path. */
    public void drawGeometry(Canvas canvas, Geometry geometry, Paint paint) {
        if (geometry == null || geometry.getPointCount() == 0) {
            return;
        }
        if (geometry.getType() == Geometry.POINT) {
            double[] p = geometry.getPoints().get(0);
            float[] s = toScreen(p[0], p[1]);
            Paint fill = new Paint(paint);
            fill.setStyle(Paint.Style.FILL);
            canvas.drawCircle(s[0], s[1], 6f, fill);
            return;
        }
        Path path = new Path();
        List<double[]> points = geometry.getPoints();
        for (int i = 0; i < points.size(); i++) {
            float[] s = toScreen(points.get(i)[0], points.get(i)[1]);
            if (i == 0) {
                path.moveTo(s[0], s[1]);
            } else {
                path.lineTo(s[0], s[1]);
            }
        }
        if (geometry.getType() == Geometry.POLYGON) {
            path.close();
        }
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(238, 238, 230));
        for (Layer layer : geoMap.getDrawLayers()) {
            if (layer.isVisible() && layer != geoMap.getTrackLayer()) {
                layer.draw(canvas, this);
            }
        }
        if (geoMap.getHighlightedShape() != null) {
            Paint highlight = new Paint(Paint.ANTI_ALIAS_FLAG);
            highlight.setStyle(Paint.Style.STROKE);
            highlight.setStrokeWidth(5f);
            highlight.setColor(Color.CYAN);
            drawGeometry(canvas, geoMap.getHighlightedShape(), highlight);
        }
        if (trackStatus) {
            geoMap.getTrackLayer().draw(canvas, this);
        }
        MarkersOverlayLayer markers = geoMap.getMarkersOverlayLayer();
        if (markers != null) {
            markers.draw(canvas, this);
        }
        for (Overlay overlay : new ArrayList<>(overlays)) {
            overlay.draw(canvas, this);
        }
        if (currentTool != null) {
            currentTool.draw(canvas, this);
        }
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.DKGRAY);
        text.setTextSize(24f);
        canvas.drawText("1:" + Math.round(scale), 10f, getHeight() - 10f, text);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        double[] p = toMap(event.getX(), event.getY());
        if (currentTool != null && currentTool.onMapTouch(event, p[0], p[1])) {
            return true;
        }
        for (MapTouchListener l : new ArrayList<>(touchListeners)) {
            if (l.onMapTouch(event, p[0], p[1])) {
                return true;
            }
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            MarkersOverlayLayer markers = geoMap.getMarkersOverlayLayer();
            if (markers != null && markers.onTap(event.getX(), event.getY(), this)) {
                return true;
            }
            for (Overlay overlay : new ArrayList<>(overlays)) {
                if (overlay.onTap(event.getX(), event.getY(), this)) {
                    return true;
                }
            }
            if (currentTool == null) {
                selectAt(p[0], p[1]);
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Selects the features whose polygon holds the map position. */
    private void selectAt(double x, double y) {
        geoMap.clearSelectedFeatures();
        for (Layer layer : geoMap.getDrawLayers()) {
            if (layer instanceof FeatureLayer && layer.isVisible()) {
                for (DataRow row : ((FeatureLayer) layer).getRows()) {
                    Geometry g = Geometry.fromWkt(row.getValue(DataRow.SHAPE_FIELD));
                    if (g != null && g.contains(x, y)) {
                        geoMap.selectFeature(row);
                    }
                }
            }
        }
        refresh();
    }
}
