/*
 * Volley string request for a StatusFetchTask that carries an optional UTF-8 body and extra
 * headers.
 */
package com.garnolix.androidsdk.tasks.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

class StatusFetchRequest extends StringRequest {
    final StatusFetchTask task;
    final String body;
    final Map<String, String> extraHeaders;

    StatusFetchRequest(StatusFetchTask task, int method, String url, Response.Listener<String> responseListener, Response.ErrorListener errorHandler, String body, Map<String, String> extraHeaders) {
        super(method, url, responseListener, errorHandler);
        this.task = task;
        this.body = body;
        this.extraHeaders = extraHeaders;
    }

    @Override
    public byte[] getBody() {

        // Stays null when there is no body, so the request goes out without one.
        byte[] data = null;
        try {
            if (body != null) {
                data = body.getBytes("utf-8");
            }
            return data;
        } catch (UnsupportedEncodingException uee) {

        }
        return null;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copies StringRequest's headers into a new map, then lets extraHeaders win on any key
        // present in both.
        Map<String, String> basic = new HashMap<String, String>(super.getHeaders());
        basic.putAll(extraHeaders);
        return basic;
    }
}
