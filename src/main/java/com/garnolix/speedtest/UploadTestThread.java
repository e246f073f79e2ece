/*
 * Runs SpeedTest.startUploadTest on its own thread, keeping its blocking waits off the caller.
 */
package com.garnolix.speedtest;

public class UploadTestThread extends Thread {
    public final SpeedTest speedTest;

    public UploadTestThread(SpeedTest speedTest) {
        this.speedTest = speedTest;
    }

    @Override
    public void run() {
        speedTest.startUploadTest();
    }
}
