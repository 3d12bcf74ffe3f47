package com.al.obdroad.activity;

import com.al.obdroad.interfaces.Refreshable;
import com.al.obdroad.prefs.SharedPrefs;

public class BehaviourManagment extends BaseActivity implements Refreshable {


    /**
     * Returns "Dawnlaw" until setDeviceType has stored a value.
     */
    public String getDeviceType() {
        return SharedPrefs.getString(this, "bluetooth_device_type", "Dawnlaw");
    }


    @Override
    public void setDeviceType(String msg) {
        // Overwrites the same key that getDeviceType reads.
        SharedPrefs.putString(this, "bluetooth_device_type", msg);
    }

}
