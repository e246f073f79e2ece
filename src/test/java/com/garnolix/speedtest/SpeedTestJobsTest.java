/*
 * Exercises SpeedTest directly, without a task, against a local SpeedTestServer started before
 * each test. speedTest builds an instance for the given hosts with https off for each, and
 * registers the nested Recorder for both progress and completion. That Recorder turns callbacks
 * into futures, which the tests wait on with timeouts. Tests that need a server list point the
 * speedtest.servers.url system property at one, and stopServer clears it so later tests start
 * without it.
 */
package com.garnolix.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garnolix.androidsdk.helpers.SpeedTest2;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SpeedTestServer;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private SpeedTestServer server;

    @Before
    public void startServer() throws Exception {
        server = SpeedTestServer.start(0);
    }

    @After
    public void stopServer() {
        System.clearProperty("speedtest.servers.url");
        server.close();
    }

    private SpeedTest speedTest(String... hosts) {
        List<String> servers = new ArrayList<>(List.of(hosts));
        HashMap<String, Boolean> https = new HashMap<>();
        for (String host : hosts) {
            https.put(host, false);
        }
        SpeedTest test = new SpeedTest(context, servers, https);
        test.addOnProgressHandler(recorder);
        test.addOnCompleteHandler(recorder);
        return test;
    }

    @Test
    public void fullTestMeasuresPingDownloadAndUpload() throws Exception {
        speedTest(server.host()).start(true);

        double[] result = recorder.full.get(60, TimeUnit.SECONDS);
        // Ping must fall in the range 0 to 999 ms and both speeds must be positive. A full run
        // must also have passed through MEASURING_UPLOAD_SPEED.
        assertTrue(result[0] >= 0 && result[0] < 1000);
        assertTrue(result[1] > 0);
        assertTrue(result[2] > 0);
        assertTrue(recorder.states.contains(SpeedTest.State.MEASURING_UPLOAD_SPEED));
    }

    @Test
    public void downloadTestLogsEachDownload() throws Exception {
        SpeedTest test = speedTest(server.host());
        test.start(false);

        assertTrue(recorder.download.get(30, TimeUnit.SECONDS) > 0);
        JSONArray downloads = test.getDownloadLoggingDetails().getJSONArray("downloadTaskInfos");
        // The log must hold at least as many entries as there are download threads.
        assertTrue(downloads.length() >= test.getTotalDownloadThreadNumber());
        long bytes = 0;
        for (int i = 0; i < downloads.length(); i++) {
            bytes += downloads.getJSONObject(i).getLong("totalBytesRead");
        }
        // The logged bytes must match what the server wrote within 10%; for example, 5,000,000
        // sent accepts anything from 4,500,000 to 5,500,000 logged.
        assertEquals(server.downloadBytesSent(), bytes, server.downloadBytesSent() / 10.0);
        assertEquals(server.host(), test.getDownloadLoggingDetails().getJSONArray("serverList").get(0));
        assertEquals(server.host(), test.getServersInfo().getJSONObject(0).getString("host"));
        assertFalse(test.getDownloadRawSegments().isEmpty());
    }

    @Test
    public void uploadTestWithAGivenServer() throws Exception {
        SpeedTest test = new SpeedTest(context);
        test.addOnCompleteHandler(recorder);
        HashMap<String, Boolean> https = new HashMap<>();
        https.put(server.host(), false);
        test.startUploadTestWithBestServer(server.host(), false, 0.001, 100, 12, new JSONObject(),
                new JSONArray(), 1, 2, new ArrayList<>(), new ArrayList<>(), https);

        assertTrue(recorder.upload.get(30, TimeUnit.SECONDS) > 0);
        assertTrue(server.uploadBytesReceived() > 0);
        assertTrue(test.getUploadLoggingDetails().getJSONArray("uploadTaskInfos").length() > 0);
        assertFalse(test.getUploadRawSegments().isEmpty());
        // The upload thread count is the CPU count with a floor of 4: 2 CPUs give 4, and 8 CPUs
        // give 8.
        assertEquals(Math.max(4, SpeedTest2.getCpuCount()), test.getTotalUploadThreadNumber());
    }

    @Test
    public void silentCustomServersFallBackToTheFetchedList() throws Exception {
        String deadHost;
        // Binding a free port and closing it at once yields an address where nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            deadHost = "127.0.0.1:" + closed.getLocalPort();
        }
        // The local list endpoint names only this server, so falling back to the list can select
        // nothing else.
        System.setProperty("speedtest.servers.url", "http://" + server.host() + "/api/js/servers");
        SpeedTest test = speedTest(deadHost);
        test.start(false);

        // The test waits only until download measuring begins, which means a server has been
        // chosen, and then cancel stops the rest.
        recorder.downloading.get(30, TimeUnit.SECONDS);
        assertEquals(server.host(), test.getSelectedServer());
        assertTrue(test.isServerSelectedFromOoklaList());
        test.cancel();
    }

    @Test
    public void aFailedFirstServerLeavesTheOthersInTheSelection() throws Exception {
        String deadList;
        // The same closed-port approach gives a server-list URL that refuses connections.
        try (ServerSocket closed = new ServerSocket(0)) {
            deadList = "http://127.0.0.1:" + closed.getLocalPort() + "/api/js/servers";
        }
        System.setProperty("speedtest.servers.url", deadList);
        // Its ws URL does not parse, so its tester ends before the next one is opened.
        SpeedTest test = speedTest("bad host", server.host());
        test.start(false);

        recorder.downloading.get(30, TimeUnit.SECONDS);
        assertEquals(server.host(), test.getSelectedServer());
        // The dead list URL leaves only the custom hosts, so the server was not picked from the
        // list.
        assertFalse(test.isServerSelectedFromOoklaList());
        test.cancel();
    }

    @Test
    public void cancelStopsTheTransfersWithoutCompletion() throws Exception {
        List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from any thread that dies uncaught during the test; finally restores
        // the previous handler so other tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            SpeedTest test = speedTest(server.host());
            test.start(false);
            recorder.downloading.get(30, TimeUnit.SECONDS);
            // One second of downloading makes sure transfers are in flight when cancel lands.
            Thread.sleep(1000);
            test.cancel();

            // After a 500 ms grace period, the server's sent count must not move during the next
            // second, which shows the transfers really stopped.
            Thread.sleep(500);
            long sent = server.downloadBytesSent();
            Thread.sleep(1000);
            assertEquals(sent, server.downloadBytesSent());
            try {
                // The download result must not arrive within 3 s, and no download log may remain
                // after cancel.
                recorder.download.get(3, TimeUnit.SECONDS);
                throw new AssertionError("completed after cancel");
            } catch (TimeoutException expected) {
                assertNull(test.getDownloadLoggingDetails());
            }

            // the same instance runs again
            Recorder again = new Recorder();
            // A new Recorder is needed because the first one's downloading future is already
            // complete.
            test.addOnProgressHandler(again);
            test.start(false);
            again.downloading.get(30, TimeUnit.SECONDS);
            test.cancel();
            // No exception may escape any thread across the cancel, the restart and the second
            // cancel.
            assertEquals("uncaught: " + uncaught, 0, uncaught.size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void aHandlerAddedDuringAReportWaitsForIt() throws Exception {
        SpeedTest test = new SpeedTest(context);
        CountDownLatch reporting = new CountDownLatch(1);
        // Two slow handlers each release the latch and sleep 200 ms, so the adder thread runs
        // while setState is still reporting to them.
        for (int i = 0; i < 2; i++) {
            test.addOnProgressHandler(new Recorder() {
                @Override
                public synchronized void onProgress(SpeedTest.State state, float progress, double ping, double down, double up) {
                    reporting.countDown();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            });
        }
        Thread adder = new Thread(() -> {
            try {
                reporting.await();
            } catch (InterruptedException e) {
                return;
            }
            // Registers a handler while the report is in progress; after both threads finish, the
            // assertion checks that it was kept.
            test.addOnProgressHandler(recorder);
        });
        adder.start();
        test.setState(SpeedTest.State.CHOOSING_SERVER); // reports to both handlers
        adder.join();
        assertTrue(test.getProgressHandlerList().contains(recorder));
    }

    /**
     * Each future completes at most once, so only the first matching callback counts. states is a
     * plain list that is added to under this instance's lock.
     */
    static class Recorder implements OnProgressHandler, OnCompleteHandler {
        final List<SpeedTest.State> states = new ArrayList<>();
        final CompletableFuture<double[]> full = new CompletableFuture<>();
        final CompletableFuture<Double> download = new CompletableFuture<>();
        final CompletableFuture<Double> upload = new CompletableFuture<>();
        final CompletableFuture<Void> downloading = new CompletableFuture<>();

        @Override
        public synchronized void onProgress(SpeedTest.State state, float progress, double ping, double down, double up) {
            states.add(state);
            if (state == SpeedTest.State.MEASURING_DOWNLOAD_SPEED) {
                downloading.complete(null);
            }
        }

        @Override
        public void onProgress(SpeedTest.State state, float progress, double speed, SpeedTest.TestType type) {
        }

        @Override
        public void onComplete(double ping, double down, double up) {
            full.complete(new double[] {ping, down, up});
        }

        /**
         * Routes a single-phase result by test type: TYPE_DOWNLOAD completes download, and any
         * other type completes upload.
         */
        @Override
        public void onComplete(double speed, SpeedTest.TestType type) {
            (type == SpeedTest.TestType.TYPE_DOWNLOAD ? download : upload).complete(speed);
        }
    }
}
