package com.garnolix.androidsdk.helpers;

/**
 * Posted for just past the first round's deadline: the check it makes finds the round over,
 * which computes its speed and starts the second round.
 */
class RoundEndRunnable implements Runnable {
    final SpeedTest2 speedTest;
    final long timeLimit;
    final SpeedTest2.Server bestServer;

    RoundEndRunnable(SpeedTest2 speedTest, long timeLimit, SpeedTest2.Server bestServer) {
        this.speedTest = speedTest;
        this.timeLimit = timeLimit;
        this.bestServer = bestServer;
    }

    @Override
    public void run() {
        Logger.debug("SPEED_TEST", "first round of", timeLimit, "ms over");
        speedTest.checkDownload(bestServer, null, false, false);
    }
}
