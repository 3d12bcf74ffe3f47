/*
 * Gson maps the OTP verify reply into six strings read back through getters, with nothing
 * converted. Status and message come from the capitalised keys, and the employee id is keyed
 * "employeeId", unlike the "empId" of the fingerprint and PIN replies.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the OTP verify service.
 */
public class VerifyOtpResponse {

    @SerializedName("Status")
    @Expose
    private String status;

    @SerializedName("Message")
    @Expose
    private String message;

    @SerializedName("employeeId")
    @Expose
    private String employeeId;

    @SerializedName("userName")
    @Expose
    private String userName;

    /**
     * Any key absent from the reply leaves its field null.
     */
    @SerializedName("sessionId")
    @Expose
    private String sessionId;

    @SerializedName("roleName")
    @Expose
    private String roleName;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public String getUserName() {
        return userName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRoleName() {
        return roleName;
    }
}
