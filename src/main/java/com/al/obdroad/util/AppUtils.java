package com.al.obdroad.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.al.obdroad.AldaApplication;
import com.al.obdroad.prefs.SharedPrefs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AppUtils {

    /**
     * The device IMEI when READ_PHONE_STATE is granted and the platform still hands it out, else
     * the ANDROID_ID; "" when neither is available.
     */
    @SuppressWarnings("deprecation")
    public static String getDeviceId(Context context) {
        String deviceId = null;
        try {
            if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    deviceId = telephonyManager.getDeviceId();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId == null ? "" : deviceId;
    }

    /** The app's version name, "" when it cannot be read. */
    public static String getVersion() {
        try {
            Context context = AldaApplication.getInstance();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** 0 when not connected, else 1 for Wi-Fi, 2 for mobile data, 3 for any other network. */
    @SuppressWarnings("deprecation")
    public static int getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 3;
    }

    public static boolean isNetworkAvailable(Context context) {
        return getConnectionType(context) != 0;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens the link (e.g. an app update page) in the browser. */
    public static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Stores "logout_time" = now + the given hours, in the form the launch screens parse. */
    public static void updateLogoutTime(Context context, int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        String logoutTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH).format(calendar.getTime());
        SharedPrefs.putString(context, "logout_time", logoutTime);
    }

    /**
     * Stores the encrypted dongle "urk" and the key / vector it was encrypted with. The pair is
     * also the local key that ApiClient keeps the session id with.
     */
    public static void saveUrk(Context context, String encUrk, String key, String vector) {
        SharedPrefs.putString(context, "urk", encUrk);
        saveLocalKey(context, key, vector);
    }

    /** Stores the dongle key and the pair of vectors it was decrypted with (see saveUrk). */
    public static void saveDanlawKey(Context context, String danlawKey, String key, String vector) {
        SharedPrefs.putString(context, "danlaw_key", danlawKey);
        saveLocalKey(context, key, vector);
    }

    private static void saveLocalKey(Context context, String key, String vector) {
        if (!key.equals(SharedPrefs.getString(context, "aes_local_key", ""))
                || !vector.equals(SharedPrefs.getString(context, "aes_local_vector", ""))) {
            // the session id kept under the other pair could no longer be read
            SharedPrefs.putString(context, "current_session_id", "");
        }
        SharedPrefs.putString(context, "aes_local_key", key);
        SharedPrefs.putString(context, "aes_local_vector", vector);
    }
}
