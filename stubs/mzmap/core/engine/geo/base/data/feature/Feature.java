// Stand-in for the maker's map engine feature (map engine library, not rebuilt): one record of a data
// table shown on the map, with its geometry.
package mzmap.core.engine.geo.base.data.feature;

import com.mz_baseas.base.data.table.DataRow;

import mz.map.engine.core.api.geo.geometry.Geometry;

public class Feature {

    protected final DataRow row;

    public Feature(DataRow row) {
        this.row = row;
    }

    public DataRow getDataRow() {
        return row;
    }

    public Geometry getGeometry() {
        return row == null ? null : row.getShape();
    }
}
