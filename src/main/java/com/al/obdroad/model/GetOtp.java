/*
 * Gson writes the four fields set through the setters as the JSON body that asks for an OTP to be
 * sent; with no getters, the object is only ever serialised.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body of the OTP send service.
 */
public class GetOtp {

    /**
     * The key "mobileNumber" matches VerifyOtp, so both OTP steps send the number under one name.
     */
    @SerializedName("mobileNumber")
    @Expose
    private String mobileNumber;

    @SerializedName("countryCode")
    @Expose
    private String countryCode;

    @SerializedName("deviceModel")
    @Expose
    private String deviceModel;

    @SerializedName("deviceId")
    @Expose
    private String deviceId;

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
