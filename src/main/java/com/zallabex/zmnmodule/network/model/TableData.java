/*
 * Data holder for an uploaded track: user, uploader and device IDs, an upload time, and a table of
 * track points with one list of strings per point.
 */
package com.zallabex.zmnmodule.network.model;

import java.util.List;

public class TableData {

    private List<List<String>> trackPoints;
    private String deviceUserId;
    private String uploadUserId;
    private String deviceId;
    private String uploadTime;

    /**
     * Arguments map in order to deviceUserId, uploadUserId, deviceId and uploadTime.
     */
    public TableData(String one, String two, String three, String four) {
        this.deviceUserId = one;
        this.uploadUserId = two;
        this.deviceId = three;
        this.uploadTime = four;
    }

    /**
     * Stores the given list reference as trackPoints; no getter in this class reads the fields
     * back.
     */
    public void setTable(List<List<String>> table) {
        this.trackPoints = table;
    }
}
