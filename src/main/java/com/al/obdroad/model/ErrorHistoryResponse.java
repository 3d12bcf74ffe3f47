/*
 * Reply to an error-history upload. Only the list of updated ids under the key "Updated_ids" can
 * be read back.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ErrorHistoryResponse {
    @SerializedName("Message")
    private String message;
    @SerializedName("Status")
    private String status;
    @SerializedName("Updated_ids")
    private List<String> updatedIds;

    public List<String> getUpdatedIds() {
        return updatedIds;
    }
}
