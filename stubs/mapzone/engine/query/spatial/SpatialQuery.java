// Stand-in for the maker's map engine spatial query (map engine library, not rebuilt).
package mapzone.engine.query.spatial;

import com.mz_baseas.base.data.table.DataRow;

import java.util.ArrayList;
import java.util.List;

import mapzone.engine.geometry.GeoPoint;
import mapzone.engine.layer.FeatureLayer;
import mz.map.engine.core.api.geo.geometry.Geometry;

public class SpatialQuery {

    /** Rows of the layer whose polygon contains the point (x, y). */
    public static List<DataRow> queryByPoint(FeatureLayer layer, GeoPoint point) {
        List<DataRow> result = new ArrayList<>();
        for (DataRow row : layer.getRows()) {
            Geometry g = Geometry.fromWkt(row.getValue(DataRow.SHAPE_FIELD));
            if (g != null && g.contains(point.getX(), point.getY())) {
                result.add(row);
            }
        }
        return result;
    }
}
