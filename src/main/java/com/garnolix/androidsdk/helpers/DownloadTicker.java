/*
 * A thread that records a download's byte count every 100 ms until it is interrupted.
 */
package com.garnolix.androidsdk.helpers;

import android.os.SystemClock;
import android.util.Pair;

import com.garnolix.androidsdk.BaseThread;

/**
 * Samples a download's byte count every 100 ms on its stream's timeline, until interrupted.
 */
class DownloadTicker extends BaseThread {
    final SpeedTest2.DownloadTask task;

    DownloadTicker(SpeedTest2.DownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            // The time is uptime since the first byte plus the task's startTime, so samples from
            // different streams fall on one timeline.
            task.samples.add(new Pair<>(SystemClock.uptimeMillis() - task.firstByteTime + task.startTime, task.bytesDownloaded));
        }
    }
}
