/*
 * On a failed server-list fetch, only wakes the waiting test thread; bestServers is left as it
 * was, unlike in the success listener.
 */
package com.garnolix.androidsdk.helpers;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Wakes the test thread without servers, so it tries again.
 */
class ServersErrorListener implements Response.ErrorListener {
    final SpeedTest2 speedTest;

    ServersErrorListener(SpeedTest2 speedTest) {
        this.speedTest = speedTest;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.debug("SPEED_TEST", "server list failed:", error);
        // notify() needs the queue's monitor held, and it only wakes a thread already in wait() on
        // that same object.
        synchronized (speedTest.requestQueue) {
            speedTest.requestQueue.notify();
        }
    }
}
