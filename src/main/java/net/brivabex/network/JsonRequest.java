/*
 * A Volley JSON object request that merges two header sets from HeaderBuilder each time its
 * headers are asked for.
 */
package net.brivabex.network;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import net.brivabex.header.HeaderBuilder;

import org.json.JSONObject;

/**
 * A JSON request that identifies the app and the device to the server through its headers.
 */
public class JsonRequest extends JsonObjectRequest {
    private final Context context;

    public JsonRequest(Context context, int method, String url, JSONObject body,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
        // Keeps the application context, so a pending request holds no activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>(HeaderBuilder.getUserAgentHeader(context));
        // Added second, so on a shared key the secure header wins over the user agent one.
        headers.putAll(HeaderBuilder.getSecureHeaders(context));
        return headers;
    }
}
