/*
 * Collects an enrolment form through eleven setters, and Gson writes it as the JSON body, each
 * value as a string under its annotated key. Nothing reads the fields back, so a field whose
 * setter is not called stays null and, under Gson's default settings, is left out of the request.
 * One class carries both user types; which dealer or garage fields get filled is up to the caller.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body of the dealer / mechanic enrolment service.
 */
public class MechanicRegister {

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("userType")
    @Expose
    private String userType;

    /**
     * Sent under "mobileNo", not the "mobileNumber" of the OTP bodies; changing the key changes
     * what the server receives.
     */
    @SerializedName("mobileNo")
    @Expose
    private String mobileNo;

    @SerializedName("countryCode")
    @Expose
    private String countryCode;

    @SerializedName("mailId")
    @Expose
    private String mailId;

    @SerializedName("deviceId")
    @Expose
    private String deviceId;

    @SerializedName("empId")
    @Expose
    private String empId;

    @SerializedName("dealerName")
    @Expose
    private String dealerName;

    @SerializedName("dealerCode")
    @Expose
    private String dealerCode;

    @SerializedName("location")
    @Expose
    private String location;

    @SerializedName("garageName")
    @Expose
    private String garageName;

    public void setName(String name) {
        this.name = name;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setMailId(String mailId) {
        this.mailId = mailId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setEmpId(String empId) {
        this.empId = empId;
    }

    public void setDealerName(String dealerName) {
        this.dealerName = dealerName;
    }

    public void setDealerCode(String dealerCode) {
        this.dealerCode = dealerCode;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setGarageName(String garageName) {
        this.garageName = garageName;
    }
}
