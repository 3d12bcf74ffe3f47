/*
 * Holds one Bluetooth device entry as plain mutable state: an address, a display name and a
 * selection flag, each set and read through its own accessor.
 */
package com.al.obdroad.model;

public class BluetoothDto {
    private String bluetoothAddress;
    /**
     * Starts false, so an entry counts as unselected until setSelected(true) is called.
     */
    private boolean isSelected;
    private String bluetoothName;

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public boolean isSelected() {
        return isSelected;
    }
}
