package com.al.obdroad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body of the initial device lookup.
 */
public class ImeiRequest {

    @SerializedName("imei")
    @Expose
    private String imei;

    public void setImei(String imei) {
        this.imei = imei;
    }
}
