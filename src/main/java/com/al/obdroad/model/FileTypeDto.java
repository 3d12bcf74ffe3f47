/*
 * Wraps a list of FileDetailsDto entries under the JSON key "data".
 */
package com.al.obdroad.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FileTypeDto {

    @SerializedName("data")
    private ArrayList<FileDetailsDto> data;

    public ArrayList<FileDetailsDto> getData() {
        return data;
    }
}
