/*
 * Runs a timed upload test over several UploadWorker threads and turns their progress into a speed
 * estimate. The constructor picks the worker count and linear mode from the expected speed.
 * Callers must set startTime and deadline before the first startTransfer, because the stop check,
 * the time budget and the estimate duration depend on them. When a worker ends, its callback
 * recomputes the estimate and starts a replacement whose offset continues the ended worker's
 * timeline. stopAll freezes the workers, sets state 3 and swaps in an empty list.
 */
package app.speedtest;

import android.content.Context;

import com.garnolix.androidsdk.helpers.SpeedTest2;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadSpeedTest extends SpeedTestCore {
    public final Context context;
    public double estimate = -1.0;
    public String testId;
    public int parallelism;
    public List<TransferThread> transfers = new CopyOnWriteArrayList<>();
    public List<Double> speedSamples = new ArrayList<>();
    public List<Double> smoothedSpeeds = new ArrayList<>();
    public volatile Boolean useLinear = false;
    public volatile Boolean secure = true;
    public long startTime;
    public long deadline;

    public UploadSpeedTest(Context context, String url, double expectedSpeed, boolean secure) {
        super(url);
        this.context = context;
        testId = UUID.randomUUID().toString();
        this.secure = secure;
        try {
            // Faster connections get more workers; linear mode up to 50
            if (expectedSpeed <= 25) {
                parallelism = 1;
                useLinear = true;
            } else if (expectedSpeed <= 50) {
                parallelism = 4;
                useLinear = true;
            } else {
                parallelism = Math.max(4, SpeedTest2.getCpuCount());
            }
        } catch (NoSuchMethodError e) {
            // Reached if the CPU count helper is missing, so only from the over-50 branch;
            // useLinear then stays false.
            parallelism = 4;
        }
    }

    private void onTransferFinished(UploadWorker endedWorker) {
        // After state 3, no estimate is recomputed and no replacement worker is started.
        if (state == 3) {
            return;
        }
        computeEstimate();
        startTransfer(endedWorker);
    }

    @Override
    public float getProgress() {
        if (startTime == 0) {
            return 0.0F;
        }
        // Progress runs over a fixed 15 s window, so 7,500 ms after startTime it reports 0.5.
        return Math.min(1.0F, (float) (System.currentTimeMillis() - startTime) / 15000.0F);
    }

    public final void startTransfer(UploadWorker lastWorker) {
        synchronized(this) {
            if (state == 3) {
                return;
            }
            long postTime = System.currentTimeMillis();
            long totalSentBytes = 0L;
            for(TransferThread worker : transfers) {
                totalSentBytes += ((UploadWorker)worker).bytesSent;
            }
            // Ends the whole test once the deadline has passed or all workers together have sent
            // more than 2,500,000,000 bytes.
            if (postTime > deadline || totalSentBytes > 2500000000L) {
                stopAll();
                return;
            }
        }
        final String uploadTarget = new StringBuilder(secure ? "https://" : "http://")
                        .append(host).append("/upload?nocache=")
                        .append(UUID.randomUUID().toString())
                        .append("&guid=").append(testId).toString();
        // Keeps a 500 ms margin before the deadline. With the deadline 1,200 ms away, timeLeft is
        // 700 and a worker starts; at 900 ms away, timeLeft is 400 and none starts.
        final long timeLeft = deadline - System.currentTimeMillis() - 500L;
        if (timeLeft < 500L) {
            return;
        }
        long startOffset = 0;
        if (lastWorker != null) {
            // Places the new worker's samples on the shared timeline right after the previous
            // worker's measured duration.
            startOffset = lastWorker.offset + lastWorker.getDuration();
        }
        // Each worker posts up to 25,000,000 bytes.
        final UploadWorker uw = new UploadWorker(context, uploadTarget, 25000000L, startOffset, timeLeft, useLinear);
        synchronized(this) {
            // stopAll may have run since the check above; a worker added after it would never stop.
            if (state == 3) {
                return;
            }
            transfers.add(uw);
            uw.running.set(true);
            uw.callback = () -> onTransferFinished(uw);
            if (uw.linearMode) {
                // Linear workers are timed from launch rather than from their first written byte,
                // so connection setup counts toward their duration.
                uw.startTime = System.currentTimeMillis();
            }
            uw.start();
        }
    }

    @Override
    public double getEstimate() {
        computeEstimate();
        return estimate;
    }

    public final void computeEstimate() {
        if (state == 1) {
            // State 1 always reports -1, whatever the workers have sent.
            estimate = -1.0D;
            return;
        }
        // stopAll empties the list once the final estimate is taken; that estimate stays.
        if (transfers.isEmpty()) {
            return;
        }
        SpeedEstimator est;
        if (!useLinear) {
            // Measures over deadline minus startTime. At state 3, estimateSpeed takes the span
            // from the workers' own offsets and durations.
            est = SpeedEstimator.estimateSpeed(transfers, deadline - startTime, state == 3, false);
        } else {
            est = SpeedEstimator.estimateSpeed(transfers, deadline - startTime, state == 3, true);
        }

        estimate = est.estimate;
        // These are the estimator's own lists, which replace the previous ones on each call.
        speedSamples = est.speeds;
        smoothedSpeeds = est.averages;

    }

    public void stopAll() {
        synchronized(this) {
            for(TransferThread worker : transfers) {
                if(worker instanceof UploadWorker) {
                    UploadWorker uw = (UploadWorker)worker;
                    // Freezes the duration at stop time for unfinished or linear workers; one that
                    // never started sending keeps no duration.
                    if((!uw.finished || uw.linearMode) && uw.startTime != 0)
                        uw.endTime = System.currentTimeMillis();
                    uw.aborted = true;
                    uw.running.set(false);
                    uw.interrupt();
                }
            }
            setState(3);
            transfers = new ArrayList<>();
        }
    }
}
