// Stand-in for the maker's data library form history (com.mz_baseas forms, not rebuilt): where the values
// entered in forms are kept for reuse.
package com.mz_baseas.mapzone.data.form.history;

import java.io.File;

public class FormHistoryManager {

    private static FormHistoryManager instance;

    private String historyPath;

    public static synchronized FormHistoryManager getInstance() {
        if (instance == null) {
            instance = new FormHistoryManager();
        }
        return instance;
    }

    /** Makes path the folder of the form history (created when missing). */
    public void renameHistory(String path) {
        historyPath = path;
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

}
