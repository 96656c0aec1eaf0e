// Stand-in for the maker's data library data manager (com.mz_baseas data documents, not rebuilt): name and
// closing of the opened data document.
package com.mz_baseas.mapzone.data.core;

import com.mz_baseas.base.data.table.MapDocumentHolder;

import java.io.File;

public class DataManager {

    private static DataManager instance;

    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /** File name of the opened data document, "" when none is open. */
    public String getDataName() {
        String path = MapDocumentHolder.getInstance().getDataPath();
        return path == null ? "" : new File(path).getName();
    }

    public void close() {
        MapDocumentHolder.getInstance().close();
    }
}
