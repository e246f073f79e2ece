/*
 * Receives the ARP map for an ArpDiscoveryTask, optionally masks each value, stores the map on the
 * task, reports it to the listener and finishes with true; a cancelled task instead finishes with
 * false and the map is dropped.
 */
package com.garnolix.androidsdk.tasks.network;

import com.garnolix.androidsdk.GarnoLixCallback;

import java.util.Map;

class ArpResponseCallback extends GarnoLixCallback<Map<String, String>> {
    final ArpDiscoveryTask task;

    ArpResponseCallback(ArpDiscoveryTask task) {

        this.task = task;
    }

    @Override
    public void onResponse(Map<String, String> response) {
        if (task.isCancelled()) {
            task.finish(false);
            return;
        }

        if (task.settings.shouldMaskMacAddresses()) {
            // keep only the vendor prefix of each MAC address
            for (String mac : response.keySet()) {
                // Keeps the first 9 characters, so "aa:bb:cc:dd:ee:ff" becomes
                // "aa:bb:cc:00:00:00"; replacing the value of an existing key leaves the key set
                // being iterated unchanged.
                response.put(mac, response.get(mac).substring(0, 9) + "00:00:00");
            }
        }

        task.arpEntries = response;

        task.getListener().onArpEntries(task.arpEntries);
        task.finish(true);
    }
}
