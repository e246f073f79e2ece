package com.garnolix.androidsdk.helpers;

/**
 * Starts the first round with the best server, on the main looper.
 */
class TestStartRunnable implements Runnable {
    final SpeedTest2 speedTest;

    TestStartRunnable(SpeedTest2 speedTest) {
        this.speedTest = speedTest;
    }

    @Override
    public void run() {
        speedTest.startDownloadRound(speedTest.bestServers.get(0));
    }
}
