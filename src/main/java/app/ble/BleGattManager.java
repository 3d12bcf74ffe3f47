/*
 * Keeps one BLE GATT connection and turns its callbacks into app events. connect() drops any
 * current link, opens a new one through gattCallback and returns a GattUuids wrapper for it. When
 * the link comes up, the callback reports state 2, starts service discovery, records the device
 * name and address and starts a new FrameParser. When discovery succeeds it reports state 4 and
 * turns on notifications, and each notification from one characteristic goes to the listener, the
 * parser and the log. On disconnect it stops the parser, clears the shared static receive lists
 * and the name and address, and closes that connection.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BleGattManager {

    private final static String TAG = "BleGattManager";

    private BluetoothAdapter adapter;
    /**
     * Replaced on every connect; the callbacks call discoverServices and getService through this
     * field rather than through their own parameter.
     */
    public BluetoothGatt gatt;
    private GattUuids uuids;

    private FrameParser frameParser;
    /**
     * Together with deviceAddress, this is null before the first connection, holds the peer's
     * values while connected and is set to empty strings after a disconnect.
     */
    static String deviceName;
    static String deviceAddress;
    public static List<Byte> rxBytes;
    public static List<byte[]> rxChunks;

    /**
     * State codes as set here: 2 connected, 3 disconnected, 4 services discovered. It starts at 3.
     * Read by the threads that send.
     */
    public static volatile int connectionState = 3;

    public BleGattManager(BluetoothAdapter adapter, boolean authenticationRequired, int authLevel) {
        // Every construction replaces the static receive lists with new empty ones. The adapter
        // may be null, and then connect returns null and disconnect only logs.
        this.adapter = adapter;
        // filled by the parser thread, taken by DeviceSession
        rxBytes = Collections.synchronizedList(new ArrayList<Byte>());
        rxChunks = Collections.synchronizedList(new ArrayList<byte[]>());
    }
    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Only STATE_CONNECTED and STATE_DISCONNECTED are acted on; other states and the status
        // code are ignored.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                BleManager.listener.onConnectionStateChanged(0,2);
                connectionState = 2;
                // Discovery is asynchronous; its result arrives in onServicesDiscovered, which
                // moves the state to 4.
                BleGattManager.this.gatt.discoverServices();
                deviceName = gatt.getDevice().getName();
                deviceAddress = gatt.getDevice().getAddress();

                // Each connection gets its own parser thread, which the disconnect branch stops
                // and discards.
                frameParser = new FrameParser();
                frameParser.start();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (frameParser != null) {
                    frameParser.stopParsing();
                    // Polls every 100 ms until the parser thread has ended, so it can no longer
                    // append by the time the receive lists are cleared below.
                    while(frameParser.isAlive()){
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {}
                    }
                }
                frameParser = null;
                BleManager.listener.onConnectionStateChanged(0,3);
                rxBytes.clear();
                rxChunks.clear();
                Log.i(TAG, "Disconnected from GATT server.");
                connectionState = 3;
                deviceName="";
                deviceAddress="";

                // Closed only after disconnection is reported, so the next connect must open a new
                // connection. The connection this callback reports on is closed, which after a new
                // connect is no longer the one in the field.
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // On a failed discovery nothing is set up and connectionState stays at 2.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Discovered Services. Start Authenticating.");
                connectionState = 4;
                BleManager.listener.onConnectionStateChanged(0,4);
                // getService returns null when the device lacks this service; such a device gets
                // no notifications set up and sendData writes nothing to it.
                BluetoothGattService service = BleGattManager.this.gatt.getService(UUID.fromString("14839ac4-7d7e-415c-9a42-167340cf2339"));
                if (service == null) {
                    return;
                }
                // This enables local delivery of notifications for five characteristics. Only one
                // of them is handled in onCharacteristicChanged, and only its client configuration
                // descriptor is written below, so the device sends its notifications.
                BleGattManager.this.gatt.setCharacteristicNotification(service.getCharacteristic(UUID.fromString("0734594a-a8e7-4b1a-a6b1-cd5243059a57")),true);
                BleGattManager.this.gatt.setCharacteristicNotification(service.getCharacteristic(UUID.fromString("8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3")),true);
                BleGattManager.this.gatt.setCharacteristicNotification(service.getCharacteristic(UUID.fromString("64616e6c-6177-6175-7468-656e74696361")),true);
                BleGattManager.this.gatt.setCharacteristicNotification(service.getCharacteristic(UUID.fromString("e06d5efb-4f4a-45c0-9eb1-371ae5a14ad4")),true);
                BleGattManager.this.gatt.setCharacteristicNotification(service.getCharacteristic(UUID.fromString("ba04c4b2-892b-43be-b69c-5d13f2195392")),true);
                BluetoothGattDescriptor descriptor = service.getCharacteristic(UUID.fromString("0734594a-a8e7-4b1a-a6b1-cd5243059a57"))
                        .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                // When the characteristic has no configuration descriptor, nothing is written and
                // the device is never asked to send notifications.
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    BleGattManager.this.gatt.writeDescriptor(descriptor);
                }
                BluetoothGattCharacteristic mainCharacteristic = service.getCharacteristic(UUID.fromString("8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3"));
                mainCharacteristic.getPermissions();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            UUID charUUID = characteristic.getUuid();
            byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                if(charUUID.equals(UUID.fromString("0734594a-a8e7-4b1a-a6b1-cd5243059a57"))){
                   // Data is passed on only after connectDevice has created a GattUuids; the
                   // listener sees it first, then the parser, then the log.
                   if(uuids!=null){
                       BleManager.listener.onDataReceived(data);
                       frameParser.appendBytes(data);
                       BleManager.instance.logData("%time Rx: %data\r\n",data);
                   }
                }
            }
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals("8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3")) {
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

        }
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }
    };

    // Drops any current connection and opens a GATT connection to the device at the given address.
    private GattUuids connectDevice(String address) {
        disconnect();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device != null) {
            // From API 23 the connection is forced onto the LE transport; autoConnect false makes
            // it a direct, one-time attempt.
            if (Build.VERSION.SDK_INT>=23){
                gatt = device.connectGatt(BleManager.appContext, false, gattCallback,BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(BleManager.appContext, false, gattCallback);
            }
            // A new wrapper is built for each connection, and onCharacteristicChanged checks it
            // before passing data on.
            uuids = new GattUuids(gatt);
            return uuids;
        }
        Log.w(TAG, "Device not found.  Unable to connect.");
        return null;
    }

    public GattUuids connect(String address) {
        if (adapter != null) {
            return connectDevice(address);
        }
        Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
        return null;
    }

    public void disconnect() {
        if (adapter != null && gatt != null) {
            // Only asks for the link to drop. Cleanup and close happen later, in
            // onConnectionStateChange when STATE_DISCONNECTED arrives.
            gatt.disconnect();
            return;
        }
        Log.w(TAG, "BluetoothAdapter not initialized");
    }
}
