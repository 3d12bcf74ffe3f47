package com.al.obdroad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the service-data request carrying the adapter key.
 */
public class DanlawKeyResponse {

    @SerializedName("urk")
    @Expose
    private String urk;

    @SerializedName("key")
    @Expose
    private String key;

    public String getUrk() {
        return urk;
    }

    public String getKey() {
        return key;
    }
}
