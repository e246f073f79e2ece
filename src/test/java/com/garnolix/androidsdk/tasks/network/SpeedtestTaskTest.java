/*
 * Runs SpeedtestTask end to end against a local SpeedTestServer, which is added to ScanSettings as
 * a custom server, and checks the result JSON and the progress that Recorder collects. startServer
 * builds a fresh server and task before each test, and stopServer closes the server after it.
 */
package com.garnolix.androidsdk.tasks.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnolix.androidsdk.core.ScanSettings;
import com.garnolix.androidsdk.helpers.SpeedTest2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SpeedTestServer;

@RunWith(RobolectricTestRunner.class)
public class SpeedtestTaskTest {
    private final Recorder recorder = new Recorder();
    private SpeedTestServer server;
    private SpeedtestTask task;

    @Before
    public void startServer() throws Exception {
        server = SpeedTestServer.start(0);
        ScanSettings settings = new ScanSettings();
        SpeedTest2.Server custom = new SpeedTest2.Server();
        custom.host = server.host();
        settings.speedtestServers.add(custom);
        task = new SpeedtestTask(RuntimeEnvironment.getApplication(), recorder, settings);
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void downloadThenUploadGiveOneResult() throws Exception {
        task.start();

        assertEquals(Boolean.TRUE, recorder.awaitFinish(60_000));
        assertEquals(1, recorder.speedtestResults.size());
        JSONObject result = recorder.speedtestResults.get(0);
        assertTrue(result.getDouble("down") > 0);
        assertTrue(result.getDouble("up") > 0);
        assertEquals(server.host(), result.getString("server"));
        assertTrue(result.getBoolean("Is Custom Server"));
        assertTrue(result.getJSONArray("downloadRawSegments").length() > 0);
        assertTrue(result.getJSONArray("uploadRawSegments").length() > 0);
        assertTrue(result.getJSONObject("downloadTaskInfos").getJSONArray("downloadTaskInfos").length() > 0);
        assertTrue(result.getJSONObject("uploadTaskInfos").getJSONArray("uploadTaskInfos").length() > 0);
        assertEquals(server.host(), result.getJSONArray("serverList").getJSONObject(0).getString("host"));
        // getLastResult must hold exactly the down and up values in the reported JSON; the
        // comparisons use zero tolerance.
        assertEquals(result.getDouble("down"), task.getLastResult().first, 0);
        assertEquals(result.getDouble("up"), task.getLastResult().second, 0);
        boolean sawUpload = false;
        // sawUpload is set by any progress report in which both the download and the upload speed
        // are above 0.
        for (double[] progress : recorder.speedtestProgress) {
            sawUpload |= progress[0] > 0 && progress[1] > 0;
        }
        assertTrue(sawUpload);
    }

    @Test
    public void cancelEndsTheTaskAtTheNextProgress() throws Exception {
        task.start();
        // Cancelling right after start must end the task with false.
        task.cancel();

        assertEquals(Boolean.FALSE, recorder.awaitFinish(30_000));
        // The extra 2 s gives cancelled work time to report a late result, if any, before the
        // check that none arrived.
        Thread.sleep(2000);
        assertTrue(recorder.speedtestResults.isEmpty());
    }
}
