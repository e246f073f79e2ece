/*
 * Runs PingBlasterTask against loopback addresses, with ScanSettings giving the port, ping count,
 * interval and timeout. The outcome is read from the Recorder's ping lines and finish flag. The
 * tests cover a full run over a listening, a refused and an IPv6 address; cancelAll cutting a long
 * interval short; a connect that hangs until the timeout; and a task with no address.
 */
package com.garnolix.androidsdk.tasks.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnolix.androidsdk.core.ScanSettings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PingBlasterTaskTest {
    private final Recorder recorder = new Recorder();

    @Test
    public void pingsEveryAddressAndFinishes() throws Exception {
        // Backlog 50, so connects keep being accepted while the pings run.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            PingBlasterTask task = task(server.getLocalPort(), 3, 300, "127.0.0.1");
            task.addAddress("127.0.0.2"); // nothing listens there: refused, which is an answer
            // The IPv6 loopback, which the test expects to be reported with a v6 mark.
            task.addAddress("::1");
            long start = System.currentTimeMillis();
            task.start();

            assertEquals(Boolean.TRUE, recorder.awaitFinish(10000));
            assertTrue(System.currentTimeMillis() - start >= 600); // 3 pings 300 ms apart
            // Pingers report from their own threads in any order, so the lines are sorted before
            // comparing.
            Collections.sort(recorder.pings);
            assertEquals(List.of("127.0.0.1 #1 answered", "127.0.0.1 #2 answered", "127.0.0.1 #3 answered",
                    "127.0.0.2 #1 answered", "127.0.0.2 #2 answered", "127.0.0.2 #3 answered",
                    "::1 v6 #1 answered", "::1 v6 #2 answered", "::1 v6 #3 answered"), recorder.pings);
        }
    }

    @Test
    public void cancelAllStopsThePingersEarly() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // 50 pings 5000 ms apart, so the stop has to come from cancelAll, not from the count.
            PingBlasterTask task = task(server.getLocalPort(), 50, 5000, "127.0.0.1");
            task.start();
            // Waits until the first ping is reported before cancelling.
            while (recorder.pings.isEmpty()) {
                Thread.sleep(10);
            }
            task.cancelAll();

            assertEquals(Boolean.TRUE, recorder.awaitFinish(1000)); // without waiting out the interval
            // Only the first ping happened before cancelAll.
            assertEquals(1, recorder.pings.size());
        }
    }

    @Test
    public void aConnectLastsTheTimeoutInSecondsAndIsThenLost() throws Exception {
        // A listener whose accept queue is full drops new SYNs, so a connect to it waits.
        List<Socket> queued = new ArrayList<>();
        // Backlog 1, then connects with a 300 ms timeout until one fails or ten succeed, so the
        // accept queue is full before the task connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            try {
                while (queued.size() < 10) {
                    Socket socket = new Socket();
                    queued.add(socket);
                    socket.connect(server.getLocalSocketAddress(), 300);
                }
            } catch (IOException full) {
                // the queue is full now
            }
            long start = System.currentTimeMillis();
            // One ping with no interval. The helper's timeout of 1 is read as seconds, which the
            // check of at least 900 ms below bears out.
            task(server.getLocalPort(), 1, 0, "127.0.0.1").start();

            assertEquals(Boolean.TRUE, recorder.awaitFinish(5000));
            assertTrue(System.currentTimeMillis() - start >= 900);
            assertEquals(List.of("127.0.0.1 #1 lost"), recorder.pings);
        } finally {
            // Closes every socket used to fill the queue, including one whose connect failed.
            for (Socket socket : queued) {
                socket.close();
            }
        }
    }

    @Test
    public void withNoAddressTheTaskFinishesAtOnce() {
        // Plain ScanSettings with no address. success is read right after start() returns, with no
        // wait.
        new PingBlasterTask(RuntimeEnvironment.getApplication(), recorder, new ScanSettings()).start();
        assertEquals(Boolean.TRUE, recorder.success);
    }

    private PingBlasterTask task(int port, int count, int interval, String address) {
        // One address with the given port, count and interval, and a timeout of 1 for every task.
        ScanSettings settings = new ScanSettings();
        settings.pingBlasterAddresses.add(address);
        settings.pingBlasterPort = port;
        settings.pingBlasterCount = count;
        settings.pingBlasterInterval = interval;
        settings.pingBlasterTimeout = 1;
        return new PingBlasterTask(RuntimeEnvironment.getApplication(), recorder, settings);
    }
}
