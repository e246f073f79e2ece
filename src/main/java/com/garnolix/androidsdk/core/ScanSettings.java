/*
 * Holds the settings the tasks read: speed-test servers, SSDP and NSD service types and timings,
 * ping-blaster parameters, ARP timings and MAC masking. Every field is public and mutable, and
 * each getter returns the field itself rather than a copy. A list got from a getter is therefore
 * the very list held here, and adding to it changes the settings.
 */
package com.garnolix.androidsdk.core;

import com.garnolix.androidsdk.helpers.SpeedTest2;

import java.util.ArrayList;
import java.util.List;

/**
 * What the tasks scan for and for how long. The caller sets the public fields; times are in ms,
 * but pingBlasterTimeout is in seconds.
 */
public class ScanSettings {
    /**
     * Empty by default, so no server is tested until a caller adds one.
     */
    public List<SpeedTest2.Server> speedtestServers = new ArrayList<>();
    public List<String> ssdpServiceTypes = new ArrayList<>();
    public int ssdpScanTime = 10000;
    public int ssdpSearchInterval = 3000;
    public List<String> nsdServiceTypes = new ArrayList<>();
    public int nsdScanTime = 10000;
    public int nsdResolveTime = 3000;
    /**
     * Its two lists are separate from the top-level nsdServiceTypes and ssdpServiceTypes, so
     * adding to one leaves the other unchanged.
     */
    public ExtraServiceTypes extraServiceTypes = new ExtraServiceTypes();
    public List<String> pingBlasterAddresses = new ArrayList<>();
    public int pingBlasterCount = 5;
    public int pingBlasterInterval = 1000;
    public int pingBlasterPacketSize = 56;
    /**
     * Seconds, unlike its neighbours: the default of 1 equals the 1000 ms of pingBlasterInterval.
     */
    public int pingBlasterTimeout = 1;
    public int pingBlasterPort = 80;
    public int arpScanTime = 5000;
    public int arpPingTimeout = 500;
    /**
     * False by default, so MAC addresses are left as read unless a caller turns masking on.
     */
    public boolean maskMacAddresses = false;

    /**
     * Service types an app adds to the configured ones.
     */
    public static class ExtraServiceTypes {
        /**
         * This field shares its name with the outer class's nsdServiceTypes but is a different
         * list.
         */
        public List<String> nsdServiceTypes = new ArrayList<>();
        public List<String> ssdpServiceTypes = new ArrayList<>();

        /**
         * Returns the live list, so an app can add types through it.
         */
        public List<String> getNsdServiceTypes() {
            return nsdServiceTypes;
        }

        public List<String> getSsdpServiceTypes() {
            return ssdpServiceTypes;
        }
    }

    public List<SpeedTest2.Server> getSpeedtestServers() {
        return speedtestServers;
    }

    public List<String> getSsdpServiceTypes() {
        return ssdpServiceTypes;
    }

    public int getSsdpScanTime() {
        return ssdpScanTime;
    }

    public int getSsdpSearchInterval() {
        return ssdpSearchInterval;
    }

    public List<String> getNsdServiceTypes() {
        return nsdServiceTypes;
    }

    public int getNsdScanTime() {
        return nsdScanTime;
    }

    public int getNsdResolveTime() {
        return nsdResolveTime;
    }

    public ExtraServiceTypes getExtraServiceTypes() {
        return extraServiceTypes;
    }

    public List<String> getPingBlasterAddresses() {
        return pingBlasterAddresses;
    }

    public int getPingBlasterCount() {
        return pingBlasterCount;
    }

    public int getPingBlasterInterval() {
        return pingBlasterInterval;
    }

    public int getPingBlasterPacketSize() {
        return pingBlasterPacketSize;
    }

    public int getPingBlasterTimeout() {
        return pingBlasterTimeout;
    }

    public int getPingBlasterPort() {
        return pingBlasterPort;
    }

    public int getArpScanTime() {
        return arpScanTime;
    }

    public int getArpPingTimeout() {
        return arpPingTimeout;
    }

    public boolean shouldMaskMacAddresses() {
        return maskMacAddresses;
    }
}
