/*
 * Turns each PDU of an incoming SMS broadcast into an SmsMessage and re-sends it inside the app as
 * a local "SmsMessage" broadcast whose "get_msg" extra is the sender, a colon, then the body.
 */
package com.al.obdroad.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;

import com.al.obdroad.AldaApplication;

public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if(bundle==null)
            return;
        String msgBody = null;
        //---retrieve the SMS message received---
        Object[] pdus = (Object[]) bundle.get("pdus");
        // One local broadcast goes out per PDU, so a message split over several PDUs reaches
        // listeners in separate parts.
        for(int i=0;i<pdus.length;i++){
            SmsMessage msg = SmsMessage.createFromPdu((byte[])pdus[i]);
            msgBody = msg.getMessageBody().toString();

            Intent broadcast = new Intent("SmsMessage").putExtra("get_msg",msg.getOriginatingAddress()+":"+msgBody);
            LocalBroadcastManager.getInstance(AldaApplication.getInstance()).sendBroadcast(broadcast);
        }
    }
}
