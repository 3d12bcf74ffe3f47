/*
 * Gson parses the reply into eight string fields, each under a JSON key equal to its field name.
 * With only getters, the values are fixed once parsed and are read through the matching getter. A
 * key missing from the reply leaves its field null.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the entries service: key material handed out before login.
 */
public class AuthKeysResponse {

    @SerializedName("clientId")
    @Expose
    private String clientId;

    @SerializedName("clientSecret")
    @Expose
    private String clientSecret;

    @SerializedName("secretKey")
    @Expose
    private String secretKey;

    @SerializedName("initVector")
    @Expose
    private String initVector;

    @SerializedName("appIv")
    @Expose
    private String appIv;

    @SerializedName("userInfoIv")
    @Expose
    private String userInfoIv;

    @SerializedName("danlawIv")
    @Expose
    private String danlawIv;

    @SerializedName("feedIv")
    @Expose
    private String feedIv;

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getInitVector() {
        return initVector;
    }

    public String getAppIv() {
        return appIv;
    }

    public String getUserInfoIv() {
        return userInfoIv;
    }

    public String getDanlawIv() {
        return danlawIv;
    }

    public String getFeedIv() {
        return feedIv;
    }
}
