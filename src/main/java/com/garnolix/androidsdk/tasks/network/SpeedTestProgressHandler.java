/*
 * Feeds live speed readings from SpeedTest into a SpeedtestTask and reports both current values to
 * the listener on each update, or tears the test down once the task has been cancelled.
 */
package com.garnolix.androidsdk.tasks.network;

import com.garnolix.speedtest.OnProgressHandler;
import com.garnolix.speedtest.SpeedTest;

class SpeedTestProgressHandler implements OnProgressHandler {
    final SpeedtestTask task;

    SpeedTestProgressHandler(SpeedtestTask task) {

        this.task = task;
    }

    @Override
    public void onProgress(SpeedTest.State state, float progress, double ping, double downloadSpeed, double uploadSpeed) {
    }

    @Override
    public void onProgress(SpeedTest.State state, float progress, double progressValue, SpeedTest.TestType type) {
        if (task.isCancelled()) {
            task.finish(false);
            // speedTest is null between the download and upload phases, so in that window there is
            // nothing to stop.
            if (task.speedTest == null) {
                return;
            }
            task.speedTest.cancel();
            task.speedTest.removeOnProgressHandler(task.progressHandler);
            task.speedTest.removeOnCompleteHandler(task.completeHandler);
            task.speedTest = null;
            return;
        }

        if (state == SpeedTest.State.MEASURING_DOWNLOAD_SPEED) {
            task.downloadSpeed = progressValue;
        }
        if (state == SpeedTest.State.MEASURING_UPLOAD_SPEED) {
            task.uploadSpeed = progressValue;
        }

        // A phase that has not been measured yet still reports -1, the field's starting value.
        task.getListener().onSpeedtestProgress(task.downloadSpeed, task.uploadSpeed);
    }
}
