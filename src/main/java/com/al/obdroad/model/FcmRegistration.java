/*
 * Carries the push-token registration data out as JSON: callers fill it through the setters, then
 * Gson writes each field under the key named in its annotation. With no getters, the object is
 * write-only from the app's side, and every value is sent as a plain string, the version included.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body of the push-token registration service.
 */
public class FcmRegistration {

    @SerializedName("macAddress")
    @Expose
    private String macAddress;

    @SerializedName("appName")
    @Expose
    private String appName;

    @SerializedName("packageName")
    @Expose
    private String packageName;

    @SerializedName("fcmToken")
    @Expose
    private String fcmToken;

    @SerializedName("deviceId")
    @Expose
    private String deviceId;

    @SerializedName("deviceModel")
    @Expose
    private String deviceModel;

    @SerializedName("platform")
    @Expose
    private String platform;

    @SerializedName("version")
    @Expose
    private String version;

    /**
     * A setter that is never called leaves its field null; with Gson's default settings such a
     * field is left out of the JSON.
     */
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
