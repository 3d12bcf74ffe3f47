/*
 * Gson maps the registration reply onto this object. Only the message and status can be read back.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RegistrationResponse {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("mail")
    @Expose
    private String mail;

    /**
     * "Message" and "Status" are capitalized while "id", "name" and "mail" are not. Gson key
     * matching is case-sensitive, so each must match the reply exactly.
     */
    @SerializedName("Message")
    @Expose
    private String message;

    @SerializedName("Status")
    @Expose
    private String status;

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }
}
