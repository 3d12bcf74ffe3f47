/*
 * Shows a long toast and writes a log line for every broadcast it receives; a second toast and log
 * line follow only when the intent action equals the fixed action string.
 */
package com.al.obdroad.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String logTag = AlarmReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "Alarm receiver entry part", Toast.LENGTH_LONG).show();
        String action = intent.getAction();
        Log.d(logTag, "Alarm reciver started...");
        // The literal comes first, so a null action just fails the test.
        if("com.al.obd.receiver.ACTION".equals(action)) {
            Toast.makeText(context, "Alarm receiver called inside action...", Toast.LENGTH_LONG).show();
            Log.d(logTag, "Alarm receiver called inside action...");
        }

    }
}
