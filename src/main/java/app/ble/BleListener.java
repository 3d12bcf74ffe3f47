package app.ble;

import java.util.ArrayList;

/**
 * onDataSent gets each write separately, so a sendData over 20 bytes arrives as several chunks of
 * at most 20.
 */
public interface BleListener {
    void onReady();

    /**
     * @param enabled whether Bluetooth came on after it was asked to
     */
    void onBluetoothEnabled(boolean enabled);

    /**
     * @param bytes on data receive
     */
    void onDataReceived(byte[] bytes);

    /**
     * @param bytes on data sent
     */
    void onDataSent(byte[] bytes);


    /**
     * @param discoveredDevices to display discovered devices
     */
    void onDevicesFound(ArrayList<DeviceInfo> discoveredDevices);

    void onConnectionStateChanged(int type, int state);
    class DeviceInfo {
        public String name;
        public String address;
    }

}
