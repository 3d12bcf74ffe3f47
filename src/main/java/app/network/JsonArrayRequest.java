/*
 * A Volley request that decodes the response body with the charset named in its headers, or UTF-8
 * when none is given, and parses it as a JSON array. The optional JSONObject argument is sent as
 * the request body in text form.
 */
package app.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArrayRequest extends JsonRequest<JSONArray> {

    public JsonArrayRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // A null jsonRequest sends no body.
        super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        VolleyError volleyError;
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            volleyError = new VolleyError(e);
        } catch (JSONException je) {
            volleyError = new VolleyError(je);
        }
        // An unknown charset and malformed JSON both end here, as an error response that wraps the
        // cause.
        return Response.error(volleyError);
    }
}
