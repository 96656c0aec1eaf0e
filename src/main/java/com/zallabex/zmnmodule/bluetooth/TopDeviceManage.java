package com.zallabex.zmnmodule.bluetooth;

import android.content.Context;

import com.zallabex.zmnmodule.patrolcards.bean.BlueToothBean;

/**
 * Holds the Bluetooth device the app is connected to (null when none).
 */
public class TopDeviceManage {

    private static TopDeviceManage instance;
    private BlueToothBean bean;

    public static TopDeviceManage GetInstance(Context context) {
        if (instance == null) {
            instance = new TopDeviceManage();
        }
        return instance;
    }

    public void setBean(BlueToothBean bean) {
        this.bean = bean;
    }

    /** Listener for connection changes of the device. */
    public interface RTKConnectChangedListener {
    }
}
