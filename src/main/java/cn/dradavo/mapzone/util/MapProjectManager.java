package cn.dradavo.mapzone.util;

import com.mz_baseas.base.data.table.MapDocumentHolder;

/**
 * The opened map project: its loader and the file of its task route (the data document).
 */
public class MapProjectManager {

    private final MapLoader mapLoader = new MapLoader();

}
