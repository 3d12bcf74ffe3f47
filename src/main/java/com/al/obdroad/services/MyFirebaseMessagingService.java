package com.al.obdroad.services;

import android.os.Handler;
import android.os.HandlerThread;

import com.al.obdroad.data.ValueHolder;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.apache.commons.lang3.StringUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;
import java.util.Set;

/**
 * Posts a ValueHolder on the default EventBus for each new token and, after every data message,
 * for the OTP.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private String otp;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only the first value holding the marker phrase is used, because the loop stops there. An
        // exception from StringUtils is logged and the loop goes on.
        if (remoteMessage.getData().size() > 0) {
            Set<Map.Entry<String, String>> entries = remoteMessage.getData().entrySet();
            String value;
            for (Map.Entry<String, String> entry: entries) {
                value = entry.getValue();

                try {
                    if (value.contains("Dear user, Your OTP Thank you")) {
                        String messageEnd = StringUtils.right(value, 18);
                        otp = StringUtils.left(messageEnd, 6);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }


        // Posts 3000 ms later on a new HandlerThread, which then quits. otp is a field, so a
        // message without the phrase posts the OTP kept from an earlier message on this instance,
        // or null if there was none.
        final HandlerThread handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();

        Handler handler = new Handler(handlerThread.getLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ValueHolder holder = new ValueHolder();
                holder.setValue(otp);
                EventBus.getDefault().post(holder);
                handlerThread.quit();
            }
        }, 3000);
    }

    private void postEvent(String token) {
        ValueHolder holder = new ValueHolder();
        holder.setValue(token);
        EventBus.getDefault().post(holder);
    }

    @Override
    public void onNewToken(String token) {
        postEvent(token);
    }
}
