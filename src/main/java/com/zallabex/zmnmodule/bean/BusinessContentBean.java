package com.zallabex.zmnmodule.bean;

/**
 * 一条业务数据（TABLE_BUSINESS_CONTENT 的一行）
 */
public class BusinessContentBean {
    private int id;
    private String bnusinessUid;
    private String bnusinessKey;
    private String bnusinessJson;
    private String insertDate;
    private String uploadDate;
    private String uploadLoadStatus;
    private double gpsX;
    private double gpsY;
    private final BusinessStatus businessStatus = new BusinessStatus();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBnusinessUid() {
        return bnusinessUid;
    }

    public void setBnusinessUid(String bnusinessUid) {
        this.bnusinessUid = bnusinessUid;
    }

    public String getBnusinessKey() {
        return bnusinessKey;
    }

    public void setBnusinessKey(String bnusinessKey) {
        this.bnusinessKey = bnusinessKey;
    }

    public String getBnusinessJson() {
        return bnusinessJson;
    }

    public void setBnusinessJson(String bnusinessJson) {
        this.bnusinessJson = bnusinessJson;
    }

    public String getInsertDate() {
        return insertDate;
    }

    public void setInsertDate(String insertDate) {
        this.insertDate = insertDate;
    }

    public String getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(String uploadDate) {
        this.uploadDate = uploadDate;
    }

    public String getUploadLoadStatus() {
        return uploadLoadStatus;
    }

    /**
     * 保存状态文本，同时更新 getBusinessStatus()
     */
    public void setUploadLoadStatus(String uploadLoadStatus) {
        this.uploadLoadStatus = uploadLoadStatus;
        businessStatus.parse(uploadLoadStatus);
    }

    public double getGpsX() {
        return gpsX;
    }

    public void setGpsX(double gpsX) {
        this.gpsX = gpsX;
    }

    public double getGpsY() {
        return gpsY;
    }

    public void setGpsY(double gpsY) {
        this.gpsY = gpsY;
    }

    public BusinessStatus getBusinessStatus() {
        return businessStatus;
    }
}
