package com.al.obdroad.interfaces;

/**
 * Stores the kind of Bluetooth device in use.
 */
public interface Refreshable {
    void setBluetoothDeviceType(String deviceType);
}
