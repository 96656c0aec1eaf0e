// Stand-in for the maker's map engine map model (map engine library, not rebuilt): the layers of a map
// control (data tables of the opened document, the track layer, added layers), its selection, highlight,
// markers overlay and track colours.
package mapzone.engine.model.map;

import com.mz_baseas.base.data.table.DataRow;
import com.mz_baseas.base.data.table.DataTable;
import com.mz_baseas.base.data.table.MapDocumentHolder;

import java.util.ArrayList;
import java.util.List;

import main.cn.forestar.mapzone.map_controls.gis.layer.overlay.MarkersOverlayLayer;
import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;
import mapzone.engine.layer.FeatureLayer;
import mz.map.engine.core.api.geo.geometry.Shape;
import mz.map.engine.core.api.geo.layer.Layer;
import mz.map.engine.core.api.geo.layer.LayerList;
import mz.map.engine.core.api.geo.layer.TrackData;
import mz.map.engine.core.api.geo.layer.TrackLayer;
import mz.map.engine.core.api.geo.select.SelectedFeature;

public class GeoMap {

    private final MapControl mapControl;
    private final LayerList layers = new LayerList();
    private final TrackLayer trackLayer = new TrackLayer();
    private final ArrayList<SelectedFeature> selectedFeatures = new ArrayList<>();
    private Shape highlightedShape;
    private MarkersOverlayLayer markersOverlayLayer;
    private boolean shutterMode;
    private int trackColor = 0xFFFFFF00;
    private int trackLineColor = 0xFFFF0000;

    public GeoMap(MapControl mapControl) {
        this.mapControl = mapControl;
    }

    public LayerList getLayers() {
        return layers;
    }

    public void addLayer(Layer layer) {
        layers.addLayer(layer);
    }

    /**
     * The feature layer of a data table: an added one, or one made for the table of that name in the
     * opened data document; null when there is none.
     */
    public FeatureLayer getLayer(String name) {
        DataTable table = MapDocumentHolder.getInstance().getTable(name);
        for (Layer layer : new ArrayList<>(layers)) {
            if (layer instanceof FeatureLayer && layer.getName().equalsIgnoreCase(name)) {
                if (table != null) {
                    return (FeatureLayer) layer;
                }
                layers.remove(layer);
            }
        }
        if (table == null) {
            return null;
        }
        FeatureLayer layer = new FeatureLayer(table);
        layers.add(0, layer);
        return layer;
    }

    /** Selected features (SelectedFeature entries). */
    @SuppressWarnings("rawtypes")
    public ArrayList getSelectedFeatures() {
        return selectedFeatures;
    }

    public void selectFeature(DataRow row) {
        selectedFeatures.add(new SelectedFeature(row));
    }

    public void clearSelectedFeatures() {
        selectedFeatures.clear();
    }

    public double getMapScale() {
        return mapControl.getMapScale();
    }

    public String getScaleUnit() {
        return "米";
    }

    /** Centres the map on the shape and scales it to fit the view. */
    public void zoomToShape(Shape shape) {
        double[] e = shape == null ? null : shape.getEnvelope();
        if (e == null) {
            return;
        }
        mapControl.centerAt((e[0] + e[2]) / 2, (e[1] + e[3]) / 2);
        double widthMetres = (e[2] - e[0]) * MapControl.metresPerDegreeX((e[1] + e[3]) / 2);
        double heightMetres = (e[3] - e[1]) * MapControl.METRES_PER_DEGREE;
        int w = Math.max(1, mapControl.getWidth());
        int h = Math.max(1, mapControl.getHeight());
        double metresPerPixel = Math.max(widthMetres / w, heightMetres / h) * 1.2;
        if (metresPerPixel > 0) {
            mapControl.setMapScale(mapControl.scaleForMetresPerPixel(metresPerPixel));
        }
    }

    public void highlightShape(Shape shape) {
        highlightedShape = shape;
        mapControl.refresh();
    }

    public Shape getHighlightedShape() {
        return highlightedShape;
    }

    public TrackLayer getTrackLayer() {
        return trackLayer;
    }

    /** Line data of the recording track, reloaded from the store. */
    public TrackData getTrackData() {
        TrackData data = new TrackData();
        data.reload();
        return data;
    }

    public void setTrackColor(int color) {
        trackColor = color;
        trackLayer.setColors(trackColor, trackLineColor);
    }

    public void setTrackLineColor(int color) {
        trackLineColor = color;
        trackLayer.setColors(trackColor, trackLineColor);
    }

    public void addMarkersOverlayLayer() {
        if (markersOverlayLayer == null) {
            markersOverlayLayer = new MarkersOverlayLayer();
        }
    }

    public MarkersOverlayLayer getMarkersOverlayLayer() {
        return markersOverlayLayer;
    }

    public void removeMarkersOverlayLayer() {
        markersOverlayLayer = null;
    }

    public void setShutterMode(boolean shutterMode) {
        this.shutterMode = shutterMode;
    }

    public void refreshShutter() {
        mapControl.refresh();
    }

    public void refresh() {
        mapControl.refresh();
    }

    /** Layers drawn in order (data layers first, then the added ones). */
    public List<Layer> getDrawLayers() {
        return new ArrayList<>(layers);
    }
}
