package com.garnolix.androidsdk.helpers;

/**
 * Posted for after the second round's deadline: the check it makes finds the round over, which
 * stops its transfers and ends the test.
 */
class StreamsEndRunnable implements Runnable {
    final SpeedTest2 speedTest;
    final long timeLimit;
    final SpeedTest2.Server bestServer;

    StreamsEndRunnable(SpeedTest2 speedTest, long timeLimit, SpeedTest2.Server bestServer) {
        this.speedTest = speedTest;
        this.timeLimit = timeLimit;
        this.bestServer = bestServer;
    }

    @Override
    public void run() {
        speedTest.checkUpload(bestServer, timeLimit, null);
    }
}
