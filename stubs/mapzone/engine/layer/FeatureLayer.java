// Stand-in for the maker's map engine feature layer (map engine library, not rebuilt): draws the shapes of
// a data table of the opened document.
package mapzone.engine.layer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.mz_baseas.base.data.table.DataRow;
import com.mz_baseas.base.data.table.DataTable;
import com.mz_baseas.base.data.table.MapDocumentHolder;

import java.util.ArrayList;

import java.util.List;

import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;
import mapzone.engine.geometry.GeometryType;
import mz.map.engine.core.api.geo.geometry.Geometry;
import mz.map.engine.core.api.geo.layer.Layer;

public class FeatureLayer extends Layer {

    public FeatureLayer(DataTable table) {
        super(table.getName());
    }

    /** The layer's table in the opened data document; null once the document no longer has it. */
    public DataTable getTable() {
        return MapDocumentHolder.getInstance().getTable(name);
    }

    public List<DataRow> getRows() {
        DataTable table = getTable();
        return table == null ? new ArrayList<DataRow>() : table.query("*", "").getRows();
    }

    /** Type of the table's geometries, from its first row that has one. */
    public GeometryType getGeometryType() {
        for (DataRow row : getRows()) {
            Geometry g = Geometry.fromWkt(row.getValue(DataRow.SHAPE_FIELD));
            if (g != null) {
                String wkt = row.getValue(DataRow.SHAPE_FIELD).trim().toUpperCase();
                if (wkt.startsWith("MULTIPOLYGON")) {
                    return GeometryType.GeometryTypeMultiPolygon;
                }
                return g.getType() == Geometry.POINT ? GeometryType.GeometryTypePoint
                        : g.getType() == Geometry.POLYLINE ? GeometryType.GeometryTypePolyline
                        : GeometryType.GeometryTypePolygon;
            }
        }
        return GeometryType.GeometryTypeUnknown;
    }

    @Override
    public void draw(Canvas canvas, MapControl mapControl) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(Color.rgb(0, 128, 0));
        for (DataRow row : getRows()) {
            mapControl.drawGeometry(canvas, Geometry.fromWkt(row.getValue(DataRow.SHAPE_FIELD)), paint);
        }
    }
}
