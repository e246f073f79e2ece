/*
 * Reads the ARP table for one subnet and keeps the result. execute() passes the subnet, plus the
 * scan time and ping timeout from ScanSettings, to an ArpTableReader. That reader's
 * ArpResponseCallback later fills arpEntries and finishes the task.
 */
package com.garnolix.androidsdk.tasks.network;

import android.content.Context;

import com.garnolix.androidsdk.core.ScanSettings;
import com.garnolix.androidsdk.core.TaskRunner;
import com.garnolix.androidsdk.helpers.ArpTableReader;
import com.garnolix.androidsdk.tasks.BaseTask;

import java.util.Map;

public class ArpDiscoveryTask extends BaseTask {

    ScanSettings settings;
    /**
     * Package-visible so ArpResponseCallback can store the map; it stays null until that callback
     * runs.
     */
    Map<String, String> arpEntries;
    private String subnet;

    public ArpDiscoveryTask(Context context, TaskRunner host, ScanSettings settings, String subnet) {
        super(context, host, "ARPDiscoveryTask");
        this.subnet = subnet;
        this.settings = settings;
    }

    @Override
    protected void execute() {
        new ArpTableReader(subnet, settings.getArpScanTime(), settings.getArpPingTimeout(), new ArpResponseCallback(this)).start();
    }

    public Map<String, String> getArpEntries() {
        return arpEntries;
    }
}
