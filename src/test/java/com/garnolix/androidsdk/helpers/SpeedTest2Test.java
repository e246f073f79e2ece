/*
 * Runs SpeedTest2 end to end against stub servers from stubs.SpeedTestServer and checks what
 * reaches its three callbacks: the best server, a finish signal, and an upload and download speed
 * pair. runMainLooper drives Robolectric's main looper in step with real time while other threads
 * move data over loopback. The system property speedtest.servers.url points the server-list fetch
 * at a stub or at a closed port, and each test clears it in finally.
 */
package com.garnolix.androidsdk.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;

import com.garnolix.androidsdk.GarnoLixCallback;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.SpeedTestServer;

@RunWith(RobolectricTestRunner.class)
public class SpeedTest2Test {
    /**
     * Each list is wrapped in Collections.synchronizedList, so adds from any thread and reads in
     * the test do not interleave.
     */
    private final List<Object> results = Collections.synchronizedList(new ArrayList<>());
    private final List<Object> finishes = Collections.synchronizedList(new ArrayList<>());
    private final List<Object> speeds = Collections.synchronizedList(new ArrayList<>());

    /**
     * Returns a callback that appends each response, null included, to the given list. The rules
     * test uses it too.
     */
    static <T> GarnoLixCallback<T> into(List<Object> calls) {
        return new GarnoLixCallback<T>() {
            @Override
            public void onResponse(T response) {
                calls.add(response);
            }
        };
    }

    /** The app's main thread: runs the looper, with its clock kept to the real one. */
    static void runMainLooper(long ms, BooleanSupplier done) throws InterruptedException {
        // Each pass advances the looper's clock 20 ms, running what was posted for that span, then
        // sleeps 20 real ms so posted delays keep pace with network threads. The loop stops once
        // done holds or ms of wall time have passed.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void bothRoundsRunOverTheBestServerAndItsExtraHost() throws Exception {
        try (SpeedTestServer first = SpeedTestServer.start(0); SpeedTestServer second = SpeedTestServer.start(0)) {
            List<SpeedTest2.Server> servers = new ArrayList<>();
            for (SpeedTestServer stub : List.of(first, second)) {
                SpeedTest2.Server server = new SpeedTest2.Server();
                server.host = stub.host();
                servers.add(server);
            }
            new SpeedTest2(RuntimeEnvironment.getApplication(), 15000, servers, into(results), into(finishes), into(speeds)).start();
            runMainLooper(40_000, () -> !finishes.isEmpty());
            runMainLooper(3000, () -> false); // a little longer: no second report may come

            // Exactly one of each callback is expected. The finish carries null, and the result is
            // the best server with one extra host, both hosts coming from the two stubs.
            assertEquals(1, finishes.size());
            assertNull(finishes.get(0));
            assertEquals(1, results.size());
            assertEquals(1, speeds.size());
            SpeedTest2.Server best = (SpeedTest2.Server) results.get(0);
            assertEquals(1, best.extraHosts.size());
            assertTrue(List.of(first.host(), second.host()).containsAll(List.of(best.host, best.extraHosts.get(0))));
            assertTrue(best.uploadSpeed > 0);
            assertTrue(best.downloadSpeed > 0);
            // The speeds callback gets a Pair of upload speed then download speed, the same values
            // stored on the best server.
            assertEquals(new Pair<>(best.uploadSpeed, best.downloadSpeed), speeds.get(0));
            // the first round opened a stream on each host, the second posted to the best one
            assertTrue(first.downloadBytesSent() > 0 && second.downloadBytesSent() > 0);
            assertTrue(first.uploadBytesReceived() + second.uploadBytesReceived() > 0);
        }
    }

    @Test
    public void withoutKnownServersTheListIsFetchedAndTheTimeLimitEndsTheTest() throws Exception {
        try (SpeedTestServer stub = SpeedTestServer.start(0)) {
            // The server list is fetched from the stub's /api/js/servers path, and the stub's host
            // is what the result reports.
            System.setProperty("speedtest.servers.url", "http://" + stub.host() + "/api/js/servers");
            new SpeedTest2(RuntimeEnvironment.getApplication(), 1000, new ArrayList<>(), into(results), into(finishes), into(speeds)).start();
            runMainLooper(20_000, () -> !finishes.isEmpty());

            assertEquals(1, finishes.size());
            assertEquals(stub.host(), ((SpeedTest2.Server) results.get(0)).host);
        } finally {
            System.clearProperty("speedtest.servers.url");
        }
    }

    @Test
    public void aServerListThatNeverComesEndsTheTestAtTheTimeLimit() throws Exception {
        // Binding a socket to learn a free port and closing it at once leaves a port where
        // connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("speedtest.servers.url", "http://127.0.0.1:" + closed.getLocalPort() + "/api/js/servers");
        }
        try {
            SpeedTest2 test = new SpeedTest2(RuntimeEnvironment.getApplication(), 1000, new ArrayList<>(), into(results), into(finishes), into(speeds));
            test.start();
            runMainLooper(20_000, () -> !finishes.isEmpty());
            // join waits for the SpeedTest2 thread to end before the log is read.
            test.join(2000);

            assertEquals(1, finishes.size());
            assertTrue(results.isEmpty());
            // Nothing may be logged under the GarnoLixError tag.
            assertEquals(List.of(), ShadowLog.getLogsForTag("GarnoLixError"));
        } finally {
            System.clearProperty("speedtest.servers.url");
        }
    }
}
