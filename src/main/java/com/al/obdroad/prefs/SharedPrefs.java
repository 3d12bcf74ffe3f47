/*
 * Static helpers that read and write int, string and boolean values in one private preferences
 * file named al_obd_pref. Every method catches any exception and prints it, so none throws to
 * callers.
 */
package com.al.obdroad.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {
    

    public static int getInt(Context context, String key, int initValue) {
        try {
            return getPrefs(context).getInt(key, initValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure, such as a null context, the fallback is 0, not initValue; the string and
        // boolean getters likewise fall back to an empty string and false.
        return 0;
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        try {
            return getPrefs(context).edit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getString(Context context, String key, String initValue) {
        try {
            return getPrefs(context).getString(key, initValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean getBoolean(Context context, String key, boolean initValue) {
        try {
            return getPrefs(context).getBoolean(key, initValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null if getting the file fails; callers then hit a NullPointerException on use,
     * which their own catch handles.
     */
    private static SharedPreferences getPrefs(Context context) {
        try {
            return context.getSharedPreferences("al_obd_pref", Context.MODE_PRIVATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void putInt(Context context, String key, int value) {
        try {
            // commit writes synchronously before returning; its boolean result is discarded.
            getEditor(context).putInt(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putString(Context context, String key, String value) {
        try {
            getEditor(context).putString(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putBoolean(Context context, String key, boolean value) {
        try {
            getEditor(context).putBoolean(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
