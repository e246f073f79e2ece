/*
 * Handles a successful SOAP reply for one action. It wraps the action name, the response body and
 * the current uptime in a RouterInfo, appends that to the task's results, and asks the task to
 * send the next pending command.
 */
package com.garnolix.androidsdk.tasks.network;

import com.android.volley.Response;

import android.os.SystemClock;

import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.helpers.RouterInfoParser;

class RouterDetailsResponseHandler implements Response.Listener<String> {
    final RouterDetailsTask task;
    final String actionName;

    RouterDetailsResponseHandler(RouterDetailsTask task, String actionName) {

        this.task = task;
        this.actionName = actionName;
    }

    @Override
    public void onResponse(String response) {
        Logger.debug("RouterDetailsTask", "onResponse");

        RouterInfoParser.RouterInfo routerInfo =
                new RouterInfoParser.RouterInfo(actionName, response, SystemClock.uptimeMillis());

        task.results.add(routerInfo);
        task.sendNextCommand();
    }
}
