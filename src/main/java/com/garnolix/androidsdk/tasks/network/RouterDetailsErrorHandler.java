/*
 * Treats a failed SOAP request as done: no result is stored for that action, and RouterDetailsTask
 * moves on to its next pending command.
 */
package com.garnolix.androidsdk.tasks.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class RouterDetailsErrorHandler implements Response.ErrorListener {
    final RouterDetailsTask task;

    RouterDetailsErrorHandler(RouterDetailsTask task) {
        this.task = task;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        task.sendNextCommand();
    }
}
