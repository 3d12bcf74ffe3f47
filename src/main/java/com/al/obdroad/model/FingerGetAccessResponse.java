/*
 * Gson fills this reply from JSON and the getters return it unchanged; status and message use the
 * capitalised keys "Status" and "Message", so a lower-case key in the reply would not map to them.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the fingerprint access lookup.
 */
public class FingerGetAccessResponse {

    @SerializedName("Status")
    @Expose
    private String status;

    @SerializedName("Message")
    @Expose
    private String message;

    /**
     * A primitive, so a reply without "hadPin" reads as false rather than null.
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
}
