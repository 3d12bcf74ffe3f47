package com.al.obdroad.activity;

import com.al.obdroad.interfaces.Refreshable;
import com.al.obdroad.prefs.SharedPrefs;

public class BehaviourManagment extends BaseActivity implements Refreshable {


    /**
     * Returns "Dawnlaw" until setBluetoothDeviceType has stored a value.
     */
    public String broadcastConnected() {
        return SharedPrefs.getString(this, "bluetooth_device_type", "Dawnlaw");
    }


    @Override
    public void setBluetoothDeviceType(String msg) {
        // Overwrites the same key that broadcastConnected reads.
        SharedPrefs.putString(this, "bluetooth_device_type", msg);
    }

}
