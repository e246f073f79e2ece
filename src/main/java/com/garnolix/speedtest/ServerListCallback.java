package com.garnolix.speedtest;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads the fetched server list (a JSON array of objects with "host") into the test and pings
 * it; a failed fetch, or a list without servers, ends the test in State.ERROR.
 */
class ServerListCallback implements Callback {
    final SpeedTest speedTest;

    ServerListCallback(SpeedTest speedTest) {
        this.speedTest = speedTest;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        speedTest.setState(SpeedTest.State.ERROR);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try (Response answer = response) {
            JSONArray servers = new JSONArray(answer.body().string());
            for (int i = 0; i < servers.length(); i++) {
                speedTest.mServerList.add(servers.getJSONObject(i).getString("host"));
            }
        } catch (JSONException e) {
            speedTest.mServerList.clear();
        }
        if (speedTest.mServerList.isEmpty()) {
            speedTest.setState(SpeedTest.State.ERROR);
            return;
        }
        speedTest.mServerListFromOokla = true;
        speedTest.mLastProgress = SpeedTest.GET_SERVER_LIST_PROGRESS_AMOUNT;
        speedTest.startPingTest();
    }
}
