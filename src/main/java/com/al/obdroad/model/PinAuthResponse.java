/*
 * Gson fills these six strings from the reply and the getters return them unchanged; only status
 * and message use capitalised keys, and the JWT is kept as opaque text.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the PIN authentication and device registration services.
 */
public class PinAuthResponse {

    @SerializedName("Status")
    @Expose
    private String status;

    @SerializedName("Message")
    @Expose
    private String message;

    @SerializedName("empId")
    @Expose
    private String empId;

    @SerializedName("registeredPn")
    @Expose
    private String registeredPn;

    @SerializedName("jwt")
    @Expose
    private String jwt;

    /**
     * Read from the key "url", the same key HadPinResponse maps to its update URL.
     */
    @SerializedName("url")
    @Expose
    private String updateUrl;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getEmpId() {
        return empId;
    }

    public String getRegisteredPn() {
        return registeredPn;
    }

    public String getJwt() {
        return jwt;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }
}
