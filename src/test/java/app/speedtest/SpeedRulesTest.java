/*
 * Checks the speed-test rules in app.speedtest against inputs built by hand, so each expectation
 * traces back to numbers written in the test. The inputs are byte curves given as TransferThread
 * overrides, thread and worker sample lists filled directly, a loopback socket server that cuts a
 * download short, and a recording WebSocket fed ping messages. Robolectric supplies the
 * Application context and the android.util.Pair used for samples. Most tests set fields directly
 * instead of running a transfer. closingServer is also used by the helpers package's rules test.
 */
package app.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.WebSocket;
import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeedRulesTest {

    /** bytes = t * t up to end, then constant: each interval faster than the one before. */
    static TransferThread accelerating(long end) {
        // The anonymous TransferThread starts at offset 0 and reports end as its duration. With
        // end 1400 and 100 ms intervals, the first interval moves 10,000 bytes and the last
        // 270,000.
        return new TransferThread() {
            public long getStartOffset() { return 0; }
            public long getBytesAt(long time) { long t = Math.min(time, end); return t * t; }
            public long getDuration() { return end; }
        };
    }

    @Test
    public void trimmedMeansSkipTheEdges() {
        // The values are given in descending order. The test expects both means to take the middle
        // pair 6 and 5 of eight values, giving 5.5, and trimmedMean to return -1 for a list of
        // only three.
        List<Double> values = Arrays.asList(8.0, 7.0, 6.0, 5.0, 4.0, 3.0, 2.0, 1.0);
        assertEquals((6.0 + 5.0) / 2, SpeedEstimator.trimmedMean(values), 1e-9);
        assertEquals((6.0 + 5.0) / 2, SpeedEstimator.biasedTrimmedMean(values), 1e-9);
        assertEquals(-1.0, SpeedEstimator.trimmedMean(Arrays.asList(1.0, 2.0, 3.0)), 0);
    }

    @Test
    public void estimateDropsTrailingIdleIntervals() {
        List<TransferThread> transfers = Collections.singletonList(accelerating(1400));
        // The window is 2800 ms but the curve stops at 1400 ms. The expected 14 speeds, ending at
        // timestamp 1400, show that the flat 100 ms intervals after the curve are left out.
        SpeedEstimator result = SpeedEstimator.estimateSpeed(transfers, 2800, false, false);
        assertEquals(14, result.speeds.size());
        assertEquals(1400L, (long) result.timestamps.get(13));
        assertEquals(14, result.averages.size());
        // the last interval moved 1400^2 - 1300^2 bytes in 100 ms
        assertEquals((1400.0 * 1400 - 1300.0 * 1300) / 100 * 8 / 1000, result.speeds.get(13), 1e-9);
        // Speeds are bytes per ms times 8 / 1000, so Mbit/s: the first interval's 10,000 bytes in
        // 100 ms is 0.8 and the last is 21.6. An estimate above 0.8 shows it is not held at the
        // first interval.
        assertTrue(result.estimate > result.speeds.get(0));
        // nothing transferred yet: estimate 0, not 0/0
        assertEquals(0.0, SpeedEstimator.estimateSpeed(Collections.singletonList(accelerating(0)), 2800, false, false).estimate, 0);
    }

    @Test
    public void downloadBytesAtInterpolatesOnItsTimeline() {
        // The test expects this thread's timeline to begin at 1000 ms. Samples are pairs of time
        // and cumulative bytes.
        DownloadThread thread = new DownloadThread("http://127.0.0.1:1/download", null, 1000, 1000, 10);
        thread.samples.add(new Pair<>(1100L, 100L));
        thread.samples.add(new Pair<>(1200L, 300L));
        // Expected values: 0 before 1000; 50 halfway to the first sample (1000 to 1100 ms, 0 to
        // 100 bytes); 200 halfway between the two samples; and the last sample's 300 after it.
        assertEquals(0, thread.getBytesAt(900));
        assertEquals(50, thread.getBytesAt(1050));
        assertEquals(200, thread.getBytesAt(1150));
        assertEquals(300, thread.getBytesAt(1300));
        // Once elapsed and bytesReceived are set, the time 1300, which is 1000 plus the 300 ms
        // elapsed, reports the final count of 500 instead of the last sample.
        thread.elapsed = 300;
        thread.bytesReceived = 500;
        assertEquals(500, thread.getBytesAt(1300));
    }

    @Test
    public void uploadBytesAtFollowsSamplesOrTheLinearRate() {
        // Samples work as for downloads from 1000 ms, and a time long after them, 5000, holds at
        // the last sample's 300.
        UploadWorker worker = new UploadWorker(null, "http://127.0.0.1:1/upload", 10, 1000, 1000, false);
        worker.samples.add(new Pair<>(1100L, 100L));
        worker.samples.add(new Pair<>(1200L, 300L));
        assertEquals(0, worker.getBytesAt(999));
        assertEquals(200, worker.getBytesAt(1150));
        assertEquals(300, worker.getBytesAt(5000));
        // startTime and endTime are 4000 ms apart with 1,000,000 bytes sent. Without linear mode,
        // a time past the end gives the whole count.
        worker.startTime = 1;
        worker.endTime = 4001;
        worker.bytesSent = 1000000;
        assertEquals(1000000, worker.getBytesAt(5001));
        // In linear mode the test expects 95%, 950,000, past the end. 950,000 over the 4000 ms is
        // 237.5 bytes per ms, and the check at 2000 ms expects the whole number 237.
        worker.linearMode = true;
        assertEquals(950000, worker.getBytesAt(5001));
        // 237 bytes/ms for the 1000 ms since the worker's offset
        assertEquals(237 * 1000, worker.getBytesAt(2000));

        // a linear worker that has written once has no duration yet
        UploadWorker linear = new UploadWorker(null, "http://127.0.0.1:1/upload", 10, 0, 1000, true);
        linear.startTime = 1;
        linear.bytesSent = 8192;
        assertEquals(0, linear.getBytesAt(500));
    }

    @Test
    public void stoppingAWorkerThatNeverSentKeepsTheEstimate() {
        UploadSpeedTest test = new UploadSpeedTest(RuntimeEnvironment.getApplication(), "127.0.0.1:1", 100, false);
        double[] estimate = new double[1];
        // The listener stores the speed it is handed in a one-element array, because a lambda
        // cannot assign a local variable.
        test.completionListeners.add((core, speed) -> estimate[0] = speed);
        // Sets state 2 directly instead of running the test.
        test.setState(2);
        UploadWorker sending = new UploadWorker(null, "http://127.0.0.1:1/upload", 10, 0, 1000, false);
        sending.bytesSent = 1_400_000;
        // startTime is taken from the wall clock 1400 ms back, so the rate depends on how much
        // time passes before stopAll. The 0.5 tolerance below leaves room for that.
        sending.startTime = System.currentTimeMillis() - 1400;
        test.transfers.add(sending);
        // This second worker has no bytes and no startTime. The expected 8 shows it neither pulls
        // the estimate to zero nor makes it 0/0.
        test.transfers.add(new UploadWorker(null, "http://127.0.0.1:1/upload", 10, 0, 1000, false));
        test.stopAll();
        // 1,400,000 bytes in 1.4 s is 8 Mbit/s, and it stays after the stop emptied the list
        assertEquals(8.0, estimate[0], 0.5);
        assertEquals(estimate[0], test.getEstimate(), 0);
    }

    @Test
    public void stoppingKeepsTheDownloadEstimate() {
        DownloadSpeedTester tester = new DownloadSpeedTester(RuntimeEnvironment.getApplication(), "127.0.0.1:1",
                new ArrayList<>(), new HashMap<>());
        // Uses the same 2800 ms window as the estimateSpeed test, counted from startedAt, with the
        // accelerating curve as the only download.
        tester.setState(2);
        tester.deadline = tester.startedAt + 2800;
        tester.downloads.add(accelerating(1400));
        // The estimate is read before stopAll and compared after a second, final update. The test
        // expects stopAll and that update to leave it unchanged.
        tester.updateEstimate(false);
        double estimate = tester.getEstimate();
        tester.stopAll();
        tester.updateEstimate(true); // runTest's last step, after a late download stopped the test
        // estimate > 0 shows the first update saw the curve, so the equality below is not just 0
        // == 0.
        assertTrue(estimate > 0);
        assertEquals(estimate, tester.getEstimate(), 0);
    }

    @Test
    public void aDownloadEndsWhenTheServerClosesEarly() throws Exception {
        // closingServer sends only 1000 of the 1,000,000 bytes it announces before closing, and
        // the thread has to end on that closed stream.
        try (ServerSocket server = closingServer()) {
            DownloadThread thread = new DownloadThread("http://127.0.0.1:" + server.getLocalPort() + "/download?size=1000000",
                    RuntimeEnvironment.getApplication(), 0, 5000, 1000000);
            // The running flag is set before start(), since the test starts the thread directly.
            thread.running.set(true);
            thread.start();
            // join waits at most 2000 ms, so isAlive being false shows the thread ended by itself
            // within that time.
            thread.join(2000);
            assertFalse(thread.isAlive());
            assertEquals(1000, thread.bytesReceived);
        }
    }

    /** Answers one download with a header for 1,000,000 bytes, sends 1000 of them and closes. */
    public static ServerSocket closingServer() throws IOException {
        // Port 0 takes any free port, and a backlog of 1 is enough for the one connection
        // accepted. Binding to the loopback address keeps the server off other interfaces.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Accept, request read and reply run on a separate thread, so the caller gets the server
        // back at once and can point a download at its port.
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                    // the whole request is read, so the close is a clean end of stream
                }
                // Content-Length promises 1,000,000 bytes, but only 1000 zero bytes follow.
                // Closing the socket at the end of the try block ends the body early.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000000\r\n\r\n".getBytes());
                socket.getOutputStream().write(new byte[1000]);
            } catch (IOException ignored) {
            }
        }).start();
        // The caller owns the returned server and closes it, as the tests do with
        // try-with-resources.
        return server;
    }

    @Test
    public void pickHostFillsEachHostsQuotaInRankOrder() {
        // Host a is the tester's own host, and b and c are its extra hosts. With weight 1.0 each,
        // the split follows their order alone.
        DownloadSpeedTester tester = new DownloadSpeedTester(RuntimeEnvironment.getApplication(), "a",
                new ArrayList<>(Arrays.asList("b", "c")), new HashMap<>());
        for (String host : Arrays.asList("a", "b", "c")) {
            tester.results.add(new HostResult(host, 1.0));
        }
        HashMap<String, Integer> picked = new HashMap<>();
        // Twelve picks for a total of 12. The expected 5, 4 and 3 add up to 12, so the thirteenth
        // call below finds every quota used and gets null.
        for (int i = 0; i < 12; i++) {
            picked.merge(tester.pickHost(12), 1, Integer::sum);
        }
        // 0.35 * 12 rounds up for the first half, down for the rest: 5, 4 and 3
        assertEquals(Integer.valueOf(5), picked.get("a"));
        assertEquals(Integer.valueOf(4), picked.get("b"));
        assertEquals(Integer.valueOf(3), picked.get("c"));
        assertNull(tester.pickHost(12));
    }

    @Test
    public void pingExchangeEchoesPongsThenCloses() {
        PingSpeedTester tester = new PingSpeedTester("h");
        RecordingSocket socket = new RecordingSocket();
        // onMessage is static and takes the tester and the socket. HELLO 2.5 starts the exchange
        // with a PING that has nothing after it.
        PingSpeedTester.onMessage(tester, socket, "HELLO 2.5 (stand-in)");
        long[] pongs = {100, 130, 150, 190, 200, 260};
        // Each PONG is answered by a PING echoing its number, except the sixth, after which the
        // socket is closed once.
        for (long pong : pongs) {
            PingSpeedTester.onMessage(tester, socket, "PONG " + pong);
        }
        assertEquals(Arrays.asList("PING ", "PING 100", "PING 130", "PING 150", "PING 190", "PING 200"), socket.sent);
        assertEquals(1, socket.closes);
        // The gaps between pongs are 30, 20, 40, 10 and 60 ms. The estimate is the smallest, 10,
        // and the average is 160 / 5 = 32.
        assertEquals(10.0, tester.getEstimate(), 0);
        assertEquals(32.0, tester.getAverageGap(), 0);
        assertEquals(Arrays.asList(10.0, 20.0, 30.0, 40.0, 60.0), tester.getSortedGaps());

        PingSpeedTester old = new PingSpeedTester("h");
        old.pingTimes.add(5L);
        // HELLO 2.4 clears the pingTimes already there, leaves the estimate at Double.MAX_VALUE
        // and closes the socket. This is the second close counted on the shared socket.
        PingSpeedTester.onMessage(old, socket, "HELLO 2.4 (old)");
        assertTrue(old.pingTimes.isEmpty());
        assertEquals(Double.MAX_VALUE, old.getEstimate(), 0);
        assertEquals(2, socket.closes);
    }

    /**
     * A WebSocket that records each text sent and counts close and cancel together in closes. Its
     * other members return fixed values.
     */
    static class RecordingSocket implements WebSocket {
        final List<String> sent = new ArrayList<>();
        int closes;

        public Request request() { return null; }
        public long queueSize() { return 0; }
        public boolean send(String text) { return sent.add(text); }
        public boolean send(ByteString bytes) { return false; }
        public boolean close(int code, String reason) { closes++; return true; }
        public void cancel() { closes++; }
    }
}
