/*
 * One downloadable file entry, with its name, last-updated time and URL, each mapped from the JSON
 * key of the same name.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.SerializedName;

public class FileDetailsDto {
    @SerializedName("name")
    private String name;
    @SerializedName("lastUpdatedTime")
    private String lastUpdatedTime;
    @SerializedName("url")
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
