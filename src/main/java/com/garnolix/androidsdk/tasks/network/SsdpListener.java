package com.garnolix.androidsdk.tasks.network;

import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.helpers.SsdpDiscovery;

import java.util.ArrayList;
import java.util.List;

/**
 * Ends an SsdpTask's search. The task keeps the responses whose text contains its searchFilter
 * (case-sensitive, anywhere in the reply); a null or empty filter keeps them all.
 */
class SsdpListener implements SsdpDiscovery.Listener {
    final SsdpTask task;

    SsdpListener(SsdpTask task) {
        this.task = task;
    }

    @Override
    public void onResponse(SsdpDiscovery.SsdpResponse response) {
        Logger.verbose("SSDPTask", "response from", response.address);
    }

    @Override
    public void onFinished(List<SsdpDiscovery.SsdpResponse> responses) {
        List<SsdpDiscovery.SsdpResponse> kept = new ArrayList<>();
        for (SsdpDiscovery.SsdpResponse response : responses) {
            if (task.searchFilter == null || response.raw.contains(task.searchFilter)) {
                kept.add(response);
            }
        }
        task.results = kept;
        task.finish(!task.isCancelled());
    }
}
