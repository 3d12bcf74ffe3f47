/*
 * Gson maps the verification reply into three strings read through getters; status uses the
 * capitalised "Status" key while empId and sessionId keep their field names as keys, and any
 * absent key leaves null.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the fingerprint verification service.
 */
public class FingerVerifyResponse {

    @SerializedName("Status")
    @Expose
    private String status;

    @SerializedName("empId")
    @Expose
    private String empId;

    @SerializedName("sessionId")
    @Expose
    private String sessionId;

    public String getStatus() {
        return status;
    }

    public String getEmpId() {
        return empId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
