/*
 * One error-history record, serialized by Gson under the JSON keys given in the annotations. It
 * ties an error code and type to the device, user, vehicle number, time and place. Every field
 * carries @Expose, so all of them stay included even when Gson is built to skip fields without it.
 * Only some fields have getters, so the rest are write-only from Java.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HistoryDetails {

    @SerializedName("address")
    @Expose
    private String address;

    /**
     * Kept as a String, so the time format is whatever the caller passes in and is sent unchanged.
     */
    @SerializedName("dateTime")
    @Expose
    private String dateTime;

    @SerializedName("deviceId")
    @Expose
    private String deviceId;

    @SerializedName("deviceModel")
    @Expose
    private String deviceModel;

    @SerializedName("errorCode")
    @Expose
    private String errorCode;

    @SerializedName("errorType")
    @Expose
    private String errorType;

    /**
     * A primitive int, so it is 0 when setId is never called or when the key is missing on
     * deserialization.
     */
    @SerializedName("id")
    @Expose
    private int id;

    /**
     * Latitude and longitude are both Strings, so they go out as JSON strings, not numbers, with
     * the caller's precision kept as given.
     */
    @SerializedName("latitude")
    @Expose
    private String latitude;

    @SerializedName("longitude")
    @Expose
    private String longitude;

    @SerializedName("osVersion")
    @Expose
    private String osVersion;

    @SerializedName("userId")
    @Expose
    private String userId;

    /**
     * Set through setVinNumber and read back through getVinNumber. No format check is applied.
     */
    @SerializedName("vinNumber")
    @Expose
    private String vinNumber;

    public String getAddress() {
        return address;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getVinNumber() {
        return vinNumber;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVinNumber(String vinNumber) {
        this.vinNumber = vinNumber;
    }
}
