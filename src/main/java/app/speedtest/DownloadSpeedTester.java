/*
 * Measures download throughput by running many parallel DownloadThread requests against the
 * primary host and its mirrors during a fixed 15-second window. runTest optionally warms up with
 * one request per host and ranks the hosts by what they delivered in the first 500 ms. It then
 * starts baseConnections downloads. Each finished download calls ensureConnections through its
 * onDone callback, which adds up to two more downloads and restarts one on the same host.
 * updateEstimate passes the shared downloads list to SpeedEstimator, and stopAll interrupts every
 * download and moves the tester to state 3. ensureConnections, stopAll and parts of startDownload
 * synchronize on this object.
 */
package app.speedtest;

import android.content.Context;

import com.garnolix.androidsdk.helpers.SpeedTest2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadSpeedTester extends SpeedTestCore {

    /**
     * Wall-clock start in ms; it stays 0 until runTest runs, and getProgress reports 0 while it is
     * 0.
     */
    public long startedAt;
    /**
     * Set to startedAt + 15000. No new download starts once less than 1000 ms of the window
     * remain.
     */
    public long deadline;
    /**
     * Downloads requested so far. Callers increment it before calling startDownload, so it is at
     * least 1 when startDownload divides by it and picks a warm-up host from it.
     */
    public int requestCount = 0;
    /**
     * Stays -1 until the first estimate. Download threads read it through ensureConnections and
     * startDownload.
     */
    public volatile double speedEstimate = -1;
    public final Context context;
    /**
     * While true, ensureConnections adds nothing, so warm-up downloads that finish don't spawn
     * replacements.
     */
    public volatile Boolean warmingUp = false;
    /**
     * Copy-on-write, so iteration while threads are added is tolerated. stopAll swaps in an empty
     * ArrayList.
     */
    public List<TransferThread> downloads = new CopyOnWriteArrayList<>();
    public List<String> mirrorHosts = new ArrayList<>();
    /**
     * Share of all requests each host should receive; pickHost compares it against hostUses.
     */
    public HashMap<String, Float> hostWeights = new HashMap<>();
    public HashMap<String, Integer> hostUses = new HashMap<>();
    /**
     * Hosts missing from this map, or a null map, are treated as HTTPS.
     */
    public HashMap<String, Boolean> httpsSupport = new HashMap<>();
    /**
     * Warm-up ranking of the hosts, sorted by rate from highest to lowest.
     */
    public List<HostResult> results = new ArrayList<>();
    /**
     * Copied from the latest SpeedEstimator result as its speeds list; spreads gets its averages
     * list.
     */
    public List<Double> rates = new ArrayList<>();
    public List<Double> spreads = new ArrayList<>();
    /**
     * Number of downloads started up front. connectionLimit caps the target count in
     * ensureConnections.
     */
    public int baseConnections;
    public int connectionLimit;
    public String sessionId;

    public DownloadSpeedTester(Context context, String host, List<String> mirrors, HashMap<String, Boolean> httpsSupport) {
        super(host);
        this.context = context;
        this.mirrorHosts = mirrors;
        this.sessionId = UUID.randomUUID().toString();
        this.httpsSupport = httpsSupport;
        try {
            int cpuCount = SpeedTest2.getCpuCount();
            // Example: 2 CPUs gives max(4,2)=4, so base 12 and limit max(12,32)=32. 8 CPUs give 24
            // and 64.
            baseConnections = Math.max(4, cpuCount) * 3;
            connectionLimit = Math.max(baseConnections, Math.max(4, cpuCount) * 8);
        } catch (NoSuchMethodError e) {
            // Used when SpeedTest2.getCpuCount is absent at runtime.
            baseConnections = 4;
            connectionLimit = 6;
        }
        // Needs host and mirrorHosts, which are assigned above.
        initWeights();
    }

    /**
     * Comparator for sorting from highest to lowest rate: it returns a positive value when two
     * outranks one, which puts two first.
     */
    public static int compareResults(HostResult one, HostResult two) {
        return (int)(two.rate - one.rate);
    }

    /**
     * Runs on a download thread when that download ends. The target count is round(speedEstimate /
     * 6), clamped to the range 4 to connectionLimit. For example, an estimate of 120 gives 20, and
     * an estimate of -1 rounds to 0, which becomes 4. The method adds at most two new downloads
     * per call, and only before 90% of the window has passed. It then always restarts one download
     * that reuses the finished thread's host and connection.
     */
    private synchronized void ensureConnections(DownloadThread t) {
        if (state != 3 && !warmingUp) {
            updateEstimate(false);
            long targetCount = Math.max(4L, Math.min(connectionLimit, Math.round(speedEstimate / 6.0)));
            // Read once, so every pass of the loop uses the same progress value.
            double progress = getProgress();
            int added = 0;
            while (requestCount < targetCount) {
                if (!(progress < 0.9)) {
                    break;
                }
                requestCount++;
                startDownload(t, false, false);
                added++;
                if (added >= 2) {
                    break;
                }
            }
            startDownload(t, true, false);
        }
    }

    @Override
    public float getProgress() {
        if (startedAt == 0) {
            return 0;
        }
        return Math.min(1, (float)(System.currentTimeMillis() - startedAt) / 15000.0f);
    }

    /**
     * t is the finished download, or null. With usePrevious the new download reuses t's host and
     * open channel. With randomHost it cycles through the primary host and the mirrors by
     * requestCount. Otherwise pickHost chooses the host by weight.
     */
    public final void startDownload(DownloadThread t, boolean usePrevious, boolean randomHost) {
        long startOffset;
        String base;
        synchronized(this) {
            if (state == 3) {
                return;
            }
            boolean pastDeadline = System.currentTimeMillis() > deadline;
            long totalBytes = 0;
            if (!pastDeadline) {
                for (TransferThread download : downloads) {
                    totalBytes += download.getBytesAt(System.currentTimeMillis());
                }
            }
            // Stops everything when the deadline has passed or the downloads together exceed
            // 250,000,000,000 bytes. The final estimate is taken first, because stopAll empties
            // the list.
            if (pastDeadline || totalBytes > 250000000000L) {
                updateEstimate(false);
                stopAll();
                return;
            }
        }
        // Request size in bytes, clamped to the range 25,000,000 to 250,000,000. For example, an
        // estimate of 400 with requestCount 10 gives 400/8=50, then 50*1e6*10/10 = 50,000,000. An
        // estimate of -1 truncates to 0, so the size becomes 25,000,000.
        long size = Math.min(250000000L, Math.max(25000000L, (long)speedEstimate / 8 * 1000 * 1000 * 10 / requestCount));
        String host = this.host;
        synchronized(this) {
            if (usePrevious) {
                if (t != null) {
                    host = t.host;
                }
            } else if (randomHost) {
                // Example with 2 mirrors: requestCount 1 gives 0 (the primary host), 2 gives
                // mirror 0 and 3 gives mirror 1. Warm-up starts at count 1, so each host gets one
                // request.
                int sequenceNumber = (requestCount - 1) % (mirrorHosts.size() + 1);
                if (sequenceNumber > 0 && sequenceNumber <= mirrorHosts.size()) {
                    host = mirrorHosts.get(sequenceNumber - 1);
                }
            } else {
                // Shares are computed against at least baseConnections requests, so the first
                // picks follow the full base allocation. A null result keeps this.host, which
                // after warm-up is the best-ranked host.
                String picked = (requestCount > baseConnections ? pickHost(requestCount) : pickHost(baseConnections));
                if (picked != null) {
                    host = picked;
                }
            }
        }
        Boolean httpsSupported = httpsSupport != null && httpsSupport.containsKey(host) ? httpsSupport.get(host) : true;
        if(httpsSupported){
            base = "https://" + host;
        }else{
            base = "http://" + host;
        }
        // The random nocache value makes every URL distinct, size tells the server how much to
        // send, and guid ties the request to this session.
        String url = base + "/download?nocache=" + UUID.randomUUID().toString() + "&size=" + size + "&guid=" + sessionId;
        // Budget for the new thread, keeping a 500 ms margin before the deadline. Less than 500 ms
        // of budget starts nothing.
        long remaining = (deadline - System.currentTimeMillis()) - 500;
        if (remaining < 500) {
            return;
        }
        if (t != null) {
            // Continues the previous thread's timeline. For example, offset 2000 with data running
            // from 2300 to 5300 gives 5000.
            startOffset = t.offset + (t.lastDataTime - t.firstDataTime);
        } else {
            startOffset = 0;
        }

        DownloadThread thread = new DownloadThread(url, context, startOffset, remaining, size);
        thread.host = host;
        // Reuses the keep-alive connection of the finished download, unless the server closed it.
        if (t != null && usePrevious && t.channel != null && t.channel.isOpen()) {
            thread.channel = t.channel;
        }
        synchronized(this) {
            // stopAll may have run since the check above; a download added after it would never
            // stop.
            if (state == 3) {
                return;
            }
            downloads.add(thread);

            // Each completion refills the pool. stopAll clears this callback.
            thread.onDone = () -> ensureConnections(thread);

            // Set before start so that the read loop and the sampler both see the download as
            // running.
            thread.running.set(true);
            thread.start();
        }
    }

    /**
     * State 1 (not started) resets the estimate to -1. Otherwise the method passes the downloads,
     * the window length and whether the test has finished to SpeedEstimator. With notify set, it
     * also reports progress to the listeners.
     */
    public final void updateEstimate(boolean notify) {
        int current = state;
        if (current == 1) {
            speedEstimate = -1;
            return;
        }
        // stopAll empties the list once the final estimate is taken; that estimate stays.
        if (downloads.isEmpty()) {
            return;
        }
        SpeedEstimator estimator = SpeedEstimator.estimateSpeed(downloads, deadline - startedAt, current == 3, false);
        speedEstimate = estimator.estimate;
        rates = estimator.speeds;
        spreads = estimator.averages;
        if (notify) {
            notifyProgress();
        }
    }

    @Override
    public double getEstimate() {
        return speedEstimate;
    }

    /**
     * Walks the hosts in rank order and returns the first one whose use count is below weight *
     * requests. That share is rounded up for the top half of the results list and down for the
     * rest. Example: weights .35/.35/.3 with 12 requests gives shares of 5, 4 and 3. With no
     * mirrors, results stays empty and this returns null.
     */
    public final String pickHost(int requests) {
        int resultNum = 0;
        for (HostResult result : results) {
            if (hostWeights.containsKey(result.host) && hostUses.containsKey(result.host)) {
                int expectedRequests;
                if (++resultNum <= results.size() / 2) {
                    expectedRequests = (int) Math.ceil(hostWeights.get(result.host) * requests);
                } else {
                    expectedRequests = (int) Math.floor(hostWeights.get(result.host) * requests);
                }
                if (expectedRequests > hostUses.get(result.host)) {
                    hostUses.put(result.host, hostUses.get(result.host) + 1);
                    return result.host;
                }
            }
        }
        return null;
    }

    public void stopAll() {
        synchronized(this) {
            // Closing each channel unblocks its read. Clearing onDone stops a stopped thread from
            // requesting a replacement.
            for (TransferThread t : downloads) {
                if (t instanceof DownloadThread) {
                    DownloadThread thread = (DownloadThread) t;
                    thread.running.set(false);
                    thread.interrupt();
                    if (thread.channel != null) {
                        try {
                            thread.channel.close();
                        } catch (IOException ignored) {
                        }
                    }
                    thread.onDone = null;
                }
            }
            // Notifies the completion listeners with the current estimate before the list is
            // emptied.
            setState(3);
            downloads = new ArrayList<>();
        }
    }

    /**
     * Sets fixed weight tables for 1 to 4 hosts. With more hosts no weights are set, so pickHost
     * returns null. Every host starts with 0 uses. runTest rebuilds both maps after warm-up.
     */
    public final void initWeights() {
        if (host == null) {
            return;
        }
        int totalHosts = mirrorHosts.size() + 1;
        if (totalHosts == 1) {
            hostWeights.put(host, 1.0f);
        } else if (totalHosts == 2) {
            hostWeights.put(host, 0.5f);
            hostWeights.put(mirrorHosts.get(0), 0.5f);
        } else if (totalHosts == 3) {
            hostWeights.put(host, 0.35f);
            hostWeights.put(mirrorHosts.get(0), 0.35f);
            hostWeights.put(mirrorHosts.get(1), 0.3f);
        } else if (totalHosts == 4) {
            hostWeights.put(host, 0.4f);
            hostWeights.put(mirrorHosts.get(0), 0.35f);
            hostWeights.put(mirrorHosts.get(1), 0.15f);
            hostWeights.put(mirrorHosts.get(2), 0.1f);
        }
        hostUses.put(host, 0);
        for (String host : mirrorHosts) {
            hostUses.put(host, 0);
        }
    }

    /**
     * Blocks the calling thread until the window ends or the test is stopped.
     */
    public void runTest() {
        setState(2);
        startedAt = System.currentTimeMillis();
        deadline = startedAt + 15000;
        int mirrorCount = 0;
        int totalHosts = mirrorHosts == null ? 1 : mirrorHosts.size() + 1;
        if (totalHosts > 1) {
            mirrorCount = totalHosts;
            warmingUp = true;
            // One request per host, assigned through the randomHost round-robin.
            for (int i = 0; i < totalHosts; i++) {
                requestCount++;
                startDownload(null, false, true);
            }
            try {
                // Gives the warm-up downloads 500 ms to receive data before they are ranked.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // rank the hosts by what their first download achieved
            for (DownloadThread thread : (List<DownloadThread>) (List) downloads) {
                double weight;
                // A finished download's rate is extrapolated over the time since its request, and
                // never ranks below its raw byte count. For example, 2,000,000 bytes in 200 ms
                // with 520 ms elapsed gives 5,200,000. A running download is ranked by its bytes
                // so far.
                if (thread.endTime > thread.requestSentTime && !thread.running.get()) {
                    long time = thread.endTime - thread.requestSentTime;
                    long diff = System.currentTimeMillis() - thread.requestSentTime;
                    long bytesReceived = thread.bytesReceived;
                    weight = bytesReceived / time * diff;
                    weight = Math.max(weight, (double) bytesReceived);
                } else {
                    weight = (double) thread.bytesReceived;
                }
                results.add(new HostResult(thread.host, weight));
            }
            Collections.sort(results, DownloadSpeedTester::compareResults);
            hostWeights.clear();
            hostUses.clear();
            if (results.size() > 1) {
                // The best-ranked host becomes the primary host for later picks.
                host = results.get(0).host;
            }
            int hostCount = results.size();
            // Same tables as initWeights, applied by rank instead of by mirror order.
            if (hostCount == 1) {
                hostWeights.put(results.get(0).host, 1.0f);
            } else if (hostCount == 2) {
                hostWeights.put(results.get(0).host, 0.5f);
                hostWeights.put(results.get(1).host, 0.5f);
            } else if (hostCount == 3) {
                hostWeights.put(results.get(0).host, 0.35f);
                hostWeights.put(results.get(1).host, 0.35f);
                hostWeights.put(results.get(2).host, 0.3f);
            } else if (hostCount == 4) {
                hostWeights.put(results.get(0).host, 0.4f);
                hostWeights.put(results.get(1).host, 0.35f);
                hostWeights.put(results.get(2).host, 0.15f);
                hostWeights.put(results.get(3).host, 0.1f);
            }
            for (HostResult result : results) {
                // Starts at 1 because each host has already served one warm-up request.
                hostUses.put(result.host, 1);
            }
            warmingUp = false;
        }
        // Example: a base of 12 with 3 hosts starts 9 more downloads.
        int remaining = baseConnections - mirrorCount;
        for (int i = 0; i < remaining; i++) {
            requestCount++;
            startDownload(null, false, false);
        }
        int cycle = 0;
        // Waits 3 s first, then reports a new estimate every 250 ms until 500 ms before the
        // deadline or until the test is stopped.
        while (true) {
            long now = System.currentTimeMillis();
            if (now >= deadline - 500) {
                break;
            }
            if (state == 3) {
                break;
            }
            try {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                long sleepTime = cycle == 0 ? 3000L : 250L;
                Thread.sleep(sleepTime);
                updateEstimate(true);
                cycle++;
            } catch (InterruptedException ignored) {
            }
        }
        try {
            if (state != 3) {
                // Waits out the rest of the window, then takes the final estimate. If stopAll
                // already set state 3, this setState(3) is a repeat and does nothing.
                Thread.sleep(Math.max(1, deadline - System.currentTimeMillis()));
            }
            updateEstimate(true);
            setState(3);
        } catch (InterruptedException ignored) {
        }
    }
}
