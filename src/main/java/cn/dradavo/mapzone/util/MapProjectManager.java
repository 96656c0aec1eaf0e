package cn.dradavo.mapzone.util;

import com.mz_baseas.base.data.table.MapDocumentHolder;

/**
 * The opened map project: its loader and the file of its task route (the data document).
 */
public class MapProjectManager {

    private final MapLoader mapLoader = new MapLoader();

    public MapLoader getMapLoader() {
        return mapLoader;
    }

    /** Path of the file that holds the project's task route; "" when no project is open. */
    public String getTaskRouteFilePath() {
        String path = MapDocumentHolder.getInstance().getDataPath();
        return path == null ? "" : path;
    }
}
