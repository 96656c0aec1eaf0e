package com.zallabex.zmnmodule.patrolcards.bean;

/**
 * One 46-byte location record of the patrol card (live or stored).
 */
public class LocationBean {

    private int id;
    private int id2;
    /** epoch milliseconds */
    private long time;
    private int batteryLevel;
    private double longitude;
    private double latitude;
    private float hdop;
    private float height;
    private float ellipsoidHeight;
    private int type;
    private int star;
    private int isUnsignedLoss;

    public LocationBean(int id, int id2, long time, int batteryLevel, double longitude, double latitude, float hdop,
                        float height, float ellipsoidHeight, int type, int star, int isUnsignedLoss) {
        this.id = id;
        this.id2 = id2;
        this.time = time;
        this.batteryLevel = batteryLevel;
        this.longitude = longitude;
        this.latitude = latitude;
        this.hdop = hdop;
        this.height = height;
        this.ellipsoidHeight = ellipsoidHeight;
        this.type = type;
        this.star = star;
        this.isUnsignedLoss = isUnsignedLoss;
    }

    public int getId() {
        return id;
    }

    public int getId2() {
        return id2;
    }

    public long getTime() {
        return time;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getAltitude() {
        return height;
    }

    /** The record carries no speed. */
    public float getSpeed() {
        return 0f;
    }

    /** The record carries no bearing. */
    public float getBearing() {
        return 0f;
    }

    /** The card's battery level when it took the record. */
    public int getSignal() {
        return batteryLevel;
    }

    /** Satellites of the fix. */
    public int getTotalCount() {
        return star;
    }

    /** Satellites used: all of them when the record has a fix. */
    public int getCurrentIndex() {
        return type == 0 ? 0 : star;
    }
}
