/*
 * Stand-in for the phone's text toast (registered in robolectric.properties, for the tests and the
 * start): Robolectric's toast, which has no view, given the view the platform gives a text toast
 * of an app that targets SDK 29 or lower, a TextView with id android.R.id.message holding the text.
 */
package com.al.obdroad.host;

import android.content.Context;
import android.os.Build;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class PhoneToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R) {
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            message.setText(text);
            toast.setView(message);
        }
        return toast;
    }
}
