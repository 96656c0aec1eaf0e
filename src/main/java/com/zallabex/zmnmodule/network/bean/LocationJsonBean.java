/*
 * Carries one upload of track points along with the device, device-user and uploader ids and an
 * upload time, exposed through plain getters and setters.
 */
package com.zallabex.zmnmodule.network.bean;

import java.util.List;

public class LocationJsonBean {
    /**
     * Each inner list is one point held as strings; this class does not fix the order or meaning
     * of the entries inside it.
     */
    private List<List<String>> trackPoints;
    private String deviceUserId;
    private String uploadUserId;
    private String deviceId;
    private String uploadTime;

    /**
     * The constructor leaves trackPoints null until setTrackPoints is called.
     */
    public LocationJsonBean(String deviceUserId, String uploadUserId, String deviceId, String uploadTime) {
        this.deviceUserId = deviceUserId;
        this.uploadUserId = uploadUserId;
        this.deviceId = deviceId;
        this.uploadTime = uploadTime;
    }

    public List<List<String>> getTrackPoints() {
        return trackPoints;
    }

    public void setTrackPoints(List<List<String>> trackPoints) {
        this.trackPoints = trackPoints;
    }

    public String getDeviceUserId() {
        return deviceUserId;
    }

    public void setDeviceUserId(String deviceUserId) {
        this.deviceUserId = deviceUserId;
    }

    public String getUploadUserId() {
        return uploadUserId;
    }

    public void setUploadUserId(String uploadUserId) {
        this.uploadUserId = uploadUserId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
    }
}
