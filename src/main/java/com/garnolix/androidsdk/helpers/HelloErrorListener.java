package com.garnolix.androidsdk.helpers;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * A server whose /hello failed keeps no ping; pingServers goes on with the next one.
 */
class HelloErrorListener implements Response.ErrorListener {
    final SpeedTest2 speedTest;

    HelloErrorListener(SpeedTest2 speedTest) {
        this.speedTest = speedTest;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.debug("SPEED_TEST", "hello failed:", error);
        synchronized (speedTest.requestQueue) {
            speedTest.requestQueue.notify();
        }
    }
}
