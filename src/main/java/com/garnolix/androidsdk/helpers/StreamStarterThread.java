package com.garnolix.androidsdk.helpers;

import com.garnolix.androidsdk.BaseThread;

/**
 * Opens one stream of the second round; each stream chains its next transfer when one ends.
 */
class StreamStarterThread extends BaseThread {
    /**
     * Bytes each transfer of the second round posts.
     */
    static final long TRANSFER_SIZE = 25000000L;

    final SpeedTest2 speedTest;
    final SpeedTest2.Server bestServer;

    StreamStarterThread(SpeedTest2 speedTest, SpeedTest2.Server bestServer) {
        this.speedTest = speedTest;
        this.bestServer = bestServer;
    }

    @Override
    public void run() {
        speedTest.checkUpload(bestServer, TRANSFER_SIZE, null);
    }
}
