/*
 * Built through setters and written out by Gson, it sends the same device fields as the PIN
 * authentication body, with an access status in place of the PIN. Every value is a string, set by
 * the caller in whatever form the server expects.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body of the fingerprint verification service.
 */
public class FingerVerifyRequest {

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
     * The only field not shared with PinAuthRequest; it stays null unless setAccessStatus is
     * called.
     */
    @SerializedName("accessStatus")
    @Expose
    private String accessStatus;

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

    public void setAccessStatus(String accessStatus) {
        this.accessStatus = accessStatus;
    }
}
