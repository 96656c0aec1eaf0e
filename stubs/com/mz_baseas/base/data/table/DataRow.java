// Stand-in for the maker's data library record (com.mz_baseas data documents, not rebuilt): one row of a
// table of the opened data document; its geometry is the well-known text of the SHAPE column.
package com.mz_baseas.base.data.table;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import mz.map.engine.core.api.geo.geometry.Geometry;
import mz.map.engine.core.api.geo.geometry.Shape;

public class DataRow {

    public static final String SHAPE_FIELD = "SHAPE";

    private final String tableName;
    private final Map<String, String> values = new LinkedHashMap<>();

    public DataRow(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setValue(String field, String value) {
        values.put(field, value);
    }

    /** Value of a field (case-insensitive); null when the table has no such field. */
    public String getValue(String field) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(field)) {
                return e.getValue();
            }
        }
        return null;
    }

    public Collection<String> getValues() {
        return values.values();
    }

    /** The row's line or polygon geometry; null when it has none. */
    public Shape getShape() {
        Geometry g = Geometry.fromWkt(getValue(SHAPE_FIELD));
        return g instanceof Shape ? (Shape) g : null;
    }
}
