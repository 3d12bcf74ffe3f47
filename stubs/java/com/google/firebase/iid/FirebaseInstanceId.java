/*
 * Stand-in for the Firebase instance id class, which no registry here serves: it makes a random
 * token on the device, and hands each new one to the messaging service that the manifest declares
 * for com.google.firebase.MESSAGING_EVENT, as the push service would. No server is asked.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.security.SecureRandom;
import java.util.List;

public class FirebaseInstanceId {

    private static final String TAG = "FirebaseInstanceId";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized void deleteInstanceId() {
        token = null;
    }

    public synchronized String getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            deliverNewToken(token);
        }
        return token;
    }

    private static void deliverNewToken(String newToken) {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
            for (ResolveInfo info : services) {
                ((FirebaseMessagingService) Class.forName(info.serviceInfo.name).newInstance()).onNewToken(newToken);
            }
        } catch (Exception e) {
            Log.e(TAG, "new token not delivered", e);
        }
    }
}
