package com.garnolix.androidsdk.tasks.network;

import com.garnolix.androidsdk.helpers.SsdpDiscovery;

import java.util.List;

/**
 * Hands each SSDP response to the RouterDetailsTask. A matching response stops the search, so the
 * scan only runs out when no response matched, and then the task ends as failed.
 */
class RouterDetailsListener implements SsdpDiscovery.Listener {
    final RouterDetailsTask task;

    RouterDetailsListener(RouterDetailsTask task) {
        this.task = task;
    }

    @Override
    public void onResponse(SsdpDiscovery.SsdpResponse response) {
        task.handleDiscovery(response);
    }

    @Override
    public void onFinished(List<SsdpDiscovery.SsdpResponse> responses) {
        task.finish(false);
    }
}
