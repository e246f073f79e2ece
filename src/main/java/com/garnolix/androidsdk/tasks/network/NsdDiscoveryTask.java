/*
 * Runs NSD service discovery over a merged list of service types. execute() collects the types
 * from ScanSettings, then from an optional NsdExtraHosts provider, then from the settings' extra
 * service types. It then starts an NsdWrapper with the configured scan and resolve times and an
 * NsdDiscoveryListener bound to this task. setExtraHostsProvider has to be called before execute()
 * for the provider's types to be included.
 */
package com.garnolix.androidsdk.tasks.network;

import android.content.Context;

import com.garnolix.androidsdk.core.ScanSettings;
import com.garnolix.androidsdk.core.TaskRunner;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.helpers.NsdWrapper;
import com.garnolix.androidsdk.tasks.BaseTask;

import java.util.LinkedHashSet;
import java.util.Set;

public class NsdDiscoveryTask extends BaseTask {
    private ScanSettings settings;
    /**
     * Package-visible and null until assigned from within the package; getDiscoveredServices
     * returns it unchanged.
     */
    Set<NsdWrapper.NsdServiceInfoHolder> discoveredServices;
    private NsdExtraHosts extraHostsProvider;

    public NsdDiscoveryTask(Context context, TaskRunner host, ScanSettings settings) {
        super(context, host, "NsdTask");
        this.settings = settings;
    }

    public void setExtraHostsProvider(NsdExtraHosts extraHostsProvider) {
        this.extraHostsProvider = extraHostsProvider;
    }

    @Override
    protected void execute() {
        Logger.info("NsdTask", "onConnected()");
        // A LinkedHashSet keeps first-seen order and drops repeats, so a type listed by both the
        // settings and the provider is searched only once.
        Set<String> serviceTypes = new LinkedHashSet<String>();

        serviceTypes.addAll(settings.getNsdServiceTypes());
        if(extraHostsProvider != null) {
            serviceTypes.addAll(extraHostsProvider.getServiceTypes());
        }
        serviceTypes.addAll(settings.getExtraServiceTypes().getNsdServiceTypes());

        NsdWrapper nsd = new NsdWrapper(getContext(), serviceTypes, new NsdDiscoveryListener(this));

        nsd.discover(settings.getNsdScanTime(), settings.getNsdResolveTime());
    }

    public Set<NsdWrapper.NsdServiceInfoHolder> getDiscoveredServices() {
        return discoveredServices;
    }
}
