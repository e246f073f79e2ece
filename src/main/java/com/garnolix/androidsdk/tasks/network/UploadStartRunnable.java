/*
 * Starts the upload phase of a SpeedtestTask, using the download statistics that
 * SpeedTestCompleteHandler copied out of the finished download test. run() creates a new SpeedTest
 * when the task has none and attaches the task's progress and complete handlers. It then calls
 * startUploadTestWithBestServer with the saved server, ping, thread count, timing and segment
 * data, plus the task's current downloadSpeed.
 */
package com.garnolix.androidsdk.tasks.network;

import com.garnolix.speedtest.SpeedTest;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class UploadStartRunnable implements Runnable {
    /**
     * owner.owner is the SpeedtestTask, reached through the complete handler.
     */
    final SpeedTestCompleteHandler owner;
    final String serverName;
    final boolean serverSelectedFromOoklaList;
    final double pingTime;
    final int threadCount;
    final JSONObject loggingDetails;
    final JSONArray serversInfo;
    final long downloadStartTime;
    final long downloadEndTime;
    final List<Double> downloadRawSegments;
    final List<Double> downloadGraphableSegments;
    final HashMap<String, Boolean> httpsStatus;

    UploadStartRunnable(SpeedTestCompleteHandler owner, String serverName,
                        boolean serverSelectedFromOoklaList, double pingTime, int threadCount,
                        JSONObject loggingDetails, JSONArray serverList,
                        long downloadStartTime, long downloadEndTime,
                        List<Double> downloadRawSegments, List<Double> downloadGraphableSegments, HashMap<String, Boolean> httpsStatus) {
        this.owner = owner;
        this.serverName = serverName;
        this.serverSelectedFromOoklaList = serverSelectedFromOoklaList;
        this.pingTime = pingTime;
        this.threadCount = threadCount;
        this.loggingDetails = loggingDetails;
        this.serversInfo = serverList;
        this.downloadStartTime = downloadStartTime;
        this.downloadEndTime = downloadEndTime;
        this.downloadRawSegments = downloadRawSegments;
        this.downloadGraphableSegments = downloadGraphableSegments;
        this.httpsStatus = httpsStatus;
    }

    @Override
    public void run() {
        // speedTest is null here after the download phase, because the complete handler dropped
        // it; the handlers are attached before starting so the upload's progress and completion
        // reach the task.
        if (owner.owner.speedTest == null) {
            owner.owner.speedTest = new SpeedTest(owner.owner.getContext());
            owner.owner.speedTest.addOnProgressHandler(owner.owner.progressHandler);
            owner.owner.speedTest.addOnCompleteHandler(owner.owner.completeHandler);
        }

        owner.owner.speedTest.startUploadTestWithBestServer(serverName,
                serverSelectedFromOoklaList, pingTime, owner.owner.downloadSpeed, threadCount,
                loggingDetails, serversInfo, downloadStartTime, downloadEndTime, downloadRawSegments, downloadGraphableSegments, httpsStatus);
    }
}
