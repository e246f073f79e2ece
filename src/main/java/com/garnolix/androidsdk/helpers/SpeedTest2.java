/*
 * Measures a connection's throughput in two timed rounds against one chosen server and its extra
 * hosts. run obtains a server list (knownServers, or one requested over HTTP while it waits on
 * requestQueue), pings up to ten entries, sorts them, attaches up to three more answering hosts to
 * the first one, and then posts TestStartRunnable to the main looper. startDownloadRound opens the
 * first round, in which checkDownload gates each DownloadTask that reads a sized HTTP body over a
 * socket channel until uploadDeadline. When that deadline passes, checkDownload closes the
 * channels, computes uploadSpeed from those tasks and starts the second round, in which
 * checkUpload gates each UploadTask that posts a zero-filled body until downloadDeadline.
 * SpeedStats turns each round's per-task byte timelines into one speed in megabits per second, and
 * finishTest reports once and then nulls the callbacks, which every later check reads as the end
 * of the test.
 */
package com.garnolix.androidsdk.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garnolix.androidsdk.BaseThread;
import com.garnolix.androidsdk.GarnoLixCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * run is the entry point. The two rounds are timed by Runnables posted to the main looper, while
 * transfers run on their own task threads, so most shared state is read or changed under this
 * object's lock.
 */
public class SpeedTest2 extends BaseThread {
    /**
     * Static copy of requestCount, refreshed each time a first-round request is counted.
     * computeUploadStats stores it as totalThreads, and because it is static the latest instance's
     * count is the one seen.
     */
    static int requestCounter;
    /**
     * Static and overwritten by every constructor call. It is the number of first-round requests
     * queueRequests aims for, the lower bound of the limit pickHost scales weights by, and the
     * value recorded as initialThreads.
     */
    private static int batchLimit = 4;
    /**
     * Number of StreamStarterThread instances that startDownloadThreads launches. The constructor
     * sets it to max(4, cpus), and checkDownload lowers it to 1 or 4 from the first-round speed;
     * with 8 CPUs and 30 Mbps it becomes 4, and with 120 Mbps it stays 8.
     */
    private static int threadCount;
    /**
     * Set in checkDownload at the end of each first round: true when speed is 5 or below.
     */
    private static boolean slowMode = false;
    /**
     * Set by the constructor to the larger of batchLimit and max(4, cpus) * 8; with 8 CPUs that is
     * max(24, 64) = 64.
     */
    static int maxBatch = 24;
    /**
     * Uptime in ms at the first run call. Zero means the test has not started, and isTimedOut then
     * reports false.
     */
    private long startTime;
    /**
     * Overall budget in ms. Both rounds size themselves from what is left of it, and isTimedOut
     * compares the time since startTime against it.
     */
    private int timeLimit;
    private final Context context;
    /**
     * Chooses the server ranking in run: true uses the HTTP hello requests of pingServers, false
     * the WebSocket exchange of pingAndSort.
     */
    private boolean pingMode = false;
    /**
     * Counts first-round requests. startDownload divides the target content size by it and rotates
     * over the extra hosts by it, so it must be raised before checkDownload is called, as every
     * shown caller does.
     */
    volatile int requestCount = 0;
    /**
     * Random per instance and appended to every download URL, so all requests of one test carry
     * the same value.
     */
    private String guid;
    /**
     * resultCallback and finishCallback are nulled together by finishTest. checkDownload,
     * startDownloadRound and startDownloadThreads test resultCallback, and checkUpload and
     * finishTest test finishCallback, to see that the test has ended.
     */
    private GarnoLixCallback<Server> resultCallback;
    private GarnoLixCallback<Void> finishCallback;
    private List<Server> knownServers;
    GarnoLixCallback<Pair<Double, Double>> speedCallback;
    /**
     * Per-host scheme override. When a host has an entry, its value decides https or http in
     * startDownload and the isHttps stat that run records for extra hosts.
     */
    HashMap<String, Boolean> httpsByHost = new HashMap<>();
    /**
     * Set to true when startDownloadRound opens one stream per host instead of a weighted batch.
     */
    volatile Boolean multiStream = false;
    /**
     * Ordered host list that pickHost walks. assignWeights gives its entries shares in
     * weightByHost by list position, and usageByHost counts how many requests each host has been
     * handed.
     */
    List<ServerWeight> serverWeights = new ArrayList<>();
    HashMap<String, Float> weightByHost = new HashMap<>();
    HashMap<String, Integer> usageByHost = new HashMap<>();
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds this object, and Android throws if that thread has none. It carries the timeout task,
     * which finishTest removes.
     */
    Handler handler;
    /**
     * Volley queue for the server-list and hello requests. It doubles as a monitor: run and
     * pingServers block in wait() on it until it is notified.
     */
    RequestQueue requestQueue;

    /**
     * Pairs a host with a weight. pickHost uses only the list order and the host, reading the
     * actual shares from weightByHost rather than from this weight field.
     */
    class ServerWeight {
        private String host;
        private Double weight;

        public Double getWeight() {
            return weight;
        }

        public String getHost() {
            return host;
        }

        public ServerWeight(String host, Double weight) {
            this.host = host;
            this.weight = weight;
        }
    }

    /**
     * Derives the static sizing from the CPU count. With 6 CPUs batchLimit is 18, maxBatch max(18,
     * 48) = 48 and threadCount 6; with 2 CPUs the floor of 4 applies, giving 12, 32 and 4.
     */
    public SpeedTest2(Context context, int timeLimit, List<Server> knownServers, GarnoLixCallback<Server> callback, GarnoLixCallback<Void> finishCallback, GarnoLixCallback<Pair<Double, Double>> speedCallback) {
        requestQueue = Volley.newRequestQueue(context);
        this.context = context;
        this.resultCallback = callback;
        this.finishCallback = finishCallback;
        this.speedCallback = speedCallback;
        this.timeLimit = timeLimit;
        this.knownServers = knownServers;
        int cpuCount = SpeedTest2.getCpuCount();
        batchLimit = Math.max(4, cpuCount) * 3;
        maxBatch = Math.max(batchLimit, Math.max(4, cpuCount) * 8);
        this.guid = UUID.randomUUID().toString();
        SpeedTest2.threadCount = Math.max(4, cpuCount);
        handler = new Handler();
    }

    /**
     * Opens a WebSocket to each of the first min(size, 10) servers and polls every 100 ms for up
     * to 5 s, leaving early once none of them still reports connected. isConnected tracks the
     * client field, which onFailure and onClosing clear. It then cancels the sockets and sorts the
     * whole list, so servers past the tenth are ranked without any ping data.
     */
    private List<Server> pingAndSort(List<Server> servers) {
        int pingServerSize = Math.min(servers.size(), 10);
        for (int i = 0; i < pingServerSize; i++) {
            servers.get(i).connect();
        }
        try {
            long startTime = SystemClock.uptimeMillis();
            while (SystemClock.uptimeMillis() - startTime < 5000) {
                Thread.sleep(100);
                boolean anyConnected = false;
                for (int i = 0; i < pingServerSize; i++) {
                    if (servers.get(i).isConnected()) {
                        anyConnected = true;
                    }
                }
                if (!anyConnected) break;
            }
        } catch (InterruptedException e) {
        }
        for (int i = 0; i < pingServerSize; i++) {
            servers.get(i).closeWebSocket();
        }
        Collections.sort(servers, new WsPingComparator(this));
        return servers;
    }

    /**
     * Starts batchLimit - threadCount requests, where threadCount is how many this round already
     * started, so the total reaches batchLimit. Each request goes through checkDownload with no
     * previous task, so its host comes from pickHost. Example: batchLimit 12 and 0 already started
     * gives 12 requests.
     */
    void queueRequests(long timeLimit, Server bestServer, int threadCount) {
        for (int i = 0; i < batchLimit - threadCount; i++) {
            requestCount++;
            requestCounter = requestCount;
            bestServer.uploadThreads++;
            checkDownload(bestServer, null, false, false);
        }
        // The extra 1 ms lets the posted RoundEndRunnable run just after uploadDeadline, where the
        // strict greater-than test in checkDownload already sees the deadline as passed.
        long uploadTimeLimit = bestServer.uploadDeadline - SystemClock.uptimeMillis() + 1;
        Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.postDelayed(new RoundEndRunnable(this, timeLimit, bestServer), uploadTimeLimit);
    }

    /**
     * Synchronized and guarded by finishCallback, so reporting happens at most once and a later
     * call returns at once. uploadSpeed is computed from the download tasks and downloadSpeed from
     * the upload tasks, both with drop set, and peak averaging is used when uploadSpeed is 5 or
     * below. With a null server, as after a timeout before any list, only finishCallback fires.
     */
    synchronized void finishTest(Server bestServer) {
        if (finishCallback == null) return;
        if (bestServer != null) {
            bestServer.computeUploadStats(true);
            if (bestServer.uploadSpeed <= 5) {
                bestServer.computeDownloadStats(true, true);
            } else {
                bestServer.computeDownloadStats(true, false);
            }
            resultCallback.onResponse(bestServer);
            speedCallback.onResponse(new Pair<>(bestServer.uploadSpeed, bestServer.downloadSpeed));
        }
        finishCallback.onResponse(null);
        resultCallback = null;
        finishCallback = null;
        speedCallback = null;
        // When knownServers was used, bestServers is that same list, sorted in place, and this
        // removes its first entry. A test that timed out before any list came has none.
        if (bestServers != null && !bestServers.isEmpty()) {
            bestServers.remove(0);
        }
        // Cancels the pending timeout check once the test has reported.
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * Starts one upload unless less than 1 s remains before downloadDeadline; in that case no task
     * is made, and the chain that would have continued from previous stops. The scheme is https
     * when no known servers were given or the server is marked https.
     */
    private void startUpload(Server server, long uploadSize, UploadTask previous) {
        String uploadPath = "/upload?nocache=" + UUID.randomUUID().toString();
        String protocol = knownServers.isEmpty() || server.https ? "https://" : "http://";
        String path = protocol + server.host + uploadPath;

        long remainingTimeLimit = server.downloadDeadline - SystemClock.uptimeMillis();
        if (remainingTimeLimit < 1000)
            return;

        UploadTask uploadTask = new UploadTask(path, uploadSize, context);
        uploadTask.averagePing = server.getAveragePing();
        // Places the task on its stream's timeline: 0 for a stream's first task, otherwise right
        // after the previous one. Example: a previous task with startTime 0 and elapsed 3200 puts
        // this one at 3200, so SpeedStats sees consecutive tasks end to end.
        uploadTask.startTime = previous == null ? 0 : previous.startTime + previous.elapsed;
        server.uploadTasks.add(uploadTask);
        uploadTask.execute(new UploadTaskCallback(this, server, uploadTask));
    }

    private void startDownload(Server server, DownloadTask previous, boolean keepChannel, boolean tryExtraHosts) {
        // Requests about ten seconds of data at the last measured speed, split over requestCount,
        // within 25,000,000 to 250,000,000 bytes. Example: 400 Mbps and 12 requests gives 400 / 8
        // * 10,000,000 / 12 = 41,666,666. Before any measurement uploadSpeed is -1, the long cast
        // and division give 0, and the 25,000,000 floor applies.
        long contentSize = Math.max((long) server.uploadSpeed / 8L * 1000L * 1000L * 10L / requestCount, 25000000);
        contentSize = Math.min(250L * 1000L * 1000L, contentSize);

        String host = server.host;
        // Host choice is locked because pickHost changes usageByHost. keepChannel reuses the
        // previous task's host, tryExtraHosts rotates over the main host and extraHosts, and
        // otherwise pickHost chooses by weight, keeping server.host when it returns null.
        synchronized (this) {
            if (keepChannel) {
                if (previous != null)
                    host = previous.getHost();
            } else if (tryExtraHosts) {
                // Round robin on requestCount. Example with three extra hosts: requests 1 to 4
                // give counters 0 to 3, that is the main host then extraHosts 0, 1 and 2, and
                // request 5 wraps back to the main host.
                int hostCounter = (requestCount - 1) % (1 + server.extraHosts.size());
                if (hostCounter > 0 && hostCounter <= server.extraHosts.size()) {
                    host = server.extraHosts.get(hostCounter - 1);
                }
            } else {
                // Scales the weighted limits by batchLimit until more requests than that have been
                // counted, then by requestCount.
                int limitToUse = requestCount > batchLimit ? requestCount : batchLimit;
                String tempHost = pickHost(limitToUse);
                if (tempHost != null)
                    host = tempHost;
            }
        }

        // An httpsByHost entry wins; failing that, http is used only when known servers were given
        // and the server is not marked https, and https otherwise.
        boolean isHttps = true;
        if (httpsByHost != null && httpsByHost.containsKey(host)) {
            isHttps = httpsByHost.get(host);
        } else if (!knownServers.isEmpty() && !server.https) {
            isHttps = false;
        }

        String path = (isHttps ? "https://" : "http://") + host + "/download?nocache=" + UUID.randomUUID().toString() + "&size=" + contentSize + "&guid=" + guid;
        DownloadTask downloadTask = new DownloadTask(path, contentSize, context);
        downloadTask.setHost(host);
        // A non-null channel makes DownloadTask.run skip the connect step; one the server
        // closed is not reused.
        if (previous != null && keepChannel && previous.channel != null && previous.channel.isOpen())
            downloadTask.channel = previous.channel;
        // Lets the task run until 500 ms before uploadDeadline, and drops it if that leaves under
        // 500 ms. Example: 3000 ms left gives a 2500 ms timeout; 900 ms left gives 400, so no task
        // starts.
        downloadTask.timeoutMs = server.uploadDeadline - SystemClock.uptimeMillis() - 500;
        if (downloadTask.timeoutMs < 500) {
            return;
        }
        downloadTask.startTime = previous == null ? 0 : previous.startTime + previous.elapsed;
        server.downloadTasks.add(downloadTask);
        downloadTask.setPriority(Thread.MAX_PRIORITY);
        downloadTask.execute(new DownloadTaskCallback(this, server, downloadTask));
    }

    /**
     * Walks serverWeights in order, skipping hosts missing from either map, and returns the first
     * host whose usage is below its limit, raising that usage. Limits are rounded up for positions
     * up to half the list size and down after that. With weights 0.4, 0.35, 0.15, 0.10 and a limit
     * of 12, the limits are 5, 5, 1, 1; usage starts at 1, so the first two hosts take four picks
     * each and the last two none.
     */
    private String pickHost(int limitToUse) {
        String pickedHost = null;
        int index = 0;
        for (ServerWeight serverWeight : serverWeights) {
            if (!weightByHost.containsKey(serverWeight.getHost()) || !usageByHost.containsKey(serverWeight.getHost())) continue;
            index++;
            int threadsLimit = (int) (index <= serverWeights.size() / 2 ? Math.ceil(weightByHost.get(serverWeight.getHost()) * limitToUse) : Math.floor(weightByHost.get(serverWeight.getHost()) * limitToUse));
            int usage = usageByHost.get(serverWeight.getHost());
            if (threadsLimit > usage) {
                pickedHost = serverWeight.getHost();
                usageByHost.put(serverWeight.getHost(), ++usage);
                return pickedHost;
            }
        }
        // null here means every host has reached its limit, or no host has a weight; startDownload
        // then keeps server.host.
        return pickedHost;
    }

    /**
     * InetAddress.getByName throws UnknownHostException, an IOException, for a name that does not
     * resolve, so both task run methods end through their IOException handling.
     */
    private static InetAddress resolveAddress(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    @SuppressLint("MissingPermission")
    public static Socket openSocket(Context context) throws IOException {
        Socket socket;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network network = null;
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network netInterface : connectivityManager.getAllNetworks()) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(netInterface);
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(netInterface);
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && networkInfo.isConnectedOrConnecting()) {
                    network = netInterface;
                    break;
                }
            }
            if (network != null) {
                socket = network.getSocketFactory().createSocket();
            } else {
                socket = new Socket();
            }
        } else {
            socket = new Socket();
        }
        return socket;
    }

    /**
     * Sends GET /hello to each of the first min(size, 10) servers over plain http and waits on
     * requestQueue after each, so only one request is in flight at a time. The start time and
     * index are passed to the listener, and the list is then sorted by HelloPingComparator.
     */
    private List<Server> pingServers(List<Server> servers) {
        int pingServerSize = Math.min(servers.size(), 10);
        for (int i = 0; i < pingServerSize; i++) {
            long startTime = System.currentTimeMillis();
            String url = "http://" + servers.get(i).host + "/hello";
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new HelloResponseListener(this, servers, i, startTime),
                    new HelloErrorListener(this));
            requestQueue.add(stringRequest);
            synchronized (requestQueue) {
                try {
                    requestQueue.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        Collections.sort(servers, new HelloPingComparator(this));
        return servers;
    }

    /**
     * Resets both maps and gives fixed shares by list size: 1.0 for one host, 0.5 each for two,
     * 0.35/0.35/0.3 for three and 0.4/0.35/0.15/0.10 for four, each set summing to 1. With five or
     * more entries no host gets a weight, so pickHost skips them all.
     */
    void assignWeights(Server bestServer) {
        weightByHost.clear();
        usageByHost.clear();
        int totalSize = serverWeights.size();
        if (totalSize == 1) {
            weightByHost.put(serverWeights.get(0).getHost(), 1.0f);
        } else if (totalSize == 2) {
            weightByHost.put(serverWeights.get(0).getHost(), 0.5f);
            weightByHost.put(serverWeights.get(1).getHost(), 0.5f);
        } else if (totalSize == 3) {
            weightByHost.put(serverWeights.get(0).getHost(), 0.35f);
            weightByHost.put(serverWeights.get(1).getHost(), 0.35f);
            weightByHost.put(serverWeights.get(2).getHost(), 0.3f);
        } else if (totalSize == 4) {
            weightByHost.put(serverWeights.get(0).getHost(), 0.4f);
            weightByHost.put(serverWeights.get(1).getHost(), 0.35f);
            weightByHost.put(serverWeights.get(2).getHost(), 0.15f);
            weightByHost.put(serverWeights.get(3).getHost(), 0.10f);
        }
        for (ServerWeight pair : serverWeights) {
            // Usage starts at 1, so each host has one fewer pick before reaching its limit.
            usageByHost.put(pair.getHost(), 1);
        }
    }

    /**
     * Runs under the lock, so only one caller can end the second round; the next upload is started
     * outside it. The round ends when downloadDeadline has passed, the overall budget is spent, or
     * the bytes sent by all upload tasks exceed 250,000,000,000.
     */
    final void checkUpload(Server bestServer, long uploadSize, UploadTask uploadTask) {
        synchronized (this) {
            if (finishCallback == null || bestServer.uploadDone) return; // TEST ENDED

            long uploadedBytes = 0;
            for (TransferTask uploadTasks : bestServer.uploadTasks) {
                UploadTask task = (UploadTask) uploadTasks;
                uploadedBytes+=task.getBytesSent();
            }
            if (SystemClock.uptimeMillis() > bestServer.downloadDeadline || isTimedOut() || uploadedBytes > 250L*1000L*1000L*1000L) {
                // Calling finish on each task stops its send loop and fixes its elapsed time
                // before the stats are computed.
                for (TransferTask uploadTasks : bestServer.uploadTasks) {
                    UploadTask task = (UploadTask) uploadTasks;
                    task.finish();
                }
                bestServer.uploadDone = true;
                // Pins the deadline to the real end, so the stats window and startUpload's
                // remaining-time check both use it.
                bestServer.downloadDeadline = SystemClock.uptimeMillis();
                finishTest(bestServer);
                return;
            }
        }
        startUpload(bestServer, uploadSize, uploadTask);
    }

    /**
     * The end-of-round test and the downloadDone flag are set under the lock, while the round-end
     * work runs outside it. uploadBytes in the test is the value last stored by
     * computeUploadStats.
     */
    final void checkDownload(Server bestServer, DownloadTask previous, boolean keepChannel, boolean tryExtraHosts) {
        boolean roundEnded = false;
        synchronized (this) {
            if (resultCallback == null || bestServer.downloadDone)
                return; // TEST ENDED
            if (SystemClock.uptimeMillis() > bestServer.uploadDeadline || isTimedOut() || bestServer.uploadBytes > 250L*1000L*1000L*1000L) {
                roundEnded = true;
                // Set under the lock, so only one caller ends the round.
                bestServer.downloadDone = true;
            }
        }
        if (roundEnded) {
            // Pins the deadline to now, so the stats window ends here and any further
            // startDownload call sees no time left.
            bestServer.uploadDeadline = SystemClock.uptimeMillis();
            if (bestServer != null) {
                // Closing a channel that a DownloadTask is blocked reading from makes that read
                // throw, which ends the task's run; exceptions here, including a task that has no
                // channel, are ignored.
                for (TransferTask downloadTask : bestServer.downloadTasks) {
                    if (downloadTask instanceof DownloadTask) {
                        try {
                            ((DownloadTask) downloadTask).channel.close();
                        } catch (Exception e) {}
                    }
                }
            }
            bestServer.computeUploadStats(true);

            slowMode = bestServer.uploadSpeed <= 5;

            // Example: 3.2 Mbps gives one second-round thread, 20 Mbps gives four, and 120 Mbps
            // keeps the constructor's count.
            if (bestServer.uploadSpeed <= 5) {
                threadCount = 1;
            } else if (bestServer.uploadSpeed <= 50) {
                threadCount = 4;
            }

            startDownloadThreads(bestServer);

            return;
        }
        startDownload(bestServer, previous, keepChannel, tryExtraHosts);
    }

    /**
     * The first round gets half of the remaining budget, at least 11 s. Example: a 30000 ms budget
     * with 4000 ms used gives 13000 ms; with 10000 ms used the 10000 ms half is raised to 11000.
     * uploadStartTime and uploadDeadline bound this round.
     */
    final void startDownloadRound(Server bestServer) {
        if (resultCallback == null) return;
        long time = SystemClock.uptimeMillis();
        long elapsed = time - startTime;
        long timeLimit = Math.max((this.timeLimit - elapsed) / 2, 11000);
        bestServer.uploadStartTime = time;
        bestServer.uploadDeadline = time + timeLimit;
        ArrayList<String> extraHosts = bestServer.extraHosts;
        int threadCount = extraHosts == null ? 1 : extraHosts.size() + 1;
        // With extra hosts it starts one request per host through the extra-host rotation, then
        // posts MultiStreamRunnable 500 ms later; with none it queues a weighted batch at once.
        if (threadCount > 1) {
            multiStream = true;
            for (int i = 0; i < threadCount; i++) {
                requestCount++;
                requestCounter = requestCount;
                bestServer.uploadThreads++;
                checkDownload(bestServer, null, false, true);
            }
            Handler handler = new Handler(context.getMainLooper());
            handler.postDelayed(new MultiStreamRunnable(this, bestServer, timeLimit, threadCount), 500);
        } else {
            queueRequests(timeLimit, bestServer, 0);
        }
    }

    /**
     * The second round gets the remaining budget, at most 11 s, and its end check is posted 1 s
     * after that. Example: 11000 ms gives a 12000 ms check; at 5000 ms or less, including a
     * negative remainder, the check comes after 6000 ms.
     */
    private void startDownloadThreads(Server bestServer) {
        if (resultCallback == null) return;
        long time = SystemClock.uptimeMillis();
        long elapsed = time - startTime;
        long timeLimit = Math.min(this.timeLimit - elapsed, 11000);
        bestServer.downloadStartTime = time;
        bestServer.downloadDeadline = time + timeLimit;
        for (int i = 0; i < threadCount; i++) {
            bestServer.downloadThreads++;
            new StreamStarterThread(this, bestServer).start();
        }
        Handler mainHandler = new Handler(context.getMainLooper());
        long limit = 6000;
        if (timeLimit > 0) {
            long extra = timeLimit - 5000;
            if (extra > 0) {
                limit = 6000 + extra;
            }
        }
        mainHandler.postDelayed(new StreamsEndRunnable(this, timeLimit, bestServer), limit);
    }

    /**
     * Takes the larger of availableProcessors (from API 17, otherwise 0) and the number of entries
     * in the CPU sysfs directory that CpuFileFilter accepts. listFiles returns null when the
     * directory cannot be read; the resulting exception is caught and 2 is returned.
     */
    public static int getCpuCount() {
        int cpuCnt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Runtime.getRuntime().availableProcessors() : 0;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFileFilter());
            return Math.max(files.length, cpuCnt);
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        }
    }

    /**
     * Holds one host's identity, its WebSocket ping data and both rounds' state. Fields named
     * upload hold the round run by DownloadTask, and fields named download the round run by
     * UploadTask, as computeUploadStats and computeDownloadStats show.
     */
    public static class Server {

        public String name;
        public String host;
        public boolean https;
        public ArrayList<String> extraHosts = new ArrayList<>();
        /**
         * Filled by run on the first server, keyed by extra host, with averagePing, minPing and
         * isHttps.
         */
        public HashMap<String, JSONObject> hostStats = new HashMap<>();
        WebSocket webSocket;
        OkHttpClient client;
        /**
         * Values the server returned in PONG messages. It becomes null after a HELLO containing "
         * 2.4 ", and the ping getters then report Integer.MAX_VALUE.
         */
        List<Long> pingTimes = new ArrayList<>();
        long uploadStartTime, downloadStartTime;
        long uploadDeadline, downloadDeadline;
        boolean uploadDone, downloadDone;
        long uploadBytes, downloadBytes;
        /**
         * Copy-on-write because tasks are added from several threads while the round-end code and
         * SpeedStats iterate the lists.
         */
        List<TransferTask> uploadTasks = new CopyOnWriteArrayList<>(), downloadTasks = new CopyOnWriteArrayList<>();
        int uploadThreads = 0, downloadThreads = 0;
        int activeCount = 0;

        /**
         * Megabits per second, or -1 until computed.
         */
        public double uploadSpeed = -1, downloadSpeed = -1;
        List<Double> uploadSamples = new ArrayList<>(), downloadSamples = new ArrayList<>(), uploadSpeeds = new ArrayList<>(), downloadSpeeds = new ArrayList<>();
        int initialThreads = 0, totalThreads = 0;

        /**
         * Mean gap between consecutive PONG values, in integer division. Example: 100, 140, 175,
         * 215 give gaps 40, 35, 40, summing to 115, which over 3 gives 38. With fewer than two
         * values it returns Integer.MAX_VALUE.
         */
        synchronized long getAveragePing() {
            if (pingTimes == null || pingTimes.size() <= 1) return Integer.MAX_VALUE;
            long pingSum = 0;
            long size = pingTimes.size();
            for (int i = 1; i < size; i++) {
                pingSum += pingTimes.get(i) - pingTimes.get(i - 1);
            }
            return pingSum / (size - 1);
        }

        /**
         * Set only through setPing; -1 means unset, and getPing then returns Integer.MAX_VALUE.
         */
        long pingValue = -1;

        public void setPing(long pingValue) {
            this.pingValue = pingValue;
        }

        /**
         * A PONG stores the value after the first space and echoes it in a new PING until six
         * values exist, then the socket is cancelled; "PONG 12345" stores 12345 and sends "PING
         * 12345". A HELLO without " 2.4 " starts the exchange with "PING ", one with it discards
         * the ping data, and every other message cancels the socket.
         */
        void handleMessage(String message) {
            if (message.contains("PONG") && pingTimes != null) {
                String[] pongParts = message.split(" ");
                long pong = Long.parseLong(pongParts[1].trim());
                pingTimes.add(pong);
                if (pingTimes.size() < 6) {
                    if (webSocket != null)
                        webSocket.send("PING " + pongParts[1]);
                    return;
                }
            } else if (message.contains("HELLO")) {
                if (!message.contains(" 2.4 ")) {
                    if (webSocket != null)
                        webSocket.send("PING ");
                    return;
                }
                pingTimes.clear();
                pingTimes = null;
            }
            if (webSocket != null)
                webSocket.cancel();
        }

        /**
         * Window is uploadStartTime to uploadDeadline over the download tasks; it also records
         * batchLimit and the static requestCounter for toString.
         */
        void computeUploadStats(boolean drop) {
            SpeedStats stats = SpeedStats.compute(downloadTasks, uploadDeadline - uploadStartTime, drop, false);
            uploadSpeed = stats.finalSpeed;
            uploadSpeeds = stats.averages;
            uploadSamples = stats.speeds;
            uploadBytes = stats.lastBytes;
            initialThreads = batchLimit;
            totalThreads = requestCounter;
        }

        void computeDownloadStats(boolean drop, boolean peak) {
            // Window is downloadStartTime to downloadDeadline over the upload tasks.
            SpeedStats stats = SpeedStats.compute(uploadTasks, downloadDeadline - downloadStartTime, drop, peak);
            downloadSpeed = stats.finalSpeed;
            downloadSamples = stats.averages;
            downloadSpeeds = stats.speeds;
            downloadBytes = stats.lastBytes;
        }

        /**
         * Fraction of the first round elapsed; it grows past 1 after the deadline and is NaN while
         * both times are still 0.
         */
        public float getProgress() {
            long time = SystemClock.uptimeMillis();
            return (float) (time - uploadStartTime) / (uploadDeadline - uploadStartTime);
        }

        public long getPing() {
            if (pingValue != -1)
                return pingValue;
            return Integer.MAX_VALUE;
        }

        /**
         * Smallest gap between consecutive PONG values, or Integer.MAX_VALUE with fewer than two
         * values; run uses that value to tell which servers answered.
         */
        synchronized long getMinPing() {
            if (pingTimes == null || pingTimes.size() <= 1) return Integer.MAX_VALUE;
            long pingMin = Integer.MAX_VALUE;
            long size = pingTimes.size();
            for (int i = 1; i < size; i++) {
                pingMin = Math.min(pingMin, pingTimes.get(i) - pingTimes.get(i - 1));
            }
            return pingMin;
        }

        /**
         * Gaps between consecutive PONG values, sorted ascending; with fewer than two values it
         * returns six Integer.MAX_VALUE entries instead.
         */
        synchronized List<Long> getPingDeltas() {
            List<Long> pingDeltas = new ArrayList<>();
            if (pingTimes == null || pingTimes.size() <= 1) {
                for (int i = 0; i < 6; i++) pingDeltas.add((long) Integer.MAX_VALUE);
                return pingDeltas;
            }
            for (int i = 1; i < pingTimes.size(); i++) {
                pingDeltas.add(pingTimes.get(i) - pingTimes.get(i - 1));
            }
            Collections.sort(pingDeltas);
            return pingDeltas;
        }

        /**
         * client is set as soon as connect builds it and cleared by onFailure and onClosing, so
         * this is true from the connect call until the socket fails or closes.
         */
        boolean isConnected() {
            return client != null;
        }

        void closeWebSocket() {
            if (webSocket != null) {
                webSocket.cancel();
            }
        }

        void connect() {
            new WsListener().connect();
        }

        private final class WsListener extends WebSocketListener {

            /**
             * A read timeout of 0 means none, so the socket can wait indefinitely for messages.
             * Shutting down the dispatcher's executor stops it from taking new work, while calls
             * already submitted still run.
             */
            public void connect() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.readTimeout(0L, TimeUnit.MILLISECONDS);
                OkHttpClient client = builder.build();
                okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
                requestBuilder.url("ws://" + host + "/ws");
                okhttp3.Request request = requestBuilder.build();
                client.newWebSocket(request, this);
                client.dispatcher().executorService().shutdown();
                SpeedTest2.Server.this.client = client;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Log.d("SPEED_TEST", "onMessage called " +text);
                handleMessage(text);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // Clearing client here makes isConnected false, which lets pingAndSort stop
                // waiting once every socket has failed or closed.
                Log.d("SPEED_TEST", "onFailure called");
                webSocket.cancel();
                SpeedTest2.Server.this.webSocket = null;
                SpeedTest2.Server.this.client = null;
            }

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Log.d("SPEED_TEST", "onOpen called");
                // HI opens the exchange that handleMessage continues.
                SpeedTest2.Server.this.webSocket = webSocket;
                webSocket.send("HI");
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                Log.d("SPEED_TEST", "onMessage byte called " + bytes.toString());
                // Locks the Server, so these pingTimes updates do not interleave with the
                // synchronized ping getters.
                synchronized (Server.this) {
                    String message = new String(bytes.toByteArray(), Charset.forName("UTF-8"));
                    handleMessage(message);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.cancel();
                SpeedTest2.Server.this.webSocket = null;
                SpeedTest2.Server.this.client = null;
                Log.d("SPEED_TEST", "onClosing " + reason);
            }
        }

        @Override
        public String toString() {
            return host + ", " + getAveragePing() + "ms, " + uploadSpeed + "mbps down / " + downloadSpeed + "mbps up" + "Total initial Thread: " + initialThreads + "Total thread: " + totalThreads;
        }
    }

    /**
     * Splits a window into slices of maxTime / 28 ms and turns the tasks' cumulative bytes at each
     * slice end into a speed per slice, a running blended average and a final speed.
     */
    static class SpeedStats {
        List<Long> timestamps = new ArrayList<>();
        List<Double> speeds = new ArrayList<>(), sortedSpeeds = new ArrayList<>(), averages = new ArrayList<>();
        long lastBytes = 0;
        double finalSpeed;

        /**
         * drop uses the latest task end (startTime + elapsed) as the window, at least 1 ms;
         * otherwise the given timeLimit is used. A window under 28 ms gives div 0 and returns
         * empty stats with finalSpeed 0.
         */
        static SpeedStats compute(List<TransferTask> tasks, long timeLimit, boolean drop, boolean peak) {
            SpeedStats stats = new SpeedStats();
            int taskCount = tasks.size();
            long maxTime = 1;

            if (drop) {
                for (int i = 0; i < taskCount; i++) {
                    maxTime = Math.max(maxTime, tasks.get(i).startTime + tasks.get(i).elapsed);
                }
            } else {
                maxTime = timeLimit;
            }
            long div = maxTime / 28L;
            if (div == 0)
                return stats;
            long bytes = 0;
            long lastBytes = 0;
            long lastTime = 0;
            double speed = 0;
            double allSpeeds = 0;
            double lastSpeed = 0;
            int dropCount = 0;
            double minSpeed = 10000000;
            // The increment comes after the test, so the last slice ends past maxTime. Example:
            // maxTime 2800 and div 100 give slice ends 100 through 2900, 29 slices in all.
            while (lastTime <= maxTime) {
                lastTime+=div;

                // share of the window covered so far
                double progress = (double) lastTime / maxTime;
                bytes = 0;
                for (int i = 0; i < taskCount; i++) {
                    bytes += tasks.get(i).bytesAt(lastTime);
                }
                // Bytes per ms times 8 / 1000 is megabits per second. Example: 1,250,000 bytes in
                // a 100 ms slice is 12500 bytes per ms, or 100 Mbps.
                speed = ((bytes - lastBytes) / (double) div) * 8 / 1000;

                allSpeeds += speed;
                stats.lastBytes = bytes;
                stats.timestamps.add(lastTime);
                stats.speeds.add(speed);

                // Re-sorted every slice, so sortedSpeeds is kept fastest first.
                stats.sortedSpeeds.add(speed);
                Collections.sort(stats.sortedSpeeds);
                Collections.reverse(stats.sortedSpeeds);

                double av = allSpeeds / (double) stats.speeds.size();
                double avPeak = !peak ? stats.meanSpeed() : stats.meanTopSpeed();
                double blended = av;
                // NaN from meanSpeed fails this test, so av is kept. Otherwise the average is
                // blended towards avPeak as the window progresses.
                if (avPeak != -1 && avPeak > av) {
                    // Example: progress 0.5, av 40 and avPeak 60 give 50.
                    blended = avPeak * progress  + (av * (1 - progress));
                }
                stats.averages.add(blended);

                if (drop) {
                    Logger.debug("GKGKGK", "Segment: " + lastTime + ", Bytes: " + bytes + ", Speed: " + speed + ", Average: " + av + ", MST: " + avPeak + ", Final:" + blended);
                }
                // dropCount counts only zero slices at the end of the run; any non-zero slice
                // resets it.
                if (speed == 0) {
                    dropCount++;
                } else {
                    // minSpeed tracks the slowest non-zero slice, and lastSpeed equals it when the
                    // latest non-zero slice was no faster than every earlier one.
                    if (speed < minSpeed) {
                        minSpeed = speed;
                        lastSpeed = minSpeed;
                    } else {
                        lastSpeed = speed;
                    }
                    dropCount = 0;
                }
                lastBytes = bytes;
            }

            // Strips the trailing zero slices. allSpeeds is not reduced, but the zeros added
            // nothing to it, so the average below divides the same sum by fewer samples. If every
            // slice was zero, the lists end up empty and finalSpeed stays 0.
            for (int i = 0; i < dropCount; i++) {
                stats.speeds.remove(stats.speeds.size() - 1);
                stats.timestamps.remove(stats.timestamps.size() - 1);
                stats.averages.remove(stats.averages.size() - 1);
                stats.sortedSpeeds.remove(stats.sortedSpeeds.size() - 1);
            }
            if (stats.speeds.isEmpty())
                return stats;

            // drop the last sample when it was the slowest one, from the sum too
            if (lastSpeed == minSpeed && stats.speeds.size() > 10) {
                allSpeeds -= stats.speeds.remove(stats.speeds.size() - 1);
                // sortedSpeeds is fastest first, so its last entry is that same smallest value.
                stats.sortedSpeeds.remove(stats.sortedSpeeds.size() - 1);
            }

            double averageBasedOnSamples = allSpeeds / (double) stats.speeds.size();
            double peakSpeed = !peak ? stats.meanSpeed() : stats.meanTopSpeed();
            // In peak mode the peak figure is capped at the plain average, so it can only pull the
            // result down.
            if (peakSpeed > averageBasedOnSamples && peak) {
                peakSpeed = averageBasedOnSamples;
            }

            // Share of the window reached by the last kept slice; drop forces 1.0, so any blend
            // below takes peakSpeed whole. Example without drop: last kept slice at 2400 of 3000
            // gives 0.8.
            double per = 0;
            if (stats.timestamps.size() > 0)
                per = (double) stats.timestamps.get(stats.timestamps.size()-1) / maxTime;
            per = drop ? 1.0 : per;

            double finalAverage = averageBasedOnSamples;
            // NaN or -1 from too few samples fails both tests, keeping the plain average. Example
            // with drop: an average of 80 and meanSpeed 95 give 95.
            if ((peakSpeed != -1 && peakSpeed > averageBasedOnSamples) || (peakSpeed > 0 && peakSpeed<averageBasedOnSamples && peak)) {
                // Blends towards peakSpeed by the share of the window covered.
                finalAverage = peakSpeed * per + (averageBasedOnSamples * (1 - per));
            }

            stats.finalSpeed = finalAverage;

            return stats;
        }

        /**
         * Averages the slices in time order from index 2 up to, but not including, ceil((n - 2) *
         * 2/3). For 29 slices that is indices 2 to 18. It returns -1 below four slices, and with
         * exactly four it takes no slice and returns NaN.
         */
        double meanSpeed() {
            double mean = 0;
            if (speeds.size() < 4) return -1;
            double acc = 0;
            double length = Math.ceil((float) (speeds.size() - 2) * 0.6666667f);
            for (int i = 2; i < length; i++) {
                mean += speeds.get(i);
                acc+=1;
            }
            return mean / acc;
        }

        /**
         * Same slice range over the fastest-first list, so it skips the two fastest slices and
         * averages the next ones.
         */
        double meanTopSpeed() {
            double mean = 0;
            if (sortedSpeeds.size() < 4) return -1;
            double acc = 0;
            double length = Math.ceil((float) (sortedSpeeds.size() - 2) * 0.6666667f);
            for (int i = 2; i < length ; i++) {
                mean += sortedSpeeds.get(i);
                acc+=1;
            }
            return mean / acc;
        }
    }

    /**
     * A transfer thread placed on its stream's timeline by startTime; bytesAt(t) gives its
     * cumulative bytes at time t on that timeline.
     */
    abstract static class TransferTask extends Thread {
        long startTime = 0;
        long elapsed = 0;

        abstract double bytesAt(long t);
    }

    /**
     * Sends an HTTP POST whose body is a zero-filled buffer over a plain socket, counting the
     * bytes written.
     */
    public static class UploadTask extends TransferTask {
        private final Context context;
        private final BaseThread ticker = new UploadTicker(this);
        private String url;
        long bytesSent = 0;
        private long totalBytes;
        long firstByteTime;
        long timeoutMs = 10_000;
        private long finishTime, endTime;
        /**
         * Time and cumulative byte pairs; bytesAt expects them in ascending time order.
         */
        List<Pair<Long, Long>> samples = new ArrayList<>();
        private GarnoLixCallback<UploadTask> callback;
        private volatile boolean connectedIpv6 = false;
        long averagePing;
        AtomicBoolean running = new AtomicBoolean(false);
        /**
         * finished is set by finish; done is set when run ends without finish having been called
         * first.
         */
        private volatile Boolean finished = false, done = false;

        public UploadTask(String url, long totalBytes, Context applicationContext) {
            this.url = url;
            this.totalBytes = totalBytes;
            this.context = applicationContext;
        }

        @Override
        double bytesAt(long t) {
            if (t < startTime)
                return 0;
            if (elapsed != 0 && t >= startTime + elapsed) {
                return bytesSent;
            }
            // slowMode alone selects this branch once elapsed is known. It gives a linear
            // estimate with 5% taken off. Example: 10,000,000 bytes over 5000 ms gives 1900
            // bytes/ms times the time since startTime. This branch also overwrites elapsed.
            if (elapsed != 0 && (finished && !done || slowMode)) {
                elapsed = endTime - firstByteTime;
                return (bytesSent - bytesSent * 0.05D) / (double) elapsed * (t - startTime);
            }
            long lastTime = startTime;
            double lastBytes = 0;
            int samplesCount = samples.size();
            for (int i = 0; i < samplesCount; i++) {
                Pair<Long, Long> sample = samples.get(i);
                long tt = sample.first;
                long bb = sample.second;
                if (tt == t) {
                    return bb;
                } else if (tt > t) {
                    return lastBytes + ((t - lastTime) / (double) (tt - lastTime)) * (bb - lastBytes);
                } else {
                    lastTime = tt;
                    lastBytes = bb;
                }
            }
            return lastBytes;
        }

        /**
         * Called by checkUpload at round end. It fixes elapsed from the first byte unless run
         * already completed, and clearing running stops the send loop at its next check.
         */
        public void finish() {
            this.endTime = SystemClock.uptimeMillis();
            if (!done)
                this.elapsed = endTime - this.firstByteTime;
            finished = true;
            running.set(false);
        }

        public void execute(GarnoLixCallback<UploadTask> callback) {
            // running is set before the thread starts, so run's loops see it true.
            running.set(true);
            this.callback = callback;
            start();
        }

        @Override
        public void run() {
            done = false;
            Socket socket = null;
            try {
                URL url = new URL(this.url);
                // Without an explicit port, 80 is used whatever the URL's scheme, and the request
                // is written as plain text over the socket.
                int port = url.getPort();
                if (port == -1) port = 80;
                InetAddress address = SpeedTest2.resolveAddress(url.getHost());
                if (address instanceof Inet6Address) {
                    connectedIpv6 = true;
                }
                long start = SystemClock.uptimeMillis();
                socket = SpeedTest2.openSocket(context);

                socket.connect(new InetSocketAddress(address, port), 10_000);

                // Polls every 10 ms for up to 10 s after start until the socket reports connected
                // or running is cleared.
                while (SystemClock.uptimeMillis() - start < 10_000) {
                    if (socket.isConnected() || !running.get()) {
                        break;
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                StringBuilder httpBuilder = new StringBuilder();
                httpBuilder.append("POST " + url.getFile() + " HTTP/1.1\r\n");
                httpBuilder.append("Host: ").append(url.getHost());
                if (port != 80) httpBuilder.append(':').append(port);
                httpBuilder.append("\r\n")
                        .append("Connection: close\r\n")
                        .append("User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.104 Safari/537.36\r\n")
                        .append("Content-Length: " + totalBytes + "\r\n")
                        .append("\r\n");
                OutputStream out = socket.getOutputStream();
                out.write(httpBuilder.toString().getBytes());
                long remainingBytes = totalBytes;
                byte[] payload = new byte[8192];
                InputStream inputStream = socket.getInputStream();
                // Sending stops once all bytes are written, the server has sent anything back,
                // timeoutMs has passed since before the connect, or finish cleared running.
                while (remainingBytes > 0 && socket.isConnected() && inputStream.available() == 0 && SystemClock.uptimeMillis() - start < timeoutMs && running.get()) {
                    int chunkSize = (int) Math.min(remainingBytes, payload.length);
                    out.write(payload, 0, chunkSize);
                    if (chunkSize > 0) {
                        bytesSent += chunkSize;
                    }
                    // elapsed runs from the first write to the latest one. Example: first write at
                    // 5000 and latest at 8200 give 3200.
                    if (chunkSize > 0 && firstByteTime == 0) {
                        firstByteTime = SystemClock.uptimeMillis();
                        ticker.start();
                    } else if (firstByteTime != 0) {
                        endTime = SystemClock.uptimeMillis();
                        elapsed = endTime - firstByteTime;
                    }
                    remainingBytes -= chunkSize;
                }
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (socket != null && !socket.isClosed()) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached after an IOException too, so the ticker is stopped and the callback below
            // runs on every path through the catch.
            running.set(false);
            try {
                ticker.interrupt();
            } catch (Exception e) {
            }
            Logger.debug("SpeedTester", "Upload task done: Start " + startTime + ", End: " + (startTime + elapsed) + ", Elapsed: " + elapsed + ", Bytes: " + totalBytes + " Average: " + (((double) totalBytes / (double) elapsed) * 8 / 1000) + "mbps");
            finishTime = SystemClock.uptimeMillis();

            // Marks a natural end, so a later finish call keeps the elapsed time measured here.
            if (!finished) {
                done = true;
            }

            callback.onResponse(this);
        }

        public long getBytesSent() {
            return bytesSent;
        }
    }

    /**
     * Fetches an HTTP body over a blocking NIO channel with keep-alive, so a following task on the
     * same host can reuse the open channel.
     */
    static class DownloadTask extends TransferTask {

        private long size;
        long bytesDownloaded;
        private String url;
        private String host;
        long timeoutMs = 10_000;
        List<Pair<Long, Long>> samples = new ArrayList<>();
        /**
         * May be handed over from the previous task by startDownload, and is closed by
         * checkDownload at round end.
         */
        public SocketChannel channel;
        private volatile boolean ipv6 = false;
        private GarnoLixCallback<DownloadTask> callback;

        private long connectTime;
        long firstByteTime;
        private long endTime;
        private Context context;

        private long lastByteTime;

        private final BaseThread ticker = new DownloadTicker(this);

        DownloadTask(String url, long size, Context ctx) {
            this.url = url;
            this.size = size;
            this.context = ctx;
        }

        @Override
        double bytesAt(long t) {
            if (t < startTime)
                return 0;
            if (elapsed != 0 && t >= startTime + elapsed) {
                return this.bytesDownloaded;
            }
            long lastTime = startTime;
            double lastBytes = 0;
            int samplesCount = samples.size();
            for (int i = 0; i < samplesCount; i++) {
                Pair<Long, Long> sample = samples.get(i);
                long tt = sample.first;
                long bb = sample.second;
                if (tt == t) {
                    return bb;
                } else if (tt > t) {
                    return lastBytes + ((t - lastTime) / (double) (tt - lastTime)) * (bb - lastBytes);
                } else {
                    lastTime = tt;
                    lastBytes = bb;
                }
            }
            return lastBytes;
        }

        public String getHost() {
            return host;
        }

        public void execute(GarnoLixCallback<DownloadTask> callback) {
            this.callback = callback;
            start();
        }

        public void setHost(String host) {
            this.host = host;
        }

        /**
         * Scales the per-ms rate, in long integer division, to the time since connect, never going
         * below the bytes received. Example: 10,000,000 bytes over 2000 ms is 5000 per ms, times
         * 3000 ms since connect, gives 15,000,000.
         */
        public Double getSpeed() {
            double speed;
            if (endTime > connectTime) {
                long timeElapsed = SystemClock.uptimeMillis() - connectTime;
                speed = (double) (bytesDownloaded / (endTime - connectTime) * timeElapsed);
                speed = Math.max(speed, bytesDownloaded);
            } else {
                speed = bytesDownloaded;
            }
            return speed;
        }

        @Override
        public void run() {
            long start = SystemClock.uptimeMillis();
            URL target = null;
            try {
                target = new URL(this.url);
            } catch (MalformedURLException e) {
                // A URL that cannot be parsed reports null to the callback at once.
                callback.onResponse(null);
                return;
            }
            int port = target.getPort();
            try {
                if (port == -1) port = 80;

                // Connects only when no channel was handed over. On API 24 and later the channel
                // is bound to the local address of a socket from openSocket when that socket has
                // one, and the socket is then closed.
                if (channel == null) {
                    InetAddress address = SpeedTest2.resolveAddress(target.getHost());
                    if (address instanceof Inet6Address) {
                        ipv6 = true;
                    }
                    InetSocketAddress inetSocketAddress = new InetSocketAddress(address, port);
                    Socket socket = SpeedTest2.openSocket(context);
                    this.channel = SocketChannel.open();
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (socket.getLocalSocketAddress() != null) {
                            this.channel.bind(socket.getLocalSocketAddress());
                        }
                    }
                    socket.close();

                    // Blocking mode makes connect and read wait. The options ask for a 64 MiB
                    // receive buffer, no Nagle delay and traffic class 8; before API 24 the socket
                    // takes traffic class 8, bandwidth as its top preference and a 10 MiB buffer.
                    channel.configureBlocking(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        channel.setOption(StandardSocketOptions.SO_RCVBUF, 64 * 1024 * 1024);
                        channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
                        channel.setOption(StandardSocketOptions.IP_TOS, 8);
                    } else {
                        channel.socket().setTrafficClass(8);
                        channel.socket().setPerformancePreferences(0, 0, 1);
                        channel.socket().setReceiveBufferSize(10 * 1024 * 1024);
                    }

                    this.channel.connect(inetSocketAddress);
                    Log.e("GKGKGK", "NEW SOCKET HERE");
                }
                while (SystemClock.uptimeMillis() - start < 10_000) {
                    if (this.channel.isConnected()) {
                        break;
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Set after the connect wait for reused channels too, so getSpeed measures from
                // this request.
                this.connectTime = SystemClock.uptimeMillis();
                long now = SystemClock.uptimeMillis();

                StringBuilder httpBuilder = new StringBuilder();
                httpBuilder.append("GET ");
                httpBuilder.append(target.getPath() + "?" + target.getQuery());
                httpBuilder.append(" HTTP/1.1\r\n");
                httpBuilder.append("Host: ").append(target.getHost());
                if (port != 80) httpBuilder.append(':').append(port);
                httpBuilder.append("\r\n")
                        .append("Content-type: application/octet-stream\r\n")
                        .append("Connection: keep-alive\r\n")
                        .append("User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.101 Safari/537.36\r\n")
                        .append("Accept: */*\r\n")
                        .append("\r\n");

                ByteBuffer sendBuffer = ByteBuffer.allocate(httpBuilder.toString().getBytes().length);
                sendBuffer.put(httpBuilder.toString().getBytes());
                sendBuffer.flip();
                // A channel write can take only part of the buffer, so it loops until the whole
                // request is sent.
                while (sendBuffer.hasRemaining()) {
                    channel.write(sendBuffer);
                }
                now = SystemClock.uptimeMillis();
                // One 1 MiB direct buffer serves both header parsing and body reads.
                ByteBuffer receivedData = ByteBuffer.allocateDirect(1024 * 1024);
                int statusCode = -1;
                while (true) {
                    if (channel.read(receivedData) != -1) {
                        receivedData.flip();
                        if (statusCode == -1) {
                            // three status digits after "HTTP/1.1 "
                            statusCode = (receivedData.get(9) - '0') * 100 + (receivedData.get(10) - '0') * 10 + (receivedData.get(11) - '0');
                        }
                        try {
                            // skip the response header up to the empty line
                            while (receivedData.get() != '\r' || receivedData.get() != '\n' || receivedData.get() != '\r' || receivedData.get() != '\n') {
                            }
                        } catch (BufferUnderflowException e) {
                            // Ran out of bytes before the empty line: it keeps the last three
                            // bytes, which may be the start of the terminator, and reads more
                            // before scanning again.
                            receivedData.position(receivedData.position() - 3);
                            receivedData.compact();
                            continue;
                        }
                        // What is left after the header is body data. Example: a first read of
                        // 1000 bytes with a 300-byte header leaves 700 counted bytes.
                        receivedData.compact();
                        bytesDownloaded = receivedData.position();
                    }
                    // Stops at size bytes, on disconnect or end of stream, at timeoutMs after the
                    // task started (including connect time), or after 10 s between loop passes.
                    while (!(bytesDownloaded >= size) && channel.isConnected() && SystemClock.uptimeMillis() - start < timeoutMs && (SystemClock.uptimeMillis() - now < 10_000)) {
                        int count = channel.read(receivedData);
                        if (count > 0) {
                            bytesDownloaded += count;
                        } else if (count == -1) {
                            // The server closed the connection, so the next task opens a new one.
                            channel.close();
                            break;
                        }
                        // Data is counted and then discarded, so the buffer is reused for every
                        // read.
                        receivedData.clear();
                        // The first body read sets firstByteTime and starts the ticker; elapsed
                        // then runs from that read to the latest one.
                        if (firstByteTime == 0) {
                            firstByteTime = SystemClock.uptimeMillis();
                            ticker.setPriority(Thread.MIN_PRIORITY);
                            ticker.start();
                        }
                        lastByteTime = SystemClock.uptimeMillis();
                        if (firstByteTime != 0)
                            elapsed = lastByteTime - firstByteTime;
                        now = SystemClock.uptimeMillis();
                    }
                    // The outer loop repeats only through the continue above, while the header is
                    // still incomplete.
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    ticker.interrupt();
                } catch (Exception e) {
                }
            }
            Logger.debug("GKGKGK", "Download task done: Timeout: " + timeoutMs + ",  Start " + startTime + ", End: " + (startTime + elapsed) + ", Elapsed: " + elapsed + ", Bytes: " + bytesDownloaded + " Average: " + (((double) bytesDownloaded / (double) elapsed) * 8 / 1000) + "mbps");
            // Reached after an IOException too, including the one a round-end channel close
            // causes, so the callback still runs.
            endTime = SystemClock.uptimeMillis();
            callback.onResponse(this);
        }
    }

    boolean isTimedOut() {
        // False before run sets startTime; after that, true once more than timeLimit ms have
        // passed.
        return startTime != 0 && SystemClock.uptimeMillis() - startTime > timeLimit;
    }

    private void scheduleTimeout() {
        // The first timeout check runs 1 s after scheduling; finishTest removes it.
        handler.postDelayed(timeoutTask, 1000);
    }

    Runnable timeoutTask = new TimeoutRunnable(this);

    private void fetchServers() {
        // The list URL can be overridden by the speedtest.servers.url system property, and the
        // random nocache value makes each request URL distinct.
        String url = System.getProperty("speedtest.servers.url", "https://beta.speedtest.net/api/js/servers") + "?nocache=" + UUID.randomUUID().toString();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new ServersResponseListener(this),
                new ServersErrorListener(this));
        requestQueue.add(stringRequest);
    }

    /**
     * Assigned from knownServers in run, or read after the server-list request to decide whether
     * to retry; finishTest removes its first entry.
     */
    List<Server> bestServers;

    @Override
    public void run() {
        // Kept across the retries below, so the budget counts from the first attempt.
        if (startTime == 0) {
            startTime = SystemClock.uptimeMillis();
        }
        // A retry that has run past the budget reports without a server and stops.
        if (isTimedOut()) {
            finishTest(null);
            return;
        }

        if (knownServers.size() > 0) {
            bestServers = knownServers;
        } else {
            try {
                fetchServers();
                synchronized (requestQueue) {
                    requestQueue.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // An empty or missing list waits 1 s and tries again, until the budget runs out.
            if (bestServers == null || bestServers.size() == 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                run();
                return;
            }
        }

        Log.d("SPEED_TEST", "List before getting best server: " + bestServers.toString());
        // Both ranking methods sort the list in place and return it, so the first entry becomes
        // the chosen server.
        bestServers = pingMode ? pingServers(bestServers) : pingAndSort(bestServers);
        Log.d("SPEED_TEST", "List after getting best server: " + bestServers.toString());

        Log.d("SPEED_TEST", "Selected host is: " + bestServers.get(0).host);
        if (bestServers.size() > 0) {
            // Counts the chosen server as 1 and stops at 4, so at most three later servers whose
            // pings produced at least one gap become extra hosts, each with its ping and scheme
            // stats.
            int serversAdded = 1;
            for (int i = 1; i < bestServers.size(); i++) {
                SpeedTest2.Server server = bestServers.get(i);
                if (server.getMinPing() != Integer.MAX_VALUE) {
                    bestServers.get(0).extraHosts.add(server.host);
                    try {
                        JSONObject stats = new JSONObject();
                        stats.put("averagePing", server.getAveragePing());
                        stats.put("minPing", server.getMinPing());
                        if (httpsByHost != null && httpsByHost.containsKey(server.host)) {
                            stats.put("isHttps", httpsByHost.get(server.host));
                        } else {
                            stats.put("isHttps", server.https);
                        }
                        bestServers.get(0).hostStats.put(server.host, stats);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    serversAdded++;
                }
                if (serversAdded == 4) break;
            }

            // Arms the timeout check before the first round is posted to the main looper.
            scheduleTimeout();
            new Handler(context.getMainLooper()).post(new TestStartRunnable(this));
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            run();
        }
    }
}
