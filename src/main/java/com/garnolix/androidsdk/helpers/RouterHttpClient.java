package com.garnolix.androidsdk.helpers;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.garnolix.androidsdk.GarnoLixCallback;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Fetches a page of the router's web interface with a GET through Volley. The callback, on the
 * main thread, gets what the router answered, whatever the status code (a login page often
 * comes with 401), or null when no HTTP answer came.
 */
public class RouterHttpClient {

    /**
     * What the router answered at url. Header names are case-insensitive.
     */
    public static class RouterHttpResponse {
        public final String url;
        public final int statusCode;
        public final Map<String, String> headers;
        public final String body;

        public RouterHttpResponse(String url, int statusCode, Map<String, String> headers, String body) {
            this.url = url;
            this.statusCode = statusCode;
            this.headers = headers;
            this.body = body;
        }
    }

    private final RequestQueue requestQueue;

    public RouterHttpClient(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public void fetch(final String url, final GarnoLixCallback<RouterHttpResponse> callback) {
        // Volley treats a status outside 2xx as an error, but still hands over the answer.
        Response.ErrorListener onError = error -> callback.onResponse(
                error.networkResponse == null ? null : toResponse(url, error.networkResponse));
        Request<RouterHttpResponse> request = new Request<RouterHttpResponse>(Request.Method.GET, url, onError) {
            @Override
            protected Response<RouterHttpResponse> parseNetworkResponse(NetworkResponse response) {
                return Response.success(toResponse(url, response), null);
            }

            @Override
            protected void deliverResponse(RouterHttpResponse response) {
                callback.onResponse(response);
            }
        };
        // Each fetch asks what the router serves now.
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    private static RouterHttpResponse toResponse(String url, NetworkResponse response) {
        String body;
        try {
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            body = new String(response.data);
        }
        return new RouterHttpResponse(url, response.statusCode, response.headers, body);
    }
}
