/*
 * Runs one SpeedtestTask under Robolectric against a local SpeedTestServer and prints everything
 * the task reports. run() starts the server, makes its host the only speed-test server in the
 * settings, and starts the task with this object as both TaskRunner and TaskListener. It then
 * pumps the main looper until onTaskFinished sets the finished flag. The other callbacks only
 * print; they are implemented because the two interfaces declare them.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garnolix.androidsdk.core.ScanSettings;
import com.garnolix.androidsdk.core.TaskListener;
import com.garnolix.androidsdk.core.TaskRunner;
import com.garnolix.androidsdk.helpers.RouterHttpClient;
import com.garnolix.androidsdk.helpers.RouterInfoParser;
import com.garnolix.androidsdk.helpers.SpeedTest2;
import com.garnolix.androidsdk.tasks.BaseTask;
import com.garnolix.androidsdk.tasks.network.SpeedtestTask;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SpeedTestServer;

/**
 * The README's example: plays the app around one SpeedtestTask, run against the speed-test
 * stand-in under Robolectric, and prints what the task reports.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedtestExample implements TaskRunner, TaskListener {
    /**
     * Written by onTaskFinished and read by the loop in run(). It is volatile so the loop sees the
     * write whichever thread makes it. Nothing clears it again, so the loop ends only after a
     * finish report.
     */
    private volatile boolean finished = false;

    @Test
    public void run() throws Exception {
        // Try-with-resources closes the server only after the loop has ended or something has
        // thrown, so the server stays up for the whole task.
        try (SpeedTestServer server = SpeedTestServer.start(0)) {
            ScanSettings settings = new ScanSettings();
            // A hand-built entry with only its host set. Because ScanSettings starts with an empty
            // list, this is the only server the task gets.
            SpeedTest2.Server custom = new SpeedTest2.Server();
            custom.host = server.host();
            settings.speedtestServers.add(custom);
            System.out.println("Speed test against the stand-in at " + server.host());
            // getListener returns this, so progress and results come back to the methods below,
            // and onTaskFinished ends the loop.
            new SpeedtestTask(RuntimeEnvironment.getApplication(), this, settings).start();
            // The app's main thread: it runs the looper, with its clock kept to the real one.
            while (!finished) {
                // Work posted to the main looper runs only when the looper is idled here, so
                // anything the task posts there, including a finish report, waits for this call.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                // The real sleep gives the task's own threads time to work between idles. Each
                // pass takes about 20 ms, so the finish is noticed within roughly one pass.
                Thread.sleep(20);
            }
        }
    }

    @Override
    public TaskListener getListener() {
        return this;
    }

    @Override
    public void onTaskFinished(BaseTask task, boolean success) {
        System.out.println("Finished, success: " + success);
        finished = true;
    }

    @Override
    public void onSpeedtestProgress(double downloadSpeed, double uploadSpeed) {
        // While a phase is unmeasured its speed is -1, so an early line shows -1.0 in the upload
        // column, right-aligned in ten characters.
        System.out.printf("down %10.1f Mbit/s   up %10.1f Mbit/s%n", downloadSpeed, uploadSpeed);
    }

    @Override
    public void onSpeedtestResult(JSONObject result) {
        try {
            // toString(2) indents nested members by two spaces; if it throws, the catch prints the
            // compact form instead.
            System.out.println(result.toString(2));
        } catch (JSONException e) {
            System.out.println(result);
        }
    }

    @Override
    public void onRouterDetails(List<RouterInfoParser.RouterInfo> routerDetails) {
        System.out.println("router details: " + routerDetails.size());
    }

    @Override
    public void onRouterHttpResponse(RouterHttpClient.RouterHttpResponse response) {
        System.out.println("router page: " + response.url);
    }

    @Override
    public void onStatusObject(String ip, String response, String url) {
        System.out.println("status of " + ip + ": " + response);
    }

    @Override
    public void onArpEntries(Map<String, String> entries) {
        System.out.println("arp: " + entries);
    }

    @Override
    public void onPingResult(String address, boolean ipv6, int sequence, long timeMs) {
        System.out.println("ping " + address + " #" + sequence + ": " + timeMs + " ms");
    }
}
