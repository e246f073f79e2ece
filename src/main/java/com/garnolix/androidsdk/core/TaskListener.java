package com.garnolix.androidsdk.core;

import com.garnolix.androidsdk.helpers.RouterHttpClient;

import java.util.Map;

import org.json.JSONObject;

/**
 * What the tasks report while they run. Calls come on the thread that produced the value.
 */
public interface TaskListener {
    /**
     * Speeds in Mbit/s; -1 for a phase not measured yet.
     */
    void onSpeedtestProgress(double downloadSpeed, double uploadSpeed);

    void onSpeedtestResult(JSONObject result);

    void onRouterHttpResponse(RouterHttpClient.RouterHttpResponse response);

    void onStatusObject(String ip, String response, String url);

    /**
     * ip -> mac.
     */
    void onArpEntries(Map<String, String> entries);

    /**
     * One ping of a PingBlasterTask: its time in ms, or -1 when it was lost.
     */
    void onPingResult(String address, boolean ipv6, int sequence, long timeMs);
}
