/*
 * Pings a list of addresses at once and finishes when every started pinger has reported back.
 * execute() joins the addresses from ScanSettings with those added through addAddress. It starts
 * an IcmpPinger for each IPv6 address and a TcpPinger for every other one, each with its own
 * PingBlasterListener, and records them in activePingers. onPingDone counts completions against
 * that set. Both methods hold the task's lock, so a completion arriving from another thread cannot
 * be counted while execute() is still adding pingers.
 */
package com.garnolix.androidsdk.tasks.network;

import android.content.Context;

import com.garnolix.androidsdk.core.ScanSettings;
import com.garnolix.androidsdk.core.TaskRunner;
import com.garnolix.androidsdk.helpers.IcmpPinger;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.helpers.Pinger;
import com.garnolix.androidsdk.helpers.TcpPinger;
import com.garnolix.androidsdk.tasks.BaseTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class PingBlasterTask extends BaseTask {

    private final ScanSettings settings;
    private Set<Pinger> activePingers = new HashSet<>();
    private List<String> extraAddresses = new ArrayList<String>();
    private Queue<Integer> pendingPorts = new LinkedList<Integer>();
    /**
     * Number of pingers that have reported done; finish(true) fires when it reaches
     * activePingers.size().
     */
    private int completedCount = 0;

    public PingBlasterTask(Context context, TaskRunner host, ScanSettings settings) {
        super(context, host, "PingBlasterTask");
        this.settings = settings;
    }

    final synchronized void onPingDone(){
        completedCount ++;
        Logger.debug("PingBlasterTask", "pingBlasterDone " + completedCount + " " + activePingers.size());
        if(completedCount == activePingers.size()){
            finish(true);
        }
    }

    /**
     * Only takes effect before execute(), which reads extraAddresses once when building the
     * destination list.
     */
    public void addAddress(String address) {
        extraAddresses.add(address);
    }

    @Override
    protected synchronized void execute() {
        if(isFinished()){
            return;
        }
        List<String> addresses = settings.getPingBlasterAddresses();

        List<String> destinations = new ArrayList<String>();
        for(String address : addresses){
            destinations.add(address);
        }
        for(String address : extraAddresses){
            destinations.add(address);
        }

        for(String address : destinations){
            boolean isIpv6 = address.indexOf(':') > -1;
            PingBlasterListener listener = new PingBlasterListener(this, address, isIpv6);
            Pinger pinger;
            if(isIpv6) {
                // The ICMP pinger receives the configured timeout multiplied by 1000, while the
                // TCP pinger below receives the raw value plus the configured port.
                pinger = new IcmpPinger(getContext(),
                        address, listener, null, settings.getPingBlasterCount(), settings.getPingBlasterInterval(), settings.getPingBlasterPacketSize(), settings.getPingBlasterTimeout() * 1000, 0);
            } else {
                pinger = new TcpPinger(
                        address, listener, null, settings.getPingBlasterCount(), settings.getPingBlasterInterval(), settings.getPingBlasterPacketSize(), settings.getPingBlasterTimeout(), settings.getPingBlasterPort());
            }
            activePingers.add(pinger);
            pinger.start();
        }
        // With no address no pinger reports done, so the task finishes here.
        if (activePingers.isEmpty()) {
            finish(true);
        }
    }

    /**
     * Asks each started pinger to stop; this method does not finish the task itself.
     */
    public synchronized void cancelAll() {

        for(Pinger pinger : activePingers){
            pinger.cancel();
        }
    }
}
