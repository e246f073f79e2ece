/*
 * Counts a failed status fetch as done. It logs the URL and calls onFetchDone while holding the
 * task's lock, the same lock the response listener holds.
 */
package com.garnolix.androidsdk.tasks.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.garnolix.androidsdk.helpers.Logger;

class StatusFetchErrorListener implements Response.ErrorListener {
    final StatusFetchTask task;
    final String url;

    StatusFetchErrorListener(StatusFetchTask task, String url) {
        this.task = task;
        this.url = url;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.debug("StatusObjectFetchTask", "Error for: " + url);

        synchronized (task) {
            task.onFetchDone();
        }
    }
}
