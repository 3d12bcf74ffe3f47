/*
 * Gson turns the six values set here into the JSON body of a PIN login; with no getters, the
 * object only travels outward.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body of the PIN authentication service.
 */
public class PinAuthRequest {

    @SerializedName("imei")
    @Expose
    private String imei;

    @SerializedName("apiKey")
    @Expose
    private String apiKey;

    @SerializedName("platform")
    @Expose
    private String platform;

    @SerializedName("version")
    @Expose
    private String version;

    @SerializedName("deviceModel")
    @Expose
    private String deviceModel;

    /**
     * Kept as a string, so a PIN with leading zeros such as "0042" is sent as all four characters
     * instead of as the number 42.
     */
    @SerializedName("pin")
    @Expose
    private String pin;

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
