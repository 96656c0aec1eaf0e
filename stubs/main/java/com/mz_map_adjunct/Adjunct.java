// Stand-in for the maker's attachment library (main.java.com.mz_map_adjunct, not served by any registry): one attachment record.
package main.java.com.mz_map_adjunct;

/** An attachment file of a record: the record's guid, its table, the file name and type (1 picture, 2 video, 3 audio). */
public class Adjunct {
    private final String mainBodyGuid;
    private final String tableId;
    private final String fileName;
    private final int type;

    public Adjunct(String mainBodyGuid, String tableId, String fileName, int type) {
        this.mainBodyGuid = mainBodyGuid;
        this.tableId = tableId;
        this.fileName = fileName;
        this.type = type;
    }

    public String getMainBodyGuid() {
        return mainBodyGuid;
    }

    public String getFileName() {
        return fileName;
    }

    public int getType() {
        return type;
    }
}
