/*
 * Delivers one successful status fetch. While holding the task's lock, it passes the response to
 * the listener once for each IP in targetsByUrl for this URL, then calls onFetchDone. A cancelled
 * task skips the listener and only calls onFetchDone.
 */
package com.garnolix.androidsdk.tasks.network;

import com.android.volley.Response;

import com.garnolix.androidsdk.helpers.Logger;

import java.util.Set;

class StatusFetchResponseListener implements Response.Listener<String> {
    final StatusFetchTask task;
    final String url;

    StatusFetchResponseListener(StatusFetchTask task, String url) {
        this.task = task;
        this.url = url;
    }

    @Override
    public void onResponse(String response) {
        Logger.debug("StatusObjectFetchTask", "Hit for: " + url);

        synchronized (task) {
            Logger.verbose("StatusObjectFetchTask", "response", response);
            if (!task.isCancelled()) {
                // Several IPs can share one URL, so a single response is reported once for each of
                // them.
                Set<String> ipsToNotify = task.targetsByUrl.get(url);

                for (String ip : ipsToNotify) {
                    task.getListener().onStatusObject(ip, response, url);
                }
                task.onFetchDone();

            }else{
                task.onFetchDone();
            }
        }
    }
}
