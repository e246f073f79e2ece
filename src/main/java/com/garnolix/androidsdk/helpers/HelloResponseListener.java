/*
 * Records how long one server's /hello took and wakes the thread that waits on the shared
 * requestQueue's monitor.
 */
package com.garnolix.androidsdk.helpers;

import com.android.volley.Response;

import java.util.List;

/**
 * Records how long one server's /hello took, then lets pingServers send the next one.
 */
class HelloResponseListener implements Response.Listener<String> {
    final SpeedTest2 speedTest;
    final List<SpeedTest2.Server> servers;
    final int index;
    final long startTime;

    HelloResponseListener(SpeedTest2 speedTest, List<SpeedTest2.Server> servers, int index, long startTime) {
        this.speedTest = speedTest;
        this.servers = servers;
        this.index = index;
        this.startTime = startTime;
    }

    @Override
    public void onResponse(String response) {
        // Wall-clock milliseconds from startTime, taken when the request was sent; index picks the
        // server in the shared list.
        servers.get(index).setPing(System.currentTimeMillis() - startTime);
        // notify needs requestQueue's monitor held; without this block it throws
        // IllegalMonitorStateException.
        synchronized (speedTest.requestQueue) {
            speedTest.requestQueue.notify();
        }
    }
}
