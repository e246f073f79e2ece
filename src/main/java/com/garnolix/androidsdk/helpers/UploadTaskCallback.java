package com.garnolix.androidsdk.helpers;

import com.garnolix.androidsdk.GarnoLixCallback;

/**
 * Runs when a second-round transfer ends and chains the stream's next one.
 */
class UploadTaskCallback extends GarnoLixCallback<SpeedTest2.UploadTask> {
    final SpeedTest2 speedTest;
    final SpeedTest2.Server server;

    UploadTaskCallback(SpeedTest2 speedTest, SpeedTest2.Server server, SpeedTest2.UploadTask uploadTask) {
        this.speedTest = speedTest;
        this.server = server;
    }

    @Override
    public void onResponse(SpeedTest2.UploadTask task) {
        speedTest.checkUpload(server, StreamStarterThread.TRANSFER_SIZE, task);
    }
}
