/*
 * Registration request body holding a username, mobile, device id, password and pin. There are
 * setters only, so values go in from Java and out through Gson serialization.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RegisterReq {

    @SerializedName("username")
    @Expose
    private String username;

    /**
     * Stored as a String, so leading zeros and a plus sign survive unchanged.
     */
    @SerializedName("mobile")
    @Expose
    private String mobile;

    @SerializedName("imei")
    @Expose
    private String imei;

    /**
     * The password and pin are sent as plain JSON string fields of the request body.
     */
    @SerializedName("password")
    @Expose
    private String password;

    @SerializedName("pin")
    @Expose
    private String pin;

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
