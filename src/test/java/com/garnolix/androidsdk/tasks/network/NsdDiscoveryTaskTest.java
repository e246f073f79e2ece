/*
 * Starts NsdDiscoveryTask with service types from ScanSettings, its extraServiceTypes and an
 * extra-hosts provider. Then it feeds found and resolved services to the listeners the task
 * registered, and moves the main looper's clock to reach the scan and resolve time limits. The
 * tests check three things: each type is discovered by one listener, resolves run one at a time,
 * and the task finishes early once everything found is resolved.
 */
package com.garnolix.androidsdk.tasks.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.garnolix.androidsdk.core.ScanSettings;
import com.garnolix.androidsdk.helpers.NsdWrapper.NsdServiceInfoHolder;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * The test plays the network's part through ShadowNsdManager and moves the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class NsdDiscoveryTaskTest {
    /**
     * The merge test splits these four types between settings, extra settings and the provider,
     * with overlaps.
     */
    private static final List<String> TYPES = List.of("_a._tcp.", "_b._tcp.", "_c._tcp.", "_d._tcp.");
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the application's NsdManager records the listeners the task registers, by type
     * and by service.
     */
    private final ShadowNsdManager nsd = shadowOf((NsdManager) context.getSystemService(Context.NSD_SERVICE));
    private final Recorder recorder = new Recorder();
    private final ScanSettings settings = new ScanSettings();

    @Test
    public void findsAndResolvesTheServices() throws Exception {
        // One type comes from settings and one from the provider, and each is found and resolved
        // once.
        settings.nsdServiceTypes.add("_a._tcp.");
        NsdDiscoveryTask task = start("_b._tcp.");
        resolve(found("_a._tcp.", "router"), "192.168.1.1");
        resolve(found("_b._tcp.", "printer"), "192.168.1.7");
        idle(settings.nsdScanTime); // all resolved: no wait for the resolve time

        // awaitFinish(0) does not wait, so the finish must already have been reported during the
        // idle.
        assertEquals(Boolean.TRUE, recorder.awaitFinish(0));
        List<String> services = new ArrayList<>();
        for (NsdServiceInfoHolder service : task.getDiscoveredServices()) {
            // The resolve helper sets a name attribute and port 631. The list is sorted because
            // the services come back in no set order.
            assertEquals(Map.of("name", service.getName()), service.getAttributes());
            services.add(service.getName() + " " + service.getType() + " " + service.getHostAddress() + ":" + service.getPort());
        }
        services.sort(null);
        assertEquals(List.of("printer _b._tcp. 192.168.1.7:631", "router _a._tcp. 192.168.1.1:631"), services);
    }

    @Test
    public void discoversEachMergedTypeOnceUntilTheScanTime() {
        settings.nsdServiceTypes.addAll(TYPES.subList(0, 2));
        settings.extraServiceTypes.nsdServiceTypes.addAll(TYPES.subList(2, 4));
        // Provider types b and c repeat one type from settings and one from extra settings, yet
        // each of the four must have just one discovery listener.
        start(TYPES.get(1), TYPES.get(2));
        for (String type : TYPES) {
            assertEquals(type, 1, nsd.getDiscoveryListeners(type).size());
        }
        // One ms short of nsdScanTime, discovery still runs. At the full scan time every listener
        // is gone.
        idle(settings.nsdScanTime - 1);
        assertEquals(1, nsd.getDiscoveryListeners(TYPES.get(0)).size());
        idle(1);
        for (String type : TYPES) {
            assertNull(type, nsd.getDiscoveryListeners(type)); // stopped
        }
    }

    @Test
    public void resolvesOneAtATimeAndStopsWaitingAfterTheResolveTime() throws Exception {
        settings.nsdServiceTypes.add("_a._tcp.");
        NsdDiscoveryTask task = start();
        NsdServiceInfo first = found("_a._tcp.", "first");
        // The second service gets no resolve listener while the first is still pending.
        NsdServiceInfo second = found("_a._tcp.", "second");
        assertNull(nsd.getResolveListeners(second)); // waits for the first resolve
        // Failing the first resolve lets the second start, and the failed service is not kept.
        nsd.getResolveListeners(first).get(0).onResolveFailed(first, NsdManager.FAILURE_INTERNAL_ERROR);
        resolve(second, "192.168.1.2");
        resolve(found("_a._tcp.", "second"), "192.168.1.2"); // found again: resolved again, kept once
        found("_a._tcp.", "third"); // never answers

        // Discovery ends at nsdScanTime, and the task then waits up to nsdResolveTime for the
        // unanswered third. One ms before that, getDiscoveredServices is still null.
        idle(settings.nsdScanTime + settings.nsdResolveTime - 1);
        assertNull(task.getDiscoveredServices());
        idle(1);
        assertEquals(Boolean.TRUE, recorder.awaitFinish(0));
        assertEquals(1, task.getDiscoveredServices().size());
        assertEquals("second", task.getDiscoveredServices().iterator().next().getName());
    }

    private NsdDiscoveryTask start(String... providerTypes) {
        // The provider returns the given types, and it is set before start().
        NsdDiscoveryTask task = new NsdDiscoveryTask(context, recorder, settings);
        task.setExtraHostsProvider(() -> List.of(providerTypes));
        task.start();
        return task;
    }

    /**
     * Hands a new service of that type and name to the first discovery listener of its type. The
     * get(0) throws if the task has no listener left for that type.
     */
    private NsdServiceInfo found(String type, String name) {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType(type);
        nsd.getDiscoveryListeners(type).get(0).onServiceFound(service);
        return service;
    }

    private void resolve(NsdServiceInfo service, String host) throws Exception {
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(service.getServiceName());
        resolved.setServiceType(service.getServiceType());
        resolved.setHost(InetAddress.getByName(host));
        resolved.setPort(631);
        resolved.setAttribute("name", service.getServiceName());
        // Answers the resolve listener added last for this service.
        List<NsdManager.ResolveListener> listeners = nsd.getResolveListeners(service);
        listeners.get(listeners.size() - 1).onServiceResolved(resolved);
    }

    /**
     * Moves the main looper's clock forward by ms, running each task posted within that time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
