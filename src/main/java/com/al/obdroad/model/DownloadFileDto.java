/*
 * Gson fills this from a sync reply: a base URL, a sync time and a group of image file entries
 * reached through getObdImages.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.SerializedName;

public class DownloadFileDto {
    @SerializedName("baseURL")
    private String baseURL;

    @SerializedName("synchTime")
    private String synchTime;

    /**
     * Nested FileTypeDto whose data list holds the individual file entries.
     */
    @SerializedName("obdImages")
    private FileTypeDto obdImages;

    public String getBaseURL() {
        return baseURL;
    }

    public FileTypeDto getObdImages() {
        return obdImages;
    }
}
