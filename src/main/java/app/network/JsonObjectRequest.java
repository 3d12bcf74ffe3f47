/*
 * A Volley request that decodes the response body with the charset from its headers, or UTF-8 when
 * none is given, and parses it as one JSON object. The optional JSONObject argument becomes the
 * request body as text.
 */
package app.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequest extends JsonRequest<JSONObject> {

    public JsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null jsonRequest means no request body.
        super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        VolleyError volleyError;
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            volleyError = new VolleyError(e);
        } catch (JSONException je) {
            volleyError = new VolleyError(je);
        }
        // Both decoding and parse failures are returned as an error response that wraps the
        // exception.
        return Response.error(volleyError);
    }
}
