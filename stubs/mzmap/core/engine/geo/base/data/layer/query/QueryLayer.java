// Stand-in for the maker's map engine query layer (map engine library, not rebuilt): a data table the
// box query searches, by name.
package mzmap.core.engine.geo.base.data.layer.query;

public class QueryLayer {

    private final String tableName;

    public QueryLayer(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
