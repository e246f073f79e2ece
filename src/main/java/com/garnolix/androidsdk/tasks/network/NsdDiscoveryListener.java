package com.garnolix.androidsdk.tasks.network;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.helpers.NsdWrapper;

import java.util.Set;

/**
 * Stores the services the discovery resolved in the task and finishes it; a cancelled task
 * finishes with false.
 */
class NsdDiscoveryListener extends GarnoLixCallback<Set<NsdWrapper.NsdServiceInfoHolder>> {
    private final NsdDiscoveryTask task;

    NsdDiscoveryListener(NsdDiscoveryTask task) {
        this.task = task;
    }

    @Override
    public void onResponse(Set<NsdWrapper.NsdServiceInfoHolder> response) {
        task.discoveredServices = response;
        task.finish(!task.isCancelled());
    }
}
