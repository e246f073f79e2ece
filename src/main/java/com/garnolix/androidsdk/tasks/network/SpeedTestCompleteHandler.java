/*
 * Drives the switch from the download phase to the upload phase of a SpeedtestTask. When the
 * download completes, it stops the current SpeedTest, copies the download statistics out of it and
 * drops it. It then schedules UploadStartRunnable on the main looper 500 ms later. When any other
 * test type completes, it records the upload speed, reports both speeds and calls finishTest. The
 * three-argument onComplete does nothing.
 */
package com.garnolix.androidsdk.tasks.network;

import android.os.Handler;

import com.garnolix.speedtest.OnCompleteHandler;
import com.garnolix.speedtest.SpeedTest;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class SpeedTestCompleteHandler implements OnCompleteHandler {
    final SpeedtestTask owner;

    SpeedTestCompleteHandler(SpeedtestTask speedtestTask) {

        this.owner = speedtestTask;
    }

    @Override
    public void onComplete(double ping, double downloadSpeed, double uploadSpeed) {

    }

    @Override
    public void onComplete(double progressValue, SpeedTest.TestType type) {
        if (type == SpeedTest.TestType.TYPE_DOWNLOAD) {
            // The handlers are detached here because these same handler objects are added to the
            // new SpeedTest that UploadStartRunnable creates.
            owner.speedTest.cancel();
            owner.speedTest.removeOnCompleteHandler(owner.completeHandler);
            owner.speedTest.removeOnProgressHandler(owner.progressHandler);

            // Every value is read now, because speedTest is set to null just below and the upload
            // run needs these figures.
            final String serverName = owner.speedTest.getSelectedServer();
            final boolean serverSelectedFromOoklaList = owner.speedTest.isServerSelectedFromOoklaList();
            final double pingTime = owner.speedTest.getPingTime();
            final double downloadSpeed = owner.speedTest.getDownloadSpeed();
            final int threadCount = owner.speedTest.getTotalDownloadThreadNumber();
            final JSONObject loggingDetails = owner.speedTest.getDownloadLoggingDetails();
            final JSONArray serversInfo = owner.speedTest.getServersInfo();
            final long downloadStartTime = owner.speedTest.getDownloadStartTime();
            final long downloadEndTime = owner.speedTest.getDownloadEndTime();
            final List<Double> downloadRawSegments = owner.speedTest.getDownloadRawSegments();
            final List<Double> downloadGraphableSegments = owner.speedTest.getDownloadGraphableSegments();
            final HashMap<String, Boolean> httpsStatus = owner.speedTest.getHttpsStatus();

            owner.speedTest = null;
            // progressValue is the final download speed; UploadStartRunnable passes this field on
            // to the upload test.
            owner.downloadSpeed = progressValue;
            Handler handler = new Handler(owner.getContext().getMainLooper());
            handler.postDelayed(new UploadStartRunnable(this, serverName,
                    serverSelectedFromOoklaList, pingTime, threadCount, loggingDetails, serversInfo,
                    downloadStartTime, downloadEndTime, downloadRawSegments, downloadGraphableSegments, httpsStatus), 500);
        } else {
            owner.uploadSpeed = progressValue;
            owner.getListener().onSpeedtestProgress(owner.downloadSpeed, owner.uploadSpeed);
            owner.finishTest();
        }
    }
}
