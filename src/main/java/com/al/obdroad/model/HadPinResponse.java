/*
 * Gson reads the device lookup reply into these fields and the getters hand them back as received.
 * Nothing is parsed further, so the access expiry stays a string, and only status and message use
 * capitalised keys.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the initial device lookup: whether a PIN is registered for this device.
 */
public class HadPinResponse {

    @SerializedName("Status")
    @Expose
    private String status;

    @SerializedName("Message")
    @Expose
    private String message;

    /**
     * Primitive boolean: a reply without "hadPin" yields false.
     */
    @SerializedName("hadPin")
    @Expose
    private boolean hadPin;

    @SerializedName("serviceId")
    @Expose
    private String serviceId;

    @SerializedName("serviceUrl")
    @Expose
    private String serviceUrl;

    /**
     * The JSON key is "url" while the field and getter say update URL; renaming the field is
     * harmless as long as the annotation keeps the key.
     */
    @SerializedName("url")
    @Expose
    private String updateUrl;

    @SerializedName("accessToken")
    @Expose
    private String accessToken;

    @SerializedName("accessExpiry")
    @Expose
    private String accessExpiry;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public boolean isHadPin() {
        return hadPin;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccessExpiry() {
        return accessExpiry;
    }
}
