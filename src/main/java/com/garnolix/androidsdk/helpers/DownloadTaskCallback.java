package com.garnolix.androidsdk.helpers;

import com.garnolix.androidsdk.GarnoLixCallback;

/**
 * Runs when a first-round stream's transfer ends: from the speed so far it aims for speed / 6
 * streams (at least 4, at most maxBatch), adds up to two before 90% of the round, and always
 * chains the next transfer on the ended one's connection.
 */
class DownloadTaskCallback extends GarnoLixCallback<SpeedTest2.DownloadTask> {
    final SpeedTest2 speedTest;
    final SpeedTest2.Server server;

    DownloadTaskCallback(SpeedTest2 speedTest, SpeedTest2.Server server, SpeedTest2.DownloadTask downloadTask) {
        this.speedTest = speedTest;
        this.server = server;
    }

    @Override
    public void onResponse(SpeedTest2.DownloadTask task) {
        // The hosts are being ranked; MultiStreamRunnable queues the streams then.
        if (task == null || speedTest.multiStream || server.downloadDone) {
            return;
        }
        server.computeUploadStats(false);
        long target = Math.max(4L, Math.min((long) SpeedTest2.maxBatch, Math.round(server.uploadSpeed / 6.0)));
        float progress = server.getProgress();
        int added = 0;
        while (speedTest.requestCount < target && progress < 0.9 && added < 2) {
            speedTest.requestCount++;
            SpeedTest2.requestCounter = speedTest.requestCount;
            server.uploadThreads++;
            speedTest.checkDownload(server, task, false, false);
            added++;
        }
        speedTest.checkDownload(server, task, true, false);
    }
}
