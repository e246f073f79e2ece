/*
 * Checks the rules of SpeedTest2 and its nested types without a full network round. It covers
 * SpeedStats.compute over hand-written byte curves, the static slowMode flag set by checkDownload,
 * byte interpolation in download and upload tasks, ping handling in Server, and host quotas from
 * assignWeights and pickHost. Curves are anonymous TransferTask subclasses that override bytesAt,
 * with elapsed set by hand. Private members are reached by reflection. The early-close download
 * reuses SpeedRulesTest.closingServer and the callback helper from SpeedTest2Test.
 */
package com.garnolix.androidsdk.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.util.Pair;

import app.speedtest.SpeedRulesTest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeedTest2RulesTest {

    /** bytes = 3000 t - t * t over [0, elapsed], then constant: each slice slower than the one before. */
    static SpeedTest2.TransferTask decelerating(long elapsed) {
        // Speed is the slope, 3000 - 2t bytes per ms. So the first 100 ms slice moves 290,000
        // bytes and the slice ending at 1400 only 30,000.
        SpeedTest2.TransferTask task = new SpeedTest2.TransferTask() {
            double bytesAt(long t) {
                long until = Math.min(t, elapsed);
                return 3000 * until - until * until;
            }
        };
        task.elapsed = elapsed;
        return task;
    }

    @Test
    public void statsDropIdleAndSlowestSlicesAndBlendTowardsTheMean() {
        SpeedTest2.SpeedStats stats = SpeedTest2.SpeedStats.compute(
                Collections.singletonList(decelerating(1400)), 2800, false, false);
        // 15 idle slices after 1400 ms go, then the last, slowest one leaves the speeds
        assertEquals(14, stats.timestamps.size());
        assertEquals(1400L, (long) stats.timestamps.get(13));
        assertEquals(13, stats.speeds.size());
        // lastBytes is the curve's value at 1400 ms: 4,200,000 - 1,960,000 = 2,240,000.
        assertEquals(3000L * 1400 - 1400L * 1400, stats.lastBytes);
        // the running mean is blended towards the trimmed mean by the share of the window covered
        double runningMean = 0;
        // The plain mean of the first 12 speeds, in time order, to compare with averages.get(11).
        for (int i = 0; i < 12; i++) {
            runningMean += stats.speeds.get(i) / 12;
        }
        // The 1e-6 margin keeps a rounding difference from passing as the blend.
        assertTrue(stats.averages.get(11) > runningMean + 1e-6);

        // speeds and sortedSpeeds are filled by hand in opposite orders, so each mean shows which
        // list it reads. meanSpeed gives 3.5 from the third and fourth entries of speeds, and
        // meanTopSpeed gives 5.5 from the sorted list.
        SpeedTest2.SpeedStats means = new SpeedTest2.SpeedStats();
        means.speeds.addAll(Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0));
        means.sortedSpeeds.addAll(Arrays.asList(8.0, 7.0, 6.0, 5.0, 4.0, 3.0, 2.0, 1.0));
        assertEquals((3.0 + 4.0) / 2, means.meanSpeed(), 1e-9);
        assertEquals((6.0 + 5.0) / 2, means.meanTopSpeed(), 1e-9);

        // nothing transferred: finalSpeed 0, not 0/0
        assertEquals(0, SpeedTest2.SpeedStats.compute(Collections.singletonList(decelerating(0)), 2800, false, false).finalSpeed, 0);
    }

    @Test
    public void slowModeLastsOneTestAndUploadsAreRatedFromTheirStart() throws Exception {
        // slowMode is a private static field, so it is opened by reflection and read with a null
        // target.
        Field slowMode = SpeedTest2.class.getDeclaredField("slowMode");
        slowMode.setAccessible(true);
        endFirstRound(20); // 0.16 Mbit/s
        assertTrue(slowMode.getBoolean(null));
        // an upload that has sent nothing counts nothing, even in slow mode
        assertEquals(0, new SpeedTest2.UploadTask("http://127.0.0.1:1/upload", 10, null).bytesAt(500), 0);
        endFirstRound(2000); // 16 Mbit/s, in a later test
        assertFalse(slowMode.getBoolean(null));

        SpeedTest2.UploadTask upload = new SpeedTest2.UploadTask("http://127.0.0.1:1/upload", 10, null);
        upload.startTime = 1000;
        // firstByteTime is on the uptime clock, 4000 ms back. After finish(), the expected value
        // rates 95% of 1,000,000 bytes over those 4000 ms, 237.5 bytes per ms, counted from
        // startTime. So the time 3000 gives 2000 ms and 475,000 bytes.
        upload.firstByteTime = SystemClock.uptimeMillis() - 4000;
        upload.bytesSent = 1_000_000;
        upload.finish(); // stopped after 4000 ms of sending
        assertEquals(950_000 / 4000.0 * 2000, upload.bytesAt(3000), 1e-6);
    }

    /**
     * Runs checkDownload on a server whose one task moved bytesPerMs bytes each ms for 1400 ms.
     * The resulting rate is bytesPerMs × 8 / 1000 Mbit/s.
     */
    private static void endFirstRound(long bytesPerMs) {
        SpeedTest2.Server server = new SpeedTest2.Server();
        SpeedTest2.TransferTask task = new SpeedTest2.TransferTask() {
            double bytesAt(long t) {
                return bytesPerMs * Math.min(t, 1400);
            }
        };
        task.elapsed = 1400;
        server.downloadTasks.add(task);
        new SpeedTest2(RuntimeEnvironment.getApplication(), 1000, new ArrayList<>(),
                SpeedTest2Test.into(new ArrayList<>()), null, null).checkDownload(server, null, false, false);
    }

    @Test
    public void aDownloadTaskEndsWhenTheServerClosesEarly() throws Exception {
        // Uses the same closing server as in app.speedtest: 1000 bytes arrive out of 1,000,000
        // announced, and the task must end within the 2000 ms join.
        try (ServerSocket server = SpeedRulesTest.closingServer()) {
            SpeedTest2.DownloadTask task = new SpeedTest2.DownloadTask("http://127.0.0.1:" + server.getLocalPort()
                    + "/download?size=1000000", 1000000, RuntimeEnvironment.getApplication());
            task.timeoutMs = 5000;
            task.execute(SpeedTest2Test.into(new ArrayList<>()));
            task.join(2000);
            assertFalse(task.isAlive());
            assertEquals(1000, task.bytesDownloaded);
        }
    }

    @Test
    public void taskBytesInterpolateBetweenSamples() {
        // The same sample rules as DownloadThread, with startTime as the timeline's start.
        // Expected: 0 before 1000, linear from 0 to the first sample, and the last sample's 300
        // after it.
        SpeedTest2.DownloadTask task = new SpeedTest2.DownloadTask("http://127.0.0.1:1/download", 10, null);
        task.startTime = 1000;
        task.samples.add(new Pair<>(1100L, 100L));
        task.samples.add(new Pair<>(1200L, 300L));
        assertEquals(0, task.bytesAt(999), 0);
        assertEquals(50, task.bytesAt(1050), 0);
        assertEquals(200, task.bytesAt(1150), 0);
        assertEquals(300, task.bytesAt(1500), 0);
    }

    @Test
    public void pongsAreEchoedAndMeasured() {
        SpeedTest2.Server server = new SpeedTest2.Server();
        // Before any pong, the minimum ping is Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, server.getMinPing());
        server.handleMessage("HELLO 2.5 (stand-in)");
        // Pongs at 100, 130, 150 and 190 give gaps of 30, 20 and 40. That makes the minimum 20 and
        // the average 30, and getPingDeltas returns the gaps sorted.
        for (long pong : new long[] {100, 130, 150, 190}) {
            server.handleMessage("PONG " + pong);
        }
        assertEquals(20, server.getMinPing());
        assertEquals(30, server.getAveragePing());
        assertEquals(Arrays.asList(20L, 30L, 40L), server.getPingDeltas());

        SpeedTest2.Server old = new SpeedTest2.Server();
        // After HELLO 2.4, a pong is not measured. The average stays at Integer.MAX_VALUE, and the
        // test expects six deltas.
        old.handleMessage("HELLO 2.4 (old)");
        old.handleMessage("PONG 5");
        assertEquals(Integer.MAX_VALUE, old.getAveragePing());
        assertEquals(6, old.getPingDeltas().size());
    }

    @Test
    public void weightedHostsAreHandedOutUpToTheirQuota() throws Exception {
        SpeedTest2 test = new SpeedTest2(RuntimeEnvironment.getApplication(), 1000, new ArrayList<>(), null, null, null);
        for (String host : Arrays.asList("a", "b", "c", "d")) {
            // ServerWeight is an inner class, so each of the four equal weights is built through
            // the test instance. assignWeights(null) runs before any pick.
            test.serverWeights.add(test.new ServerWeight(host, 1.0));
        }
        test.assignWeights(null);
        // pickHost is private and is called by reflection with a total of 24.
        Method pickHost = SpeedTest2.class.getDeclaredMethod("pickHost", int.class);
        pickHost.setAccessible(true);
        HashMap<Object, Integer> picked = new HashMap<>();
        for (int i = 0; i < 20; i++) {
            // The expected 9, 8, 2 and 1 add up to the 20 calls, so the 21st call below gets null.
            picked.merge(pickHost.invoke(test, 24), 1, Integer::sum);
        }
        // limits 10, 9, 3 and 2 of 24, less the one use each host starts with
        assertEquals(Integer.valueOf(9), picked.get("a"));
        assertEquals(Integer.valueOf(8), picked.get("b"));
        assertEquals(Integer.valueOf(2), picked.get("c"));
        assertEquals(Integer.valueOf(1), picked.get("d"));
        assertNull(pickHost.invoke(test, 24));
    }
}
