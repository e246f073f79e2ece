/*
 * Volley string request that posts a SOAP envelope for one WANCommonInterfaceConfig action; the
 * body and the Content-Length header are both computed from the same UTF-8 bytes.
 */
package com.garnolix.androidsdk.tasks.network;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

class SoapRequest extends StringRequest {
    final RouterDetailsTask task;
    final String action;
    final String body;

    SoapRequest(RouterDetailsTask task, int method, String routerLocation, Response.Listener<String> responseListener, Response.ErrorListener errorHandler, String action, String soapDetailsBody) {
        super(method, routerLocation, responseListener, errorHandler);
        this.task = task;
        this.action = action;
        this.body = soapDetailsBody;
    }

    @Override
    public byte[] getBody() {
        byte[] data;
        try {
            data = body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch only exists to
            // satisfy the checked exception and would send an empty body.
            data = "".getBytes();
        }

        return data;
    }

    @Override
    public Map<String, String> getHeaders() {

        // Built fresh on each call, without taking StringRequest's default headers.
        Map<String, String> headers = new HashMap<String, String>();

        headers.put("Content-Type", "text/xml; charset=\"utf-8\"");
        headers.put("User-Agent", "UPnP/1.1");
        // The service URN and the action are joined by '#' and wrapped in double quotes, e.g.
        // "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#GetTotalBytesSent".
        headers.put("SOAPAction", "\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#" + action + "\"");
        headers.put("Cache-Control", "no-cache");
        headers.put("Pragma", "no-cache");
        headers.put("Connection", "close");
        try {
            // Counted in UTF-8 bytes, not chars, so it matches getBody(): "é" is 1 char but 2 bytes.
            headers.put("Content-Length", "" + body.getBytes("UTF-8").length);
        } catch (UnsupportedEncodingException e) {
        }

        return headers;
    }
}
