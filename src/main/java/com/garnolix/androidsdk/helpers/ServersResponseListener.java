package com.garnolix.androidsdk.helpers;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Turns the fetched server list (a JSON array of objects with "host") into bestServers and wakes
 * the test thread waiting on the request queue.
 */
class ServersResponseListener implements Response.Listener<String> {
    final SpeedTest2 speedTest;

    ServersResponseListener(SpeedTest2 speedTest) {
        this.speedTest = speedTest;
    }

    @Override
    public void onResponse(String response) {
        List<SpeedTest2.Server> servers = new ArrayList<>();
        try {
            JSONArray list = new JSONArray(response);
            for (int i = 0; i < list.length(); i++) {
                SpeedTest2.Server server = new SpeedTest2.Server();
                server.host = list.getJSONObject(i).getString("host");
                servers.add(server);
            }
        } catch (JSONException e) {
            Logger.debug("SPEED_TEST", "bad server list:", e);
        }
        synchronized (speedTest.requestQueue) {
            speedTest.bestServers = servers;
            speedTest.requestQueue.notify();
        }
    }
}
