/*
 * Stores the current user's role as one of three fixed strings through the shared preferences
 * wrapper, using instance setters on an activity base class. The static getter reads through the
 * application instance, so it works without any activity.
 */
package com.al.obdroad.interfaces;

import com.al.obdroad.AldaApplication;
import com.al.obdroad.activity.BaseActivity;
import com.al.obdroad.prefs.SharedPrefs;

/**
 * Every setter overwrites "user_role"; getUserRole reads it, and returns "free_user"
 * when the key is unset.
 */
public abstract class RoleManagement extends BaseActivity implements RoleHolder {

    public void setServiceEngineerRole() {
        SharedPrefs.putString(this, "user_role","al_service_eng");
    }

    public void setTrainedUserRole() {
        SharedPrefs.putString(this, "user_role","al_trained_user");
    }

    public void setFreeUserRole() {
        SharedPrefs.putString(this, "user_role","free_user");
    }

    public static String getUserRole() {
        return SharedPrefs.getString(AldaApplication.getInstance(),"user_role","free_user");
    }
}
