// Stand-in for the maker's form library (com.mapzone.common): an attachment added to a form.
package com.mapzone.common.form.model;

public class FormAdjunct {
    private final String path;
    private final int fileType;

    public FormAdjunct(String path, int fileType) {
        this.path = path;
        this.fileType = fileType;
    }

    public String getName() {
        return new java.io.File(path).getName();
    }

    public String getPath() {
        return path;
    }

}
