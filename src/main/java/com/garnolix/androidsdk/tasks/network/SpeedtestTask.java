/*
 * Runs a speed test, first download and then upload, and reports a JSON summary. execute() builds
 * a SpeedTest, using custom servers from ScanSettings when any have a host, attaches the shared
 * progress and complete handlers, and starts it. SpeedTestProgressHandler updates the speed fields
 * as readings arrive. SpeedTestCompleteHandler swaps in a new SpeedTest for the upload phase, and
 * finishTest reports the result and finishes the task. The speedTest field is shared with those
 * handlers and is null between the two phases.
 */
package com.garnolix.androidsdk.tasks.network;

import android.content.Context;
import android.util.Pair;

import com.garnolix.androidsdk.core.ScanSettings;
import com.garnolix.androidsdk.core.TaskRunner;
import com.garnolix.androidsdk.helpers.SpeedTest2;
import com.garnolix.androidsdk.reporting.ErrorReporter;
import com.garnolix.androidsdk.tasks.BaseTask;
import com.garnolix.speedtest.OnCompleteHandler;
import com.garnolix.speedtest.OnProgressHandler;
import com.garnolix.speedtest.SpeedTest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedtestTask extends BaseTask {
    private ScanSettings settings;
    SpeedTest speedTest;

    /**
     * -1 means the phase has produced no reading yet; volatile because the handler classes write
     * these fields from SpeedTest callbacks.
     */
    volatile double downloadSpeed = -1;
    volatile double uploadSpeed = -1;
    /**
     * Only finishTest sets this, so it is null until a test has passed through finishTest.
     */
    private Pair<Double, Double> lastResult;

    OnProgressHandler progressHandler = new SpeedTestProgressHandler(this);
    OnCompleteHandler completeHandler = new SpeedTestCompleteHandler(this);

    public SpeedtestTask(Context context, TaskRunner host, ScanSettings settings) {
        super(context, host, "SpeedtestTask");
        this.settings = settings;
    }

    /**
     * Returns an empty object when there is no SpeedTest or a JSON error occurs, so callers always
     * receive a non-null object.
     */
    private JSONObject buildResultJson() {
        if (speedTest == null) {
            return new JSONObject();
        }

        JSONObject json = new JSONObject();

        try {
            json.put("ping", speedTest.getPingTime());
            json.put("down", downloadSpeed);
            json.put("up", uploadSpeed);

            json.put("server", speedTest.getSelectedServer());
            json.put("Total Download Thread", speedTest.getTotalDownloadThreadNumber());
            json.put("Total Upload Thread", speedTest.getTotalUploadThreadNumber());
            json.put("Download Start Time", speedTest.getDownloadStartTime());
            json.put("Download End Time", speedTest.getDownloadEndTime());
            json.put("Upload Start Time", speedTest.getUploadStartTime());
            json.put("Upload End Time", speedTest.getUploadEndTime());

            // Stores the negation of isServerSelectedFromOoklaList().
            json.put("Is Custom Server", !speedTest.isServerSelectedFromOoklaList());

            json.put("speed_test_framework_version", speedTest.getVersionName());

            JSONArray downloadGraphable = new JSONArray();
            JSONArray uploadGraphable = new JSONArray();
            JSONArray downloadRaw = new JSONArray();
            JSONArray uploadRaw = new JSONArray();

            for (Double speed : speedTest.getDownloadGraphableSegments()) {
                downloadGraphable.put(speed);
            }

            for (Double speed : speedTest.getUploadGraphableSegments()) {
                uploadGraphable.put(speed);
            }

            for (Double speed : speedTest.getDownloadRawSegments()) {
                downloadRaw.put(speed);
            }

            for (Double speed : speedTest.getUploadRawSegments()) {
                uploadRaw.put(speed);
            }

            json.put("downloadSegments", downloadGraphable);
            json.put("uploadSegments", uploadGraphable);
            json.put("downloadRawSegments", downloadRaw);
            json.put("uploadRawSegments", uploadRaw);
            // Null logging details or server info are stored as an empty string, so each key is
            // still present in the output.
            json.put("downloadTaskInfos", speedTest.getDownloadLoggingDetails() != null ? speedTest.getDownloadLoggingDetails() : "");
            json.put("uploadTaskInfos", speedTest.getUploadLoggingDetails() != null ? speedTest.getUploadLoggingDetails() : "");
            json.put("serverList", speedTest.getServersInfo() != null ? speedTest.getServersInfo() : "");

        } catch (JSONException e) {
            ErrorReporter.report(e);

            return new JSONObject();
        }

        return json;
    }

    private List<String> getServerNames() {
        List<String> names = new ArrayList<String>();

        // Servers with a null or empty host are skipped; a host listed twice appears twice in the
        // list.
        for (SpeedTest2.Server server : settings.getSpeedtestServers()) {
            if (server.host == null || server.host.isEmpty()) {
                continue;
            }
            names.add(server.host);
        }

        return names;
    }

    private HashMap<String, Boolean> getServerOverrides() {
        HashMap<String, Boolean> overrides = new HashMap<String, Boolean>();

        for (SpeedTest2.Server server : settings.getSpeedtestServers()) {
            if (server.host == null || server.host.isEmpty()) {
                continue;
            }
            // A host listed twice keeps the https flag of its last entry.
            overrides.put(server.host, server.https);
        }

        return overrides;
    }

    final void finishTest() {
        if(speedTest == null){
            return;
        }
        // The test is stopped and its handlers removed before the result is read, but speedTest
        // stays set so buildResultJson can still read from it.
        speedTest.cancel();
        speedTest.removeOnProgressHandler(progressHandler);
        speedTest.removeOnCompleteHandler(completeHandler);

        // Recorded even when the task has already finished, so getLastResult reflects the latest
        // speeds.
        lastResult = new Pair<>(downloadSpeed, uploadSpeed);

        if(isFinished()){
            return;
        }

        this.getListener().onSpeedtestResult(buildResultJson());
        // A cancelled run still delivers its JSON but finishes with false.
        finish(!isCancelled());
    }

    @Override
    protected synchronized void execute() {
        // Prevents a finished task from creating and starting a new SpeedTest.
        if (isFinished()) {
            return;
        }

        List<String> customServerNames = getServerNames();
        // With no usable custom server the default constructor is used; otherwise the host names
        // and their https flags are passed in together.
        if (customServerNames.isEmpty()) {
            speedTest = new SpeedTest(getContext());
        } else {
            HashMap<String, Boolean> serversOverride = getServerOverrides();
            speedTest = new SpeedTest(getContext(), customServerNames, serversOverride);
        }

        speedTest.addOnProgressHandler(progressHandler);
        speedTest.addOnCompleteHandler(completeHandler);

        speedTest.start(false);
    }

    public Pair<Double, Double> getLastResult() {
        return lastResult;
    }
}
