/*
 * Carries one HTTP-style result between callers. It holds the raw content text, an integer tag
 * chosen by whoever builds it, a code, and the body parsed as either an org.json JSONArray or a
 * JSONObject. All values come in through setters.
 */
package com.al.obdroad.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestSingleResponseDto {
    private String content;
    /**
     * An int set by the builder of the object and returned unchanged by getServiceIdentifier,
     * which lets a receiver tell replies apart. It is 0 if never set.
     */
    private int serviceIdentifier;
    /**
     * The array and object slots are filled independently. Whichever one was not set reads back as
     * null.
     */
    private JSONArray responseArray;
    private JSONObject responseJson;
    private int code;

    public String getContent() {
        return content;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setResponseArray(JSONArray responseArray) {
        this.responseArray = responseArray;
    }

    public void setResponseJson(JSONObject responseJson) {
        this.responseJson = responseJson;
    }

    public JSONArray getResponseArray() {
        return responseArray;
    }

    public void setServiceIdentifier(int serviceIdentifier) {
        this.serviceIdentifier = serviceIdentifier;
    }

    public JSONObject getResponseJson() {
        return responseJson;
    }

    public int getServiceIdentifier() {
        return serviceIdentifier;
    }
}
