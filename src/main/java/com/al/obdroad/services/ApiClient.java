/*
 * Sends HTTP calls through the app-wide Volley queue in three forms: form-encoded text, a JSON
 * object and a JSON array. Each outcome reaches a RestResponseListener as a RestSingleResponseDto
 * tagged with the caller's service identifier. Success is reported as code 200. An error with an
 * HTTP response carries that status and body, and an error without one, or an exception while
 * building the request, is reported as 600. Requests carry app name and version headers plus the
 * stored session id, which saveSessionId encrypts into preferences and getSessionId decrypts on
 * each header build; every request is tried once, with no retries.
 */
package com.al.obdroad.services;

import security.crypto.aes.util.CryptoHelper;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import app.network.JsonArrayRequest;
import app.network.JsonObjectRequest;
import app.network.StringRequest;

import com.al.obdroad.AldaApplication;
import com.al.obdroad.listener.RestResponseListener;
import com.al.obdroad.model.RestSingleResponseDto;
import com.al.obdroad.prefs.SharedPrefs;
import com.al.obdroad.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {

    /**
     * Builds the Authorization value for service 139. It takes the current UTC time to the minute,
     * as twelve digits, appends a fixed suffix and encrypts the result with CryptoHelper using a
     * fixed key and vector. Because the time is cut to minutes, calls within the same minute get
     * the same token. Any exception yields an empty token instead of a failed request.
     */
    private static String buildAuthToken() {

        // English digits whatever the device language, as the server reads them.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
        // UTC keeps the timestamp the same whatever time zone the device uses.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String token = "";
        try {
            String timestamp = sdf.format(new Date());

            CryptoHelper cryptoHelper = new CryptoHelper();
            token = cryptoHelper.encrypt(timestamp + "YOUR_AUTH_TOKEN_SECRET", "YOUR_AES_KEY", "YOUR_AES_IV");

            // Line breaks in the encrypted text are removed so the token fits in one header value.
            token = token.replace("\n", "");
        } catch (Exception e) {
            e.printStackTrace();
            token = "";
        }

        return token;
    }

    /**
     * Returns "" when no session is stored. If decryption throws, the stored value is returned
     * unchanged.
     */
    private static String getSessionId() {
        String prefSessionId = SharedPrefs.getString(AldaApplication.getInstance(), "current_session_id", "");
        String sessionId = prefSessionId;

        // An empty value means no session, so nothing is decrypted.
        if(prefSessionId.equals("")) {
            return sessionId;
        }

        // Decryption reads the same preference entries that saveSessionId encrypts with, so the
        // key and vector must stay unchanged between saving and reading.
        String aesLocalKey = SharedPrefs.getString(AldaApplication.getInstance(), "aes_local_key", "");
        String aesLocalVector = SharedPrefs.getString(AldaApplication.getInstance(), "aes_local_vector", "");

        try {

            CryptoHelper cryptoHelper = new CryptoHelper();

            sessionId = cryptoHelper.decrypt(prefSessionId, aesLocalKey, aesLocalVector);


        } catch (Exception e) {
            e.printStackTrace();
        }

        return sessionId;
    }

    /**
     * Sends a request whose params map is form-encoded as the body and reports the outcome to
     * listener, which may be null. A single result object is filled in by whichever callback runs.
     * synchronized covers only building and queueing the request; the callbacks run later, after
     * this method has returned.
     */
    public synchronized void requestString(final String url, int method, final int serviceIdentifier, final Map<String, String> params,
                                           final RestResponseListener listener) {
        final RestSingleResponseDto result = new RestSingleResponseDto();
        result.setServiceIdentifier(serviceIdentifier);

        try {
            Request<String> stringRequest = new StringRequest(method, url,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            // On this path the listener always sees 200, whatever success status
                            // the server actually sent.
                            result.setCode(200);
                            result.setContent(response);
                            if (listener != null) {
                                listener.onSuccess(result);
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A null networkResponse means no HTTP reply arrived at all, for
                            // example a timeout or no connection, so the client-side code 600 is
                            // used and no content is set.
                            if (error.networkResponse != null) {
                                String responseBody = "";
                                if (error.networkResponse.data != null) {
                                    // The body bytes are decoded with the platform default
                                    // charset.
                                    responseBody = new String(error.networkResponse.data);
                                }
                                // For an HTTP error, both the status and the body text reach the
                                // listener through onFailure.
                                result.setContent(responseBody);
                                result.setCode(error.networkResponse.statusCode);
                                if (listener != null) {
                                    listener.onFailure(result);
                                }
                            } else {
                                result.setCode(600);
                                if (listener != null) {
                                    listener.onFailure(result);
                                }
                            }
                        }
                    }) {

                @Override
                public String getBodyContentType() {
                    // Volley sends this as the body's content type; getParams below supplies the
                    // map that is encoded into that body.
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("appName", "E-Diagnostics");
                    headers.put("Version", AppUtils.getVersion());
                    // Unlike the JSON calls, this always sends jsessionid, with an empty value
                    // when no session is stored.
                    headers.put("jsessionid", getSessionId());
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    // The caller's map is what becomes the form body.
                    return params;
                }
            };

            // 500000 ms is a 500-second timeout, and with 0 retries the request is tried only
            // once.
            int socketTimeout = 500000;

            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

            stringRequest.setRetryPolicy(policy);
            // Adding String request to request queue
            AldaApplication.getInstance().addToRequestQueue(stringRequest);
        } catch (Exception e) {
            // Failures while building or queueing are reported at once on the caller's thread,
            // before this method returns, with the exception message as content.
            result.setContent(e.getMessage());
            result.setCode(600);
            if (listener != null) {
                listener.onFailure(result);
            }
            e.printStackTrace();
        }
    }

    /**
     * Stores the session id after encryption with the local key and vector from preferences.
     * getSessionId reads it back by decryption with the same pair. On an exception nothing is
     * stored and the previous value remains.
     */
    public static void saveSessionId(String sessionId) {
        try {
            String aesLocalKey = SharedPrefs.getString(AldaApplication.getInstance(), "aes_local_key","");
            String aesLocalVector = SharedPrefs.getString(AldaApplication.getInstance(), "aes_local_vector", "");
            CryptoHelper cryptoHelper = new CryptoHelper();
            String encodedSessionId = cryptoHelper.encrypt(sessionId, aesLocalKey, aesLocalVector);
            // Only the encrypted form is written; getSessionId reverses it each time a request
            // builds its headers.
            SharedPrefs.putString(AldaApplication.getInstance(), "current_session_id",encodedSessionId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * params must be a JSON object in text form. If it does not parse, the JSONException is caught
     * below and the listener gets 600 straight away. A non-null sessionId argument is sent as the
     * SESSION cookie, which is separate from the stored jsessionid.
     */
    public synchronized void requestJsonObject(String url, int method, final String sessionId, String params,
                                               final int serviceIdentifier, final RestResponseListener listener) {

        final RestSingleResponseDto result = new RestSingleResponseDto();
        result.setServiceIdentifier(serviceIdentifier);

        try {
            final JSONObject jsonObject = new JSONObject(params);

            Request<JSONObject> jsonRequest = new JsonObjectRequest(method, url, jsonObject,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            result.setCode(200);
                            result.setResponseJson(response);
                            if (listener != null) {
                                listener.onSuccess(result);
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            if (error.networkResponse != null) {
                                String responseBody = "";
                                if (error.networkResponse.data != null) {
                                    responseBody = new String(error.networkResponse.data);
                                }
                                result.setContent(responseBody);
                                result.setCode(error.networkResponse.statusCode);
                                if (listener != null) {
                                    listener.onFailure(result);
                                }
                            } else {
                                result.setCode(600);
                                if (listener != null) {
                                    listener.onFailure(result);
                                }
                            }
                        }
                    }
            ) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");

                    if (sessionId != null) {
                        headers.put("Cookie", "SESSION=" + sessionId);
                    }

                    headers.put("appName", "E-Diagnostics");
                    headers.put("Version", AppUtils.getVersion());

                    try {
                        // The stored session is sent as jsessionid unless it is null or empty, or
                        // the service is 138. getSessionId runs up to three times here, and each
                        // call reads preferences and decrypts again.
                        if (!(getSessionId() == null) && !(getSessionId().equals("")) && serviceIdentifier != 138) {
                            headers.put("jsessionid", getSessionId());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only service 139 carries the time-based Authorization token and the ClientID
                    // header.
                    if (serviceIdentifier == 139) {
                        headers.put("Authorization", buildAuthToken());
                        headers.put("ClientID", "Mobility");
                    }

                    return headers;
                }
            };

            // Same single 500-second attempt as requestString.
            int socketTimeout = 500000;

            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

            jsonRequest.setRetryPolicy(policy);

            // Adding request to request queue
            AldaApplication.getInstance().addToRequestQueue(jsonRequest);
        } catch (Exception e) {
            result.setContent(e.getMessage());
            result.setCode(600);
            if (listener != null) {
                listener.onFailure(result);
            }
            e.printStackTrace();
        }
    }

    /**
     * Works like requestJsonObject but expects a JSON array reply, which it stores with
     * setResponseArray. Its headers differ: the content type is form-urlencoded, there are no
     * service 138 or 139 cases, and the timeout is 60 seconds.
     */
    public synchronized void requestJsonArray(String url, int method, final String sessionId, String params,
                                              final int serviceIdentifier, final RestResponseListener listener) {
        final RestSingleResponseDto result = new RestSingleResponseDto();
        result.setServiceIdentifier(serviceIdentifier);

        try {
            // The params text is still parsed as a JSON object and sent as the request body; only
            // the reply is an array.
            final JSONObject jsonObject = new JSONObject(params);

            Request<JSONArray> jsonRequest = new JsonArrayRequest(method, url, jsonObject,
                    new Response.Listener<JSONArray>() {

                        @Override
                        public void onResponse(JSONArray response) {
                            result.setCode(200);
                            result.setResponseArray(response);
                            if (listener != null) {
                                listener.onSuccess(result);
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            if (error.networkResponse != null) {
                                String responseBody = "";
                                if (error.networkResponse.data != null) {
                                    responseBody = new String(error.networkResponse.data);
                                }
                                result.setContent(responseBody);
                                result.setCode(error.networkResponse.statusCode);
                                if (listener != null) {
                                    listener.onFailure(result);
                                }
                            } else {
                                result.setCode(600);
                                if (listener != null) {
                                    listener.onFailure(result);
                                }
                            }
                        }
                    }
            ) {

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

                    if (sessionId != null) {
                        headers.put("Cookie", "SESSION=" + sessionId);
                    }

                    headers.put("appName", "E-Diagnostics");
                    headers.put("Version", AppUtils.getVersion());

                        // jsessionid is left out when the stored session is empty.
                        if (!getSessionId().equals("")) {
                            headers.put("jsessionid", getSessionId());
                        }


                    return headers;
                }
            };

            int socketTimeout = 60000;

            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonRequest.setRetryPolicy(policy);
            // Adding request to request queue
            AldaApplication.getInstance().addToRequestQueue(jsonRequest);
        } catch (Exception e) {
            result.setContent(e.getMessage());
            result.setCode(600);
            if (listener != null) {
                listener.onFailure(result);
            }
            e.printStackTrace();
        }
    }
}
