/*
 * Records each callback a network task makes into fields that any thread can safely write and the
 * test thread can read, and also serves as the TaskRunner that hands the task this same object as
 * its listener. A test starts a task with it, calls awaitFinish, and then reads the recorded
 * fields. The success field stays null until onTaskFinished runs, and awaitFinish polls exactly
 * that field.
 */
package com.garnolix.androidsdk.tasks.network;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garnolix.androidsdk.core.TaskListener;
import com.garnolix.androidsdk.core.TaskRunner;
import com.garnolix.androidsdk.helpers.RouterHttpClient;
import com.garnolix.androidsdk.helpers.RouterInfoParser;
import com.garnolix.androidsdk.tasks.BaseTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Plays the app for the task tests: records what a task reports. awaitFinish() runs the main
 * looper meanwhile, as an app's main thread would, with its clock kept to the real one.
 */
class Recorder implements TaskRunner, TaskListener {
    /**
     * The lists are synchronized and the single-value fields volatile, so values written by
     * whichever thread calls back are visible to the test thread.
     */
    final List<String> pings = Collections.synchronizedList(new ArrayList<>());
    final List<double[]> speedtestProgress = Collections.synchronizedList(new ArrayList<>());
    final List<JSONObject> speedtestResults = Collections.synchronizedList(new ArrayList<>());
    final Map<String, String> statuses = new ConcurrentHashMap<>();
    volatile Map<String, String> arpEntries;
    volatile List<RouterInfoParser.RouterInfo> details;
    volatile RouterHttpClient.RouterHttpResponse page;
    volatile Boolean success;

    /**
     * Each pass advances the paused main looper's clock by 20 ms and then sleeps 20 ms of real
     * time, so delayed main-thread posts come due at about real speed. It stops at the first
     * non-null success or when ms run out, returning null if the task never finished.
     */
    Boolean awaitFinish(long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        while (success == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return success;
    }

    @Override
    public TaskListener getListener() {
        return this;
    }

    @Override
    public void onTaskFinished(BaseTask task, boolean success) {
        this.success = success;
    }

    @Override
    public void onRouterDetails(List<RouterInfoParser.RouterInfo> routerDetails) {
        details = routerDetails;
    }

    @Override
    public void onSpeedtestProgress(double downloadSpeed, double uploadSpeed) {
        speedtestProgress.add(new double[] {downloadSpeed, uploadSpeed});
    }

    @Override
    public void onSpeedtestResult(JSONObject result) {
        speedtestResults.add(result);
    }

    @Override
    public void onRouterHttpResponse(RouterHttpClient.RouterHttpResponse response) {
        page = response;
    }

    @Override
    public void onStatusObject(String ip, String response, String url) {
        // Keyed by ip only: the url is dropped, and a second response for the same ip replaces the
        // first.
        statuses.put(ip, response);
    }

    @Override
    public void onArpEntries(Map<String, String> entries) {
        arpEntries = entries;
    }

    @Override
    public void onPingResult(String address, boolean ipv6, int sequence, long timeMs) {
        pings.add(address + (ipv6 ? " v6" : "") + " #" + sequence + (timeMs >= 0 ? " answered" : " lost"));
    }
}
