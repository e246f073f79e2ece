/*
 * Runs DNS-SD discovery through NsdManager for each configured service type and queues every
 * service found. The queued services are resolved one at a time, and the resolved ones are
 * collected into a set keyed by name and type. discover() starts one discovery listener per type
 * and schedules two main-thread posts: stopDiscovery after scanTime ms, and a fallback deliver
 * after scanTime + resolveTime ms. resolveNext chains the resolves; once discovery has stopped and
 * the queue is empty, it posts deliver. deliver passes a copy of the set to the listener and does
 * so at most once, whichever post arrives first. The instance's monitor guards all shared state.
 */
package com.garnolix.androidsdk.helpers;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import com.garnolix.androidsdk.GarnoLixCallback;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

/**
 * Discovers DNS-SD services of the given types through NsdManager and resolves each one found.
 * Discovery stops after scanTime ms; the listener gets the resolved services once, on the main
 * thread, when the last resolve has ended or at the latest resolveTime ms later.
 */
public class NsdWrapper {
    private static final String TAG = "NsdWrapper";

    /**
     * What a resolved service told about itself. Two holders are equal when they name the same
     * service: the same name and type.
     */
    public static class NsdServiceInfoHolder {
        private final String name;
        private final String type;
        private final String hostAddress;
        private final int port;
        private final Map<String, String> attributes = new HashMap<>();

        NsdServiceInfoHolder(NsdServiceInfo info) {
            name = info.getServiceName();
            type = info.getServiceType();
            InetAddress host = info.getHost();
            hostAddress = host == null ? null : host.getHostAddress();
            port = info.getPort();
            // TXT values are bytes; a key without a value keeps null.
            for (Map.Entry<String, byte[]> attribute : info.getAttributes().entrySet()) {
                byte[] value = attribute.getValue();
                // String's constructor replaces malformed UTF-8 bytes rather than rejecting them.
                attributes.put(attribute.getKey(), value == null ? null : new String(value, StandardCharsets.UTF_8));
            }
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        /**
         * Null when the resolve gave no host.
         */
        public String getHostAddress() {
            return hostAddress;
        }

        public int getPort() {
            return port;
        }

        /**
         * The TXT record, values read as UTF-8.
         */
        public Map<String, String> getAttributes() {
            return attributes;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof NsdServiceInfoHolder)) {
                return false;
            }
            NsdServiceInfoHolder holder = (NsdServiceInfoHolder) other;
            // Host, port and attributes are ignored here. A service resolved twice counts once,
            // and HashSet.add keeps the first holder rather than replacing it.
            return Objects.equals(name, holder.name) && Objects.equals(type, holder.type);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, which keeps the hash consistent
            // with equals.
            return Objects.hash(name, type);
        }
    }

    private final NsdManager nsdManager;
    private final Set<String> serviceTypes;
    private final GarnoLixCallback<Set<NsdServiceInfoHolder>> listener;
    /**
     * Every stopDiscovery and deliver call goes through this handler, so they run on the main
     * thread whichever thread called discover.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<NsdManager.DiscoveryListener> discoveries = new ArrayList<>();
    // Older releases resolve one service at a time, so found services wait here.
    private final Queue<NsdServiceInfo> pendingResolves = new ArrayDeque<>();
    /**
     * Only resolved services go in here; a service that was found but never resolved never reaches
     * the listener.
     */
    private final Set<NsdServiceInfoHolder> services = new HashSet<>();
    /**
     * True while a resolve is in flight. queueResolve starts a resolve only when this is false, so
     * at most one runs at a time.
     */
    private boolean resolving = false;
    private boolean stopped = false;
    /**
     * More than one post can reach deliver (the timer, stopDiscovery, resolveNext); this flag lets
     * only the first one through.
     */
    private boolean delivered = false;

    public NsdWrapper(Context context, Set<String> serviceTypes, GarnoLixCallback<Set<NsdServiceInfoHolder>> listener) {
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.serviceTypes = serviceTypes;
        this.listener = listener;
    }

    public synchronized void discover(int scanTime, int resolveTime) {
        for (String type : serviceTypes) {
            NsdManager.DiscoveryListener discovery = new Discovery();
            discoveries.add(discovery);
            nsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, discovery);
        }
        handler.postDelayed(this::stopDiscovery, scanTime);
        // For example, 10000 and 3000 stop discovery at 10 s and force delivery at 13 s even if a
        // resolve never reports back. The cast to long keeps the sum from overflowing int.
        handler.postDelayed(this::deliver, (long) scanTime + resolveTime);
    }

    private synchronized void stopDiscovery() {
        stopped = true;
        for (NsdManager.DiscoveryListener discovery : discoveries) {
            nsdManager.stopServiceDiscovery(discovery);
        }
        // When resolving is false the queue is empty, because resolveNext clears the flag only
        // after polling null. Delivery can therefore go ahead now.
        if (!resolving) {
            // Posted rather than called, so the listener runs on the main thread after this method
            // has returned.
            handler.post(this::deliver);
        }
    }

    private synchronized void queueResolve(NsdServiceInfo service) {
        // A service reported after stopDiscovery is still queued and resolved.
        pendingResolves.add(service);
        if (!resolving) {
            resolveNext();
        }
    }

    private synchronized void resolveNext() {
        // poll returns null on an empty queue, which ends the chain.
        NsdServiceInfo next = pendingResolves.poll();
        resolving = next != null;
        if (resolving) {
            // A listener serves one resolve.
            nsdManager.resolveService(next, new Resolve());
        } else if (stopped) {
            // Reached when a resolve ends after discovery has stopped and nothing is left. Before
            // the stop, an empty queue just leaves resolving false until another service is found.
            handler.post(this::deliver);
        }
    }

    private void deliver() {
        Set<NsdServiceInfoHolder> result;
        synchronized (this) {
            if (delivered) {
                return;
            }
            delivered = true;
            // Copied under the lock, so later resolves change only the internal set and not what
            // the listener got.
            result = new HashSet<>(services);
        }
        Logger.info(TAG, "services resolved:", result.size());
        listener.onResponse(result);
    }

    private class Discovery implements NsdManager.DiscoveryListener {
        @Override
        public void onDiscoveryStarted(String serviceType) {
            Logger.debug(TAG, "discovery started", serviceType);
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Logger.debug(TAG, "discovery failed", serviceType, errorCode);
            // NsdManager has dropped the listener: stopping it would throw.
            synchronized (NsdWrapper.this) {
                discoveries.remove(this);
            }
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            Logger.debug(TAG, "found", service.getServiceName(), service.getServiceType());
            // Queued rather than resolved at once, so a second service waits until the first
            // resolve ends.
            queueResolve(service);
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            Logger.debug(TAG, "lost", service.getServiceName());
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Logger.debug(TAG, "discovery stopped", serviceType);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Logger.debug(TAG, "stop failed", serviceType, errorCode);
        }
    }

    private class Resolve implements NsdManager.ResolveListener {
        @Override
        public void onServiceResolved(NsdServiceInfo service) {
            synchronized (NsdWrapper.this) {
                services.add(new NsdServiceInfoHolder(service));
                // Starting the next resolve from this callback ensures it begins only after this
                // one has ended.
                resolveNext();
            }
        }

        @Override
        public void onResolveFailed(NsdServiceInfo service, int errorCode) {
            Logger.debug(TAG, "resolve failed", service.getServiceName(), errorCode);
            // A failed service is dropped and not retried. The chain continues so one failure does
            // not stall the queue.
            resolveNext();
        }
    }
}
