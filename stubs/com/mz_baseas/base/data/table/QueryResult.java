// Stand-in for the maker's data library query result (com.mz_baseas data documents, not rebuilt).
package com.mz_baseas.base.data.table;

import java.util.ArrayList;
import java.util.List;

public class QueryResult {

    private final List<DataRow> rows = new ArrayList<>();

    public List<DataRow> getRows() {
        return rows;
    }

    public int getCount() {
        return rows.size();
    }
}
