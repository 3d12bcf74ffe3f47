/*
 * Sets up the process-wide application object: it applies the saved language choice at startup and
 * lazily builds one Volley request queue for network calls. The constructor stores `this` in a
 * static field, so `getInstance` returns the object Android created, and only builds its own
 * instance if called before that. `attachBaseContext` installs MultiDex before `onCreate` runs,
 * and `onCreate` then sets the locale.
 */
package com.al.obdroad;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;

import com.al.obdroad.prefs.SharedPrefs;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.Locale;

public class AldaApplication extends Application {
    /**
     * Every request added through `addToRequestQueue` gets this same tag, so all of them can be
     * addressed as one group.
     */
    private static final String requestTag = AldaApplication.class.getCanonicalName();
    private static AldaApplication instance = null;
    private RequestQueue requestQueue;

    public AldaApplication() {
        instance = this;
    }

    public static AldaApplication getInstance() {
        if (instance == null) {
            instance = new AldaApplication();
        }
        return instance;
    }

    private void setAppLocale() {
        // The stored index picks the language code: for example, 3 gives "te". Any value outside 1
        // to 5, including the default 0, keeps "en".
        int langPosition = SharedPrefs.getInt(this, "language_selection", 0);
        String lang = "en";

        switch (langPosition) {
            case 1:
                lang = "ta";
                break;
            case 2:
                lang = "hi";
                break;
            case 3:
                lang = "te";
                break;
            case 4:
                lang = "ml";
                break;
            case 5:
                lang = "kn";
                break;
            case 0:
            default:
                break;
        }

        // Change global locale
        Locale locale = new Locale(lang);
        // Sets the JVM default as well as the resource configuration, so locale-aware formatting
        // matches the chosen language.
        Locale.setDefault(locale);

        Configuration config = getBaseContext().getResources().getConfiguration();
        config.setLocale(locale);

        // Pushes the locale into the base context's resources so that string lookups resolve in
        // the chosen language.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(requestTag);
        getRequestQueue().add(req);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after `super.attachBaseContext` because it needs the base context to be attached.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity is created, so screens start with the chosen language already
        // in place.
        setAppLocale();
    }
}
