package com.garnolix.androidsdk.helpers;

import java.util.Collections;

/**
 * Runs 500 ms after the first round opened one stream per host: ranks the hosts by what their
 * stream achieved, makes the fastest the main host, weighs them and queues the round's other
 * streams.
 */
class MultiStreamRunnable implements Runnable {
    final SpeedTest2 speedTest;
    final SpeedTest2.Server bestServer;
    final long timeLimit;
    final int threadCount;

    MultiStreamRunnable(SpeedTest2 speedTest, SpeedTest2.Server bestServer, long timeLimit, int threadCount) {
        this.speedTest = speedTest;
        this.bestServer = bestServer;
        this.timeLimit = timeLimit;
        this.threadCount = threadCount;
    }

    @Override
    public void run() {
        speedTest.serverWeights.clear();
        for (SpeedTest2.TransferTask task : bestServer.downloadTasks) {
            SpeedTest2.DownloadTask download = (SpeedTest2.DownloadTask) task;
            speedTest.serverWeights.add(speedTest.new ServerWeight(download.getHost(), download.getSpeed()));
        }
        Collections.sort(speedTest.serverWeights, (one, two) -> Double.compare(two.getWeight(), one.getWeight()));
        if (speedTest.serverWeights.size() > 1) {
            bestServer.host = speedTest.serverWeights.get(0).getHost();
        }
        speedTest.assignWeights(bestServer);
        speedTest.multiStream = false;
        speedTest.queueRequests(timeLimit, bestServer, threadCount);
    }
}
