package com.garnolix.androidsdk.helpers;

import java.util.List;

/**
 * Checks once a second whether the test has run past its time limit, and ends it then with
 * what the best server measured so far.
 */
class TimeoutRunnable implements Runnable {
    final SpeedTest2 speedTest;

    TimeoutRunnable(SpeedTest2 speedTest) {
        this.speedTest = speedTest;
    }

    @Override
    public void run() {
        if (!speedTest.isTimedOut()) {
            speedTest.handler.postDelayed(this, 1000);
            return;
        }
        List<SpeedTest2.Server> servers = speedTest.bestServers;
        speedTest.finishTest(servers == null || servers.isEmpty() ? null : servers.get(0));
    }
}
