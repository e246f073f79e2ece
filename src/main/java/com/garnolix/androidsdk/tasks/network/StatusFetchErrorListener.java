package com.garnolix.androidsdk.tasks.network;

import com.garnolix.androidsdk.helpers.Logger;

class StatusFetchErrorListener implements f.a.a.t_2.a_2 {
    final StatusFetchTask task;
    final String url;

    StatusFetchErrorListener(StatusFetchTask task, String url) {
        this.task = task;
        this.url = url;
    }

    @Override
    public void a(f.a.a.y error) {
        Logger.debug("StatusObjectFetchTask", "Error for: " + url);

        // A failed fetch also counts as done, under the same lock as responses.
        synchronized (task) {
            task.onFetchDone();
        }
    }
}
