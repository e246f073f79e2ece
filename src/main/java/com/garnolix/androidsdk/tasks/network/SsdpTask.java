/*
 * Runs an SSDP search over the service types from ScanSettings plus its extra service types. It
 * uses the configured scan time and search interval, the given search target, and an SsdpListener
 * bound to this task.
 */
package com.garnolix.androidsdk.tasks.network;

import android.content.Context;

import com.garnolix.androidsdk.core.ScanSettings;
import com.garnolix.androidsdk.core.TaskRunner;
import com.garnolix.androidsdk.helpers.SsdpDiscovery;
import com.garnolix.androidsdk.tasks.BaseTask;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SsdpTask extends BaseTask {

    /**
     * Null until assigned; getResults returns it unchanged.
     */
    List<SsdpDiscovery.SsdpResponse> results;
    private final ScanSettings settings;
    final String searchFilter;
    private final String searchTarget;

    public SsdpTask(Context context, TaskRunner host, ScanSettings settings, String searchFilter, String searchTarget) {
        super(context, host, "SSDPTask");
        this.settings = settings;
        this.searchFilter = searchFilter;

        this.searchTarget = searchTarget;
    }


    @Override
    protected void execute() {
        // Returns early so a finished task starts no new search.
        if(isFinished()){
            return;
        }

        // A HashSet drops repeated types, and its iteration order is not defined.
        Set<String> services = new HashSet<String>();
        services.addAll(settings.getSsdpServiceTypes());

        services.addAll(settings.getExtraServiceTypes().getSsdpServiceTypes());

        SsdpDiscovery ssdpDiscovery = new SsdpDiscovery(getContext(), services, settings.getSsdpScanTime(),
                settings.getSsdpSearchInterval(), searchTarget, new SsdpListener(this));

        ssdpDiscovery.start();
    }

    public List<SsdpDiscovery.SsdpResponse> getResults() {
        return results;
    }



}
