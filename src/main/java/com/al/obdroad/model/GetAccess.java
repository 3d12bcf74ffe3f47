/*
 * Request body with one "seed" string for Gson to serialize.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetAccess {
    @SerializedName("seed")
    @Expose
    private String seed;

    public void setSeed(String seed) {
        this.seed = seed;
    }
}
