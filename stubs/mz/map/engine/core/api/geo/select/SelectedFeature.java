// Stand-in for the maker's map engine selection entry (map engine library, not rebuilt): a feature the
// user selected on the map.
package mz.map.engine.core.api.geo.select;

import com.mz_baseas.base.data.table.DataRow;

import mzmap.core.engine.geo.base.data.feature.Feature;

public class SelectedFeature extends Feature {

    public SelectedFeature(DataRow row) {
        super(row);
    }
}
