package com.garnolix.androidsdk.helpers;

import android.os.SystemClock;
import android.util.Pair;

import com.garnolix.androidsdk.BaseThread;

/**
 * Samples an upload's byte count every 100 ms on its stream's timeline while it runs.
 */
class UploadTicker extends BaseThread {
    final SpeedTest2.UploadTask task;

    UploadTicker(SpeedTest2.UploadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        while (task.running.get()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            task.samples.add(new Pair<>(SystemClock.uptimeMillis() - task.firstByteTime + task.startTime, task.bytesSent));
        }
    }
}
