/*
 * Handles one HTTP probe of the router. Callbacks that arrive after the task has finished are
 * ignored, and a cancelled task finishes with false. A null response moves on to the next port,
 * while any other response goes to the listener and ends the task with success.
 */
package com.garnolix.androidsdk.tasks.network;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.helpers.RouterHttpClient;

class RouterHttpCallback extends GarnoLixCallback<RouterHttpClient.RouterHttpResponse> {
    final RouterHttpTask task;
    final StringBuilder url;

    RouterHttpCallback(RouterHttpTask task, StringBuilder url) {
        this.task = task;
        this.url = url;
    }

    @Override
    public void onResponse(RouterHttpClient.RouterHttpResponse response) {
        if (task.isFinished()) {
            return;
        }
        if (task.isCancelled()) {
            task.finish(false);
            return;
        }


        if (response == null) {
            Logger.debug("RouterHTTPTask", "Fail on", url.toString());
            task.tryNextPort();
        } else {
            Logger.debug("RouterHTTPTask", "Success on", url.toString());
            task.getListener().onRouterHttpResponse(response);
            task.finish(true);
        }
    }
}
