package com.garnolix.androidsdk.tasks.network;

import java.util.Collection;

/**
 * Handed in by the app: further NSD service types to look for.
 */
public interface NsdExtraHosts {
    Collection<String> getServiceTypes();
}
