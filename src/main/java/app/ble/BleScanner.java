/*
 * Finds nearby BLE devices whose name starts with "DL" during a scan window of fixed length. It
 * uses BluetoothLeScanner from API 21 and the older adapter LE scan below that. scanDevice(true)
 * clears earlier results, starts the chosen scanner and posts a delayed stop on the handler.
 * Matches build up in devices, foundNames and foundAddresses, and when the period ends the stop
 * task sends the collected list to BleManager.listener and empties devices. scanDevice(false)
 * stops early and cancels the pending stop, so no list is reported. enableBluetooth turns the
 * adapter on in the background and then renews the LE scanner.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class BleScanner {
    private static String TAG = "BleScanner";
    /**
     * Scan window in milliseconds, 4000 by default. It is static, so setScanPeriod changes it for
     * every instance, and it is read when each scan starts.
     */
    private static long scanPeriod = 4000;
    private boolean scanning = false;
    /**
     * Unlike devices, the two string lists are not emptied when a scan window ends; only the next
     * clearResults at a scan start resets them.
     */
    public ArrayList<String> foundNames = new ArrayList<String>();
    public ArrayList<String> foundAddresses = new ArrayList<>();
    private ArrayList<BleListener.DeviceInfo> devices;

    private BluetoothAdapter adapter;
    private LollipopScanner lollipopScanner = null;
    private LegacyScanner legacyScanner = null;

    private Handler handler;
    private void clearResults(){
        foundNames.clear();
        foundAddresses.clear();
        devices.clear();
    }
    public BleScanner(BluetoothAdapter bluetoothAdapter){
        adapter = bluetoothAdapter;
        // The no-argument Handler binds to the Looper of the constructing thread, and the stop
        // tasks run there.
        handler = new Handler();
        devices = new ArrayList<>();
        if(Build.VERSION.SDK_INT>=21){
            lollipopScanner = new LollipopScanner();
        }else{
            legacyScanner = new LegacyScanner();
        }
    }
    public void enableBluetooth(){
        (new EnableAdapterTask()).execute();
    }

    /**
     * Runs adapter.enable() off the main thread and waits for the adapter to report itself enabled
     * before telling the listener.
     */
    public class EnableAdapterTask extends AsyncTask<Void,Void,Boolean>{

        @Override
        protected Boolean doInBackground(Void... voids) {
            adapter.enable();
            int count = 0;
            // The count rises before each 100 ms sleep and the task gives up on the 50th pass,
            // about 5 seconds in all; an interrupted sleep is logged and the loop goes on.
            while (!adapter.isEnabled()){
                count++;
                try {
                    Thread.sleep(100);
                    if(count==50){
                        return false;
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG,"Interrupted Exception:",e);
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isEnabled) {
            if(isEnabled){
                if(lollipopScanner!=null){
                    // getBluetoothLeScanner returns null while Bluetooth is off, so a scanner
                    // built before enabling must be fetched again.
                    lollipopScanner.refreshScanner();
                }
            }
            BleManager.listener.onBluetoothEnabled(isEnabled);
        }
    }
    public void setScanPeriod(long period){
        scanPeriod = period;
    }
    public void scanDevice(final boolean enable) {
        if (enable) {
            // Restarting stops the running scan first, which also removes its pending stop task,
            // so only one timer and one callback registration stay active.
            if(scanning){
                scanDevice(false);
                Log.w(TAG,"Scanning is already in Progress.Stopping before starting again");
            }
            clearResults();
        } else {
            if(!scanning){
                Log.w(TAG,"Scanning has stopped Already");
                return;
            }
        }
        try {
            if (lollipopScanner != null) {
                lollipopScanner.setScanning(enable);
            } else {
                legacyScanner.scanLeDevice(enable);
            }
        }catch(IllegalStateException e){
            Log.e(TAG,"scanDevice Called "+enable+" Exception:",e);
        }
    }
    public boolean isScanning(){
        return scanning;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////Scanner Implementations//////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////
    @Deprecated
    class LegacyScanner{
        void scanLeDevice(final boolean enable) {
            if (enable) {
                // Stops scanning after a pre-defined scan period.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The scanning flag is cleared even if stopLeScan throws below.
                        scanning = false;
                        try {
                            adapter.stopLeScan(callback);
                            // Removes every pending post on this handler, not only this task.
                            handler.removeCallbacksAndMessages(null);
                            if(devices.size()>0){
                                // Unlike the API 21 path, this stop task never calls onReady, and
                                // it reports only when at least one device matched.
                                BleManager.listener.onDevicesFound(devices);
                            }
                            devices.clear();
                        }catch (IllegalStateException e){
                            Log.e(TAG,"Bluetooth Turned Off Exception",e);
                        }
                    }
                }, scanPeriod);
                scanning = true;
                adapter.startLeScan(callback);
            } else {
                scanning = false;
                adapter.stopLeScan(callback);
                handler.removeCallbacksAndMessages(null);
            }
        }

        private BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                String devName = device.getName();
                if (devName != null) {
                    if (devName.startsWith("DL")) {
                        // This path skips repeats by name, so a second device with the same name
                        // is never recorded.
                        if (!foundNames.contains(devName)) {
                            Log.d(TAG, "Found new Device:" + devName);
                            BleListener.DeviceInfo info = new BleListener.DeviceInfo();
                            info.name = devName;
                            info.address = device.getAddress();
                            devices.add(info);
                            foundNames.add(devName);
                            foundAddresses.add(device.getAddress());
                        }
                    }
                }
            }
        };
    }
    class LollipopScanner{
        private BluetoothLeScanner leScanner;

        LollipopScanner(){
            if(adapter!=null){
                leScanner = adapter.getBluetoothLeScanner();
            }else{
                Log.e(TAG,"mBluetoothAdapter is null");
            }
        }
        void refreshScanner(){
            leScanner = adapter.getBluetoothLeScanner();
        }
        void setScanning(final boolean enable){
            // Bluetooth may have been off when this was built and turned on since, outside
            // enableBluetooth.
            if(leScanner==null){
                refreshScanner();
            }
            if(enable){
                // Stops scanning after a pre-defined scan period.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The flag is cleared first, so the scanner counts as stopped even if
                            // stopScan throws.
                            scanning = false;
                            leScanner.stopScan(scanCallback);
                            handler.removeCallbacksAndMessages(null);
                            // onReady is called at the end of every full scan window, before the
                            // device list and whether or not anything matched.
                            BleManager.listener.onReady();
                            if(devices.size()>0){
                                BleManager.listener.onDevicesFound(devices);
                            }
                            devices.clear();
                        }catch (IllegalStateException e){
                            Log.e(TAG,"Bluetooth Turned Off Exception",e);
                        }
                    }
                }, scanPeriod);

                scanning = true;
                // The later setScanMode call overrides the first, so the scan runs in low-latency
                // mode.
                ScanSettings settings = (new ScanSettings.Builder()).setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                                       .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                // An empty filter list lets every advertisement reach scanCallback; matching by
                // name happens in onScanResult.
                leScanner.startScan(Collections.<ScanFilter>emptyList(),settings, scanCallback);
            } else {
                scanning = false;
                leScanner.stopScan(scanCallback);
                handler.removeCallbacksAndMessages(null);
            }
        }
        private ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();
                String name = device.getName();
                if(name!=null){
                    if(name.startsWith("DL")){
                        // This path skips repeats by address, so two devices sharing a name are
                        // both kept and foundNames then holds that name twice.
                        if(!foundAddresses.contains(device.getAddress())){
                            BleListener.DeviceInfo info = new BleListener.DeviceInfo();
                            info.name = name;
                            info.address = device.getAddress();
                            devices.add(info);
                            foundNames.add(name);
                            foundAddresses.add(device.getAddress());
                        }
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // A failed start is not reported here; the delayed stop task still runs at the end
                // of the period.
                super.onScanFailed(errorCode);
            }
        };
    }
}
