/*
 * Gson maps a JSON reply onto this object. It reads the status text, a numeric response code and a
 * list of live-data entries, and each entry carries a description, command, formula and unit. The
 * class has only getters, so every value comes from deserialization.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CmdDataDetails {

    @SerializedName("status")
    private String status;

    @SerializedName("response_code")
    private int response_code;

    /**
     * The field and the nested type share the name LiveData, and the JSON key "LiveData" must
     * match that case exactly. The getter returns null when the key is absent.
     */
    @SerializedName("LiveData")
    private List<LiveData> LiveData;

    /**
     * A single entry of the LiveData array, filled field by field from the keys named in its
     * annotations.
     */
    public static class LiveData{
        @SerializedName("desc")
        private String desc;

        @SerializedName("command")
        private String command;

        @SerializedName("formula")
        private String formula;

        @SerializedName("unit")
        private String unit;

        public String getCommand() {
            return command;
        }

        public String getDesc() {
            return desc;
        }

        public String getFormula() {
            return formula;
        }

        public String getUnit() {
            return unit;
        }
    }

    public List<LiveData> getLiveData() {
        return LiveData;
    }

    public int getResponseCode() {
        return response_code;
    }

    public String getStatus() {
        return status;
    }
}
