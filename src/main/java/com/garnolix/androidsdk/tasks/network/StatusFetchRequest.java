package com.garnolix.androidsdk.tasks.network;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

class StatusFetchRequest extends f.a.a.a.m_2 {
    final StatusFetchTask task;
     final String body;
    final Map extraHeaders;

    StatusFetchRequest(StatusFetchTask task, int method, String url, f.a.a.t_2.b_2 responseListener, f.a.a.t_2.a_2 errorHandler, String body, Map extraHeaders) {
        super(method, url, responseListener, errorHandler);
        this.task = task;
        this.body = body;
        this.extraHeaders = extraHeaders;
    }

    /**
     * Returns null when there is no body, and also when UTF-8 encoding fails.
     */
    @Override
    public byte[] b() {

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
    public Map<String, String> f() {
        // Copies the base map, then adds extraHeaders. On a shared name, the extraHeaders value
        // wins.
        Map<String, String> basic = new HashMap<String, String>(super.f());
        basic.putAll(extraHeaders);
        return basic;
    }
}
