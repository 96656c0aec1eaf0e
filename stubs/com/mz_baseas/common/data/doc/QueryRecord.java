// Stand-in for the maker's data library query record (com.mz_baseas data documents, not rebuilt): one hit
// of a query, by table and record id.
package com.mz_baseas.common.data.doc;

public class QueryRecord {

    private final String tableName;
    private final String recordId;

    public QueryRecord(String tableName, String recordId) {
        this.tableName = tableName;
        this.recordId = recordId;
    }

    public String getTableName() {
        return tableName;
    }

    public String getRecordId() {
        return recordId;
    }
}
