/*
 * Receives broadcasts and, for connectivity-change actions, logs whether the device has an
 * internet connection. It only logs; it stores no state and notifies no other code.
 */
package com.al.obdroad.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.al.obdroad.util.AppUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkChangeReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The connection type is read for every broadcast, even ones whose action is then ignored.
        int connectionStatus = AppUtils.getConnectionType(context);
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){

            // getConnectionType returns an int: 0 is treated as not connected, and any other
            // value as connected.
            if (connectionStatus==0){
                Log.d(TAG, "Internet not connected...");
            }else{
                Log.d(TAG, "Internet connected...");
            }
        }
    }
}
