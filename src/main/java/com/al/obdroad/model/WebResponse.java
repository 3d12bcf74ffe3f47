package com.al.obdroad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Generic server reply. Uses the capitalised "Status"/"Message" keys of the server's generic
 * replies, so a body that lacks lower-case "status" (e.g. a country-list error) parses here.
 */
public class WebResponse {

    @SerializedName("Status")
    @Expose
    private String status;

    @SerializedName("Message")
    @Expose
    private String message;

    @SerializedName("url")
    @Expose
    private String link;

    @SerializedName("registerAccess")
    @Expose
    private boolean registerAccess;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getLink() {
        return link;
    }

    public boolean isRegisterAccess() {
        return registerAccess;
    }
}
