package com.zallabex.zmnmodule.patrolcards.bean;

import android.bluetooth.BluetoothDevice;

/**
 * A patrol card found or bound by the app: its address, its name and the device to connect to.
 */
public class BlueToothBean {

    private String address;
    private String name;
    private BluetoothDevice device;

    public BlueToothBean(String address, String name, BluetoothDevice device) {
        this.address = address;
        this.name = name;
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
