/*
 * Holds the app-wide patrol card usage mode in a lazily created singleton. BlueToothStateManage
 * reads it on every call to choose between its two instances.
 */
package com.zallabex.zmnmodule.patrolcards;

/**
 * @Description: 巡护卡使用模式，1为个人模式，其他为团队模式
 */
public class TrackCardUsageModeManage {
    private static volatile TrackCardUsageModeManage trackCardUsageModeManage;
    /**
     * Defaults to 1 (personal mode). The setter accepts any int, and every value other than 1 is
     * treated as team mode.
     */
    private int trackCardUsageMode = 1;

    public int getTrackCardUsageMode() {
        return trackCardUsageMode;
    }

    public void setTrackCardUsageMode(int trackCardUsageMode) {
        this.trackCardUsageMode = trackCardUsageMode;
    }

    public static TrackCardUsageModeManage getInstance() {
        if (trackCardUsageModeManage == null) {
            synchronized (TrackCardUsageModeManage.class) {
                if (trackCardUsageModeManage == null) {
                    trackCardUsageModeManage = new TrackCardUsageModeManage();
                }
            }
        }
        return trackCardUsageModeManage;
    }

}
