/*
 * A Volley request that delivers the response body as a String. It decodes with the charset from
 * the headers and falls back to the platform default charset when that one is not supported. It
 * drops its listener once the request finishes.
 */
package app.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public class StringRequest extends Request<String> {

	private Response.Listener<String> listener;

	public StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
	}

	@Override
	protected void onFinish() {
		super.onFinish();
		// Clearing the listener when the request finishes means the request no longer holds a
		// reference to it.
		listener = null;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data);
		}
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		// Reads the field once into a local, so a response that arrives after onFinish is skipped
		// instead of failing on null.
		Response.Listener<String> listener = this.listener;
		if (listener != null)
			listener.onResponse(response);
	}
}
