/*
 * Gson maps one master-data row onto this object, and every field is a String. A row ties an error
 * code and component to a description, options, a check step and the yes or no results that follow
 * it. It also holds a reaction, a flow step number, a performance id, a delete flag, a user type,
 * a fuel system and a live command. Screen content comes as an image, HD and NB image variants, a
 * base text and texts suffixed HI, KN, TN, ML and TE. Some fields also have setters, so a row can
 * be built or edited in code after parsing.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.SerializedName;

public class MasterDataDetails {

    /**
     * Each key below must match the JSON exactly, including case, or the field stays null.
     */
    @SerializedName("errorCode")
    private String errorCode;

    @SerializedName("component")
    private String component;

    @SerializedName("errorDescription")
    private String errorDescription;

    @SerializedName("options")
    private String options;

    /**
     * Together with resultYes and resultNo, holds the check text and the text for each answer,
     * read through the matching getters.
     */
    @SerializedName("checking")
    private String checking;

    @SerializedName("resultYes")
    private String resultYes;

    @SerializedName("resultNo")
    private String resultNo;

    @SerializedName("reaction")
    private String reaction;

    /**
     * Stored as a String, so comparing two values as text orders "10" before "2". A numeric order
     * needs parsing first.
     */
    @SerializedName("flowStepNo")
    private String flowStepNo;

    @SerializedName("performanceId")
    private String performanceId;

    /**
     * Base image reference. The HD and NB variants below have getters but no setters, so they are
     * filled only by Gson.
     */
    @SerializedName("screenContentImage")
    private String screenContentImage;

    @SerializedName("screenContentText")
    private String screenContentText;

    @SerializedName("screenContentImageHD")
    private String screenContentImageHD;

    @SerializedName("screenContentImageNB")
    private String screenContentImageNB;

    /**
     * The suffixed text variants HI, KN, TN, ML and TE sit beside screenContentText. They can be
     * read but not set from Java, so they hold only what deserialization put there.
     */
    @SerializedName("screenContentTextHI")
    private String screenContentTextHI;

    @SerializedName("screenContentTextKN")
    private String screenContentTextKN;

    @SerializedName("screenContentTextTN")
    private String screenContentTextTN;

    @SerializedName("screenContentTextML")
    private String screenContentTextML;

    @SerializedName("screenContentTextTE")
    private String screenContentTextTE;

    /**
     * A String rather than a boolean, so its value is kept exactly as it arrived in the JSON.
     */
    @SerializedName("delflag")
    private String delflag;

    @SerializedName("userType")
    private String userType;

    @SerializedName("fuelSystem")
    private String fuelSystem;

    /**
     * Plain text carried with the row and read back through getLiveCmd. No parsing happens here.
     */
    @SerializedName("liveCmd")
    private String liveCmd;

    public String getChecking() {
        return checking;
    }

    public void setChecking(String checking) {
        this.checking = checking;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getDelflag() {
        return delflag;
    }

    public void setDelflag(String delflag) {
        this.delflag = delflag;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getFlowStepNo() {
        return flowStepNo;
    }

    public void setFlowStepNo(String flowStepNo) {
        this.flowStepNo = flowStepNo;
    }

    public String getFuelSystem() {
        return fuelSystem;
    }

    public void setFuelSystem(String fuelSystem) {
        this.fuelSystem = fuelSystem;
    }

    public String getLiveCmd() {
        return liveCmd;
    }

    public void setLiveCmd(String liveCmd) {
        this.liveCmd = liveCmd;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getPerformanceId() {
        return performanceId;
    }

    public void setPerformanceId(String performanceId) {
        this.performanceId = performanceId;
    }

    public String getResultNo() {
        return resultNo;
    }

    public void setReaction(String reaction) {
        this.reaction = reaction;
    }

    public String getResultYes() {
        return resultYes;
    }

    public void setResultNo(String resultNo) {
        this.resultNo = resultNo;
    }

    public String getScreenContentImage() {
        return screenContentImage;
    }

    public void setResultYes(String resultYes) {
        this.resultYes = resultYes;
    }

    public String getScreenContentImageHD() {
        return screenContentImageHD;
    }

    public void setScreenContentImage(String screenContentImage) {
        this.screenContentImage = screenContentImage;
    }

    public String getScreenContentImageNB() {
        return screenContentImageNB;
    }

    public void setScreenContentText(String screenContentText) {
        this.screenContentText = screenContentText;
    }

    public String getScreenContentText() {
        return screenContentText;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getScreenContentTextHI() {
        return screenContentTextHI;
    }

    public String getScreenContentTextKN() {
        return screenContentTextKN;
    }

    public String getScreenContentTextML() {
        return screenContentTextML;
    }

    public String getScreenContentTextTE() {
        return screenContentTextTE;
    }

    public String getScreenContentTextTN() {
        return screenContentTextTN;
    }

    public String getUserType() {
        return userType;
    }

    public String getReaction() {
        return reaction;
    }
}
