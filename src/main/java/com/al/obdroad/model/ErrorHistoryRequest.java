/*
 * Request body that wraps a list of HistoryDetails records under the JSON key "errorHistory" for
 * Gson to serialize.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ErrorHistoryRequest {
    @SerializedName("errorHistory")
    @Expose
    private ArrayList<HistoryDetails> errorHistory;

    public void setErrorHistory(ArrayList<HistoryDetails> errorHistory) {
        this.errorHistory = errorHistory;
    }
}
