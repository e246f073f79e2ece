/*
 * Runs a network speed test as a chain of asynchronous phases: obtain a server list (the custom
 * list or an HTTP fetch), ping up to ten servers over WebSockets, download from the fastest with
 * up to three alternatives, then upload to it. Each phase's completion listener starts the next,
 * so control runs ping completion → onPingTestComplete → startDownloadTest → onDownloadComplete →
 * startUploadTest → onUploadComplete, on whatever threads the testers call back on. Progress is
 * one float in which server list and ping take 0.01 each, download 0.48 and upload 0.48. In a full
 * run, handlers get combined progress and one final callback; otherwise download and upload report
 * separately, tagged with a TestType, and the upload can be run alone from saved download results.
 */
package com.garnolix.speedtest;

import app.speedtest.DownloadSpeedTester;
import app.speedtest.DownloadThread;
import app.speedtest.PingSpeedTester;
import app.speedtest.SpeedTestCore;
import app.speedtest.TransferThread;
import app.speedtest.UploadSpeedTest;
import app.speedtest.UploadWorker;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.Keep;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class SpeedTest {

    /**
     * Progress shares add up to 0.01 + 0.01 + 0.48 + 0.48 = 0.98; complete() covers the last 0.02
     * by jumping to 1.0.
     */
    static final float GET_SERVER_LIST_PROGRESS_AMOUNT = 0.01F;
    private static final float PING_TEST_PROGRESS_AMOUNT = 0.01F;
    private static final float DOWNLOAD_TEST_PROGRESS_AMOUNT = 0.48F;
    private static final float UPLOAD_TEST_PROGRESS_AMOUNT = 0.48F;
    private static final int NUM_SERVERS_TO_PING = 10;
    private static final String SERVERS_URL = "https://speedtest.net/api/js/servers";
    /**
     * Hosts to ping, taken from the head; start() swaps in the custom list when one was given, and
     * a custom round with no usable ping replaces it with an empty list before fetching.
     */
    List<String> mServerList = new ArrayList<>();
    /**
     * Per-host HTTPS flag handed to the download tester; hosts missing from it are treated as
     * HTTPS in the server JSON and in the upload setup.
     */
    HashMap<String, Boolean> mHttpsStatus = new HashMap<>();
    private List<String> mCustomServerList;
    private Context mContext;

    /**
     * Fastest server plus up to three alternatives with a ping result, as JSON, built once pinging
     * ends.
     */
    private JSONArray mServersInfo;
    /**
     * Best ping estimate divided by 1000, or the value given to startUploadTestWithBestServer; 0.0
     * until either happens.
     */
    private double mPingTime;
    private String mBestServer;
    private long mDownloadStartTime;
    private long mDownloadEndTime;
    private JSONObject mDownloadLoggingDetails;
    /**
     * Raw and graphable lists are taken by reference from the download tester when it completes.
     */
    private List<Double> mDownloadRawSegments;
    private List<Double> mDownloadGraphableSegments;
    private int mTotalDownloadThreads;
    private long mUploadStartTime;
    private long mUploadEndTime;
    private JSONObject mUploadLoggingDetails;
    private List<Double> mUploadRawSegments;
    private List<Double> mUploadGraphableSegments;

    /**
     * Chooses combined progress and completion callbacks (true) or per-phase callbacks tagged with
     * TestType (false).
     */
    private boolean mFullTest;
    /**
     * Handler sets are iterated under this object's lock; the getters below hand out these live
     * sets.
     */
    private final Set<OnProgressHandler> mOnProgressHandlerList = new HashSet<>();
    private final Set<OnCompleteHandler> mOnCompleteHandlerList = new HashSet<>();
    /**
     * Hosts after the fastest whose ping gave a result, at most three.
     */
    private List<String> mAlternativeServers = new ArrayList<>();
    /**
     * Ping testers still running; concurrent because completions remove entries from callback
     * threads. Nulled once a server is chosen and recreated by start().
     */
    private Set<PingSpeedTester> mPingTestList =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    private List<PingSpeedTester> mCompletedPingTestList = new ArrayList<>();
    private DownloadSpeedTester mDownloadTest;
    private UploadSpeedTest mUploadTest;
    /**
     * Written both through setState and directly (cancel(), onCompleteUploadTask, start()), so not
     * every change reaches the handlers.
     */
    private State mState;
    float mLastProgress;
    /**
     * -1 means not measured yet; the speeds are volatile because tester callback threads write
     * them while getters read them from other threads.
     */
    private double mLastPing;
    private volatile double mLastDownloadSpeed;
    private volatile double mLastUploadSpeed;
    /**
     * Cleared by start() when the custom list is used, or set by the caller of
     * startUploadTestWithBestServer; when false, a ping round where no tester has a result leads
     * to a fetch.
     */
    boolean mServerListFromOokla;

    /**
     * Tags per-phase callbacks when the run is not a full test.
     */
    @Keep
    public enum TestType {
        TYPE_DOWNLOAD,
        TYPE_UPLOAD;
    }

    /**
     * setState reports progress on entering any state but STOPPED and COMPLETE, and entering
     * COMPLETE fires the final completion callbacks.
     */
    @Keep
    public enum State {
        STOPPED,
        GETTING_SERVER_LIST,
        CHOOSING_SERVER,
        MEASURING_DOWNLOAD_SPEED,
        MEASURING_UPLOAD_SPEED,
        COMPLETE,
        ERROR;
    }

    /**
     * Several testers report independently, so ping progress keeps the largest value: one at 0.5
     * then another at 0.3 leaves 0.005, not 0.003. mLastPing holds whichever tester reported last.
     */
    private final SpeedTestCore.ProgressListener mOnPingTestProgressHandler =
            (core, progress, speed) -> {
                mLastPing = speed;
                mLastProgress = Math.max(mLastProgress, progress * PING_TEST_PROGRESS_AMOUNT);
                onProgress();
            };
    private final SpeedTestCore.CompletionListener mOnPingTestCompleteHandler =
            (core, speed) -> {
                // Locked on this SpeedTest so that only the callback that empties mPingTestList
                // runs server selection; completions arriving after cancel() set COMPLETE are
                // ignored. Selection runs outside the lock, as it goes on into the download and
                // upload tests, whose completions take the lock.
                boolean last = false;
                synchronized (SpeedTest.this) {
                    if (mState != State.COMPLETE) {
                        mPingTestList.remove(core);
                        mCompletedPingTestList.add((PingSpeedTester) core);

                        last = mPingTestList.isEmpty();
                    }
                }
                if (last) {
                    onPingTestComplete();
                }
            };
    /**
     * Download spans 0.02 to 0.50: percentage 0.5 gives 0.01 + 0.01 + 0.24 = 0.26.
     */
    private final SpeedTestCore.ProgressListener mOnDownloadProgressHandler =
            (core, percentage, speed) -> {
                mLastProgress =
                        GET_SERVER_LIST_PROGRESS_AMOUNT + PING_TEST_PROGRESS_AMOUNT + percentage * DOWNLOAD_TEST_PROGRESS_AMOUNT;
                mLastDownloadSpeed = speed;
                if(mFullTest)
                    onProgress();
                else {
                    onProgressDownload();
                }
            };
    private final SpeedTestCore.CompletionListener mOnDownloadCompleteHandler =
            this::onDownloadComplete;
    /**
     * Upload spans 0.50 to 0.98: percentage 0.25 gives 0.5 + 0.12 = 0.62.
     */
    private final SpeedTestCore.ProgressListener mOnUploadProgressHandler =
            (core, percentage, speed) -> {
                mLastProgress =
                        0.5f + percentage * UPLOAD_TEST_PROGRESS_AMOUNT;
                mLastUploadSpeed = speed;
                if(mFullTest)
                    onProgress();
                else {
                    onProgressUpload();
                }
            };
    private final SpeedTestCore.CompletionListener mOnUploadCompleteHandler =
            this::onUploadComplete;

  /**
   * Copies the per-host HTTPS flags into the map; the custom list is kept by reference and used by
   * start() when non-empty.
   */
  public SpeedTest(Context pContext, List<String> pCustomServerList,
                   HashMap<String, Boolean> hostStatusList) {
    this.mState = State.STOPPED;
    this.mLastProgress = 0.0F;
    this.mLastPing = -1.0D;
    this.mLastDownloadSpeed = -1.0D;
    this.mLastUploadSpeed = -1.0D;
    this.mDownloadStartTime = -1L;
    this.mDownloadEndTime = -1L;
    this.mUploadStartTime = -1L;
    this.mUploadEndTime = -1L;
    this.mContext = pContext;
    this.mCustomServerList = pCustomServerList;
    this.mServerListFromOokla = true;
    this.mHttpsStatus.putAll(hostStatusList);
  }

  /**
   * With an empty custom list, start() pings whatever mServerList already holds, or fetches a
   * list.
   */
  public SpeedTest(Context pContext) {
    this.mState = State.STOPPED;
    this.mLastProgress = 0.0F;
    this.mLastPing = -1.0D;
    this.mLastDownloadSpeed = -1.0D;
    this.mLastUploadSpeed = -1.0D;
    this.mDownloadStartTime = -1L;
    this.mDownloadEndTime = -1L;
    this.mUploadStartTime = -1L;
    this.mUploadEndTime = -1L;
    this.mContext = pContext;
    this.mCustomServerList = new ArrayList<>();
    this.mServerListFromOokla = true;
  }

  /**
   * Guarded so a second completion cannot fire the final callbacks again; setState(COMPLETE) is
   * what calls onComplete.
   */
  private void complete() {
    if (this.mState == State.COMPLETE) {
      return;
    }
    this.mLastProgress = 1.0F;
    setState(State.COMPLETE);
  }

  /**
   * Asynchronous; the speedtest.servers.url system property overrides the default URL, and the
   * response goes to ServerListCallback.
   */
  private void getServerList() {
    setState(State.GETTING_SERVER_LIST);
    OkHttpClient client = new OkHttpClient();
    Request.Builder requestBuilder = new Request.Builder();


    requestBuilder.url(System.getProperty("speedtest.servers.url", SERVERS_URL));
    Request req = requestBuilder.build();
    Call call = client.newCall(req);
    call.enqueue(new ServerListCallback(this));
  }

  /**
   * Full-run completion: each handler gets ping, download and upload results together.
   */
  private synchronized void onComplete() {
    for (OnCompleteHandler handler : mOnCompleteHandlerList) {
      handler.onComplete(mLastPing, mLastDownloadSpeed, mLastUploadSpeed);
    }
  }

  /**
   * Download-only completion: snapshots per-connection details and the server list into JSON,
   * keeps the tester's rate lists, then notifies each handler with TYPE_DOWNLOAD. A JSONException
   * leaves an entry partial but it is still added.
   */
  private synchronized void onCompleteDownload() {
    // requestCount is read under the tester's own lock.
    synchronized (mDownloadTest) {
      mTotalDownloadThreads = mDownloadTest.requestCount;
    }
    JSONObject details = new JSONObject();
    JSONArray taskInfos = new JSONArray();
    JSONArray serverList = new JSONArray();
    // Only DownloadThread entries are recorded; other TransferThread kinds are skipped.
    for (TransferThread thread : mDownloadTest.downloads) {
      if (thread instanceof DownloadThread) {
        DownloadThread download = (DownloadThread) thread;
        JSONObject taskInfo = new JSONObject();
        try {
          taskInfo.put("url", download.url.getHost());
          taskInfo.put("dateFirstByteRead", download.firstDataTime);
          taskInfo.put("dateLastByteRead", download.lastDataTime);
          taskInfo.put("totalBytesRead", download.bytesReceived);
          taskInfo.put("bytesToRead", download.targetBytes);
          taskInfo.put("endTime", download.endTime);
          taskInfo.put("isIPV6", download.usesIpv6.get());
        } catch (JSONException e) {
          e.printStackTrace();
        }
        taskInfos.put(taskInfo);
      }
    }
    // the selected server comes first, followed by the alternatives
    serverList.put(mDownloadTest.host);
    for (String server : mDownloadTest.mirrorHosts) {
      serverList.put(server);
    }
    try {
      details.put("downloadTaskInfos", taskInfos);
      details.put("serverList", serverList);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    mDownloadLoggingDetails = details;
    mDownloadRawSegments = mDownloadTest.rates;
    mDownloadGraphableSegments = mDownloadTest.spreads;
    for (OnCompleteHandler handler : mOnCompleteHandlerList) {
      handler.onComplete(mLastDownloadSpeed, TestType.TYPE_DOWNLOAD);
    }
  }

  /**
   * Upload-only completion: records each UploadWorker's byte counts and times as JSON, keeps the
   * sample lists by reference, then notifies each handler with TYPE_UPLOAD.
   */
  private synchronized void onCompleteUpload() {
    JSONObject details = new JSONObject();
    JSONArray taskInfos = new JSONArray();
    for (TransferThread thread : mUploadTest.transfers) {
      if (thread instanceof UploadWorker) {
        UploadWorker upload = (UploadWorker) thread;
        JSONObject taskInfo = new JSONObject();
        try {
          taskInfo.put("url", upload.url.getHost());
          taskInfo.put("dateFirstByteSend", upload.startTime);
          taskInfo.put("dateLastByteSend", upload.endTime);
          taskInfo.put("totalBytesSend", upload.bytesSent);
          taskInfo.put("bytesToSend", upload.size);
          taskInfo.put("endTime", upload.endTime);
          taskInfo.put("isIPV6", upload.ipv6.get());
        } catch (JSONException e) {
          e.printStackTrace();
        }
        taskInfos.put(taskInfo);
      }
    }
    try {
      details.put("uploadTaskInfos", taskInfos);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    mUploadLoggingDetails = details;
    mUploadRawSegments = mUploadTest.speedSamples;
    mUploadGraphableSegments = mUploadTest.smoothedSpeeds;
    for (OnCompleteHandler handler : mOnCompleteHandlerList) {
      handler.onComplete(mLastUploadSpeed, TestType.TYPE_UPLOAD);
    }
  }

  /**
   * Sets COMPLETE directly rather than through setState, so the full-run onComplete callback is
   * not fired, only the TYPE_UPLOAD one.
   */
  private void onCompleteUploadTask() {
    if (mState == State.COMPLETE) {
      return;
    }
    mLastProgress = 1.0F;
    mState = State.COMPLETE;
    onCompleteUpload();
  }

  /**
   * Reached only from the ping completion that emptied mPingTestList, and not after cancel().
   */
  private void onPingTestComplete() {
    if (mState == State.COMPLETE) {
      return;
    }

    // Ascending by estimate; testers with Double.MAX_VALUE, which this method treats as having no
    // result, sort last.
    Collections.sort(mCompletedPingTestList,
        (one, two) -> {
          double aEst = one.getEstimate();
          double bEst = two.getEstimate();
          if (aEst < bEst) {
            return -1;
          } else if (bEst < aEst) {
            return 1;
          }
          // equal estimates: the first differing gap decides
          List<Double> aGaps = one.getSortedGaps();
          List<Double> bGaps = two.getSortedGaps();
          int compareElements = aGaps.size() >= bGaps.size() ? bGaps.size() : aGaps.size();
          for (int i = 0 ; i < compareElements ; i++) {
            if (!aGaps.get(i).equals(bGaps.get(i))) {
              aEst = aGaps.get(i);
              bEst = bGaps.get(i);
              break;
            }
          }
          if (aEst < bEst) {
            return -1;
          }
          if (bEst < aEst) {
            return 1;
          }
          return 0;
        });
    PingSpeedTester fastestServer = mCompletedPingTestList.get(0);
    int serverCount = 1;

    // When even the best tester has no result and the hosts came from the custom list, the round
    // is dropped and a list is fetched; a fetched list proceeds with its head host regardless.
    if (fastestServer.getEstimate() == Double.MAX_VALUE && !mServerListFromOokla) {
      mServerList = new ArrayList<>();
      getServerList();
    } else {
      JSONArray serverArray = new JSONArray();
      JSONObject serverJSON = new JSONObject();
      try {
        serverJSON.put("host", fastestServer.host);
        serverJSON.put("pingTime", fastestServer.getEstimate());
        serverJSON.put("averageTime", fastestServer.getAverageGap());
        // Hosts missing from the HTTPS map are reported as HTTPS.
        if (mHttpsStatus != null && mHttpsStatus.containsKey(fastestServer.host))
          serverJSON.put("isHttps", mHttpsStatus.get(fastestServer.host));
        else serverJSON.put("isHttps", true);
        serverArray.put(serverJSON);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // serverCount includes the fastest, so stopping at 4 keeps at most three alternatives, each
      // with a ping result, in ping order.
      for (int i = 1;
           i < mCompletedPingTestList.size();
           i++) {
        PingSpeedTester server = mCompletedPingTestList.get(i);
        if (server.getEstimate() != Double.MAX_VALUE) {
          mAlternativeServers.add(server.host);
          JSONObject serverAddon = new JSONObject();
          try {
            serverAddon.put("host", server.host);
            serverAddon.put("pingTime", server.getEstimate());
            serverAddon.put("averageTime", server.getAverageGap());
            if (mHttpsStatus != null && mHttpsStatus.containsKey(server.host))
              serverAddon.put("isHttps", mHttpsStatus.get(server.host));
            else serverAddon.put("isHttps", true);
            serverArray.put(serverAddon);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          ++serverCount;
        }
        if (serverCount == 4) break;
      }
      mServersInfo = serverArray;

      mLastPing = fastestServer.getEstimate();
      mBestServer = fastestServer.host;
      // The ping phase ends at 0.02 overall.
      mLastProgress = GET_SERVER_LIST_PROGRESS_AMOUNT + PING_TEST_PROGRESS_AMOUNT;
      if (mCompletedPingTestList == null || mCompletedPingTestList.size() ==0 || mCompletedPingTestList.get(0) == null) {
        mPingTime = -1.0;
      }
      mPingTime = mCompletedPingTestList.get(0).getEstimate() / 1000.0;
      // Cancel ping tests that are still running (state 3: finished)
      Iterator<PingSpeedTester> it = mPingTestList.iterator();
      while (it.hasNext()) {
        PingSpeedTester ping = it.next();
        if (ping.transport != null) {
          ping.transport.cancel();
        }
        ping.setState(3);
      }
      // Both lists are nulled after clearing; start() recreates them and cancel() checks for null.
      mCompletedPingTestList.clear();
      mPingTestList.clear();
      mCompletedPingTestList = null;
      mPingTestList = null;
      // The download begins on this same callback thread.
      startDownloadTest();
    }
  }

  /**
   * Reports only while a phase is running, so progress arriving after cancel() or completion is
   * dropped.
   */
  private void onProgress() {
    if (mState != State.COMPLETE && mState != State.ERROR && mState != State.STOPPED) {
      synchronized (this) {
        for (OnProgressHandler handler : mOnProgressHandlerList) {
          handler.onProgress(mState, mLastProgress, mLastPing, mLastDownloadSpeed, mLastUploadSpeed);
        }
      }
    }
  }

  private synchronized void onProgressDownload() {
    for (OnProgressHandler handler : mOnProgressHandlerList) {
      handler.onProgress(mState, mLastProgress, mLastDownloadSpeed, TestType.TYPE_DOWNLOAD);
    }
  }

  private synchronized void onProgressUpload() {
    for (OnProgressHandler handler : mOnProgressHandlerList) {
      handler.onProgress(mState, mLastProgress, mLastUploadSpeed, TestType.TYPE_UPLOAD);
    }
  }

  /**
   * Repeating the current state does nothing, so handlers see each transition once.
   */
  final synchronized void setState(State state) {
    if (state == mState) {
      return;
    }
    mState = state;
    if (mState != State.STOPPED && mState != State.COMPLETE) {
      onProgress();
    }
    if (mState == State.COMPLETE) {
      onComplete();
    }
  }

  /**
   * Puts all four timestamps back to the -1 marker for a new run.
   */
  private void setTestTime() {
    mDownloadStartTime = -1L;
    mDownloadEndTime = -1L;
    mUploadStartTime = -1L;
    mUploadEndTime = -1L;
  }

  /**
   * The tester gets the best host, the alternatives and the HTTPS map; its progress and completion
   * come back through the handlers above.
   */
  private void startDownloadTest() {
    setState(State.MEASURING_DOWNLOAD_SPEED);
    mDownloadTest = new DownloadSpeedTester(mContext, mBestServer, mAlternativeServers, mHttpsStatus);
    mDownloadTest.progressListeners.add(mOnDownloadProgressHandler);
    mDownloadTest.completionListeners.add(mOnDownloadCompleteHandler);
    mDownloadStartTime = System.currentTimeMillis();
    mDownloadTest.runTest();
  }

  /**
   * Does nothing once COMPLETE, so a cancelled run never starts pinging.
   */
  final void startPingTest() {
    if (mState == State.COMPLETE) {
      return;
    }
    setState(State.CHOOSING_SERVER);
    int i = 0;
    // Pings at most NUM_SERVERS_TO_PING servers, taken from the head of the list. Every tester is
    // listed before any socket opens, so no completion selects a server from a partial list.
    List<PingSpeedTester> testers = new ArrayList<>();
    while (i < NUM_SERVERS_TO_PING && i < mServerList.size()) {
      String serverURL = mServerList.get(i);
      PingSpeedTester tester = new PingSpeedTester(serverURL);
      tester.progressListeners.add(mOnPingTestProgressHandler);
      tester.completionListeners.add(mOnPingTestCompleteHandler);
      mPingTestList.add(tester);
      testers.add(tester);
      i += 1;
    }
    for (PingSpeedTester tester : testers) {
      // state 2: running, state 3: finished
      tester.setState(2);
      try {
        Request.Builder requestBuilder = new Request.Builder();
        String pingURL = "ws://" + tester.host + "/ws";
        requestBuilder.url(pingURL);
        Request pingReq = requestBuilder.build();
        tester.httpClient.newWebSocket(pingReq, tester.handler);
      } catch (Exception e) {
        tester.setState(3);
      }
    }
  }

  /**
   * Runs the whole upload on the calling thread and blocks for about 15.5 s; in a full run that is
   * the download completion thread.
   */
  final void startUploadTest() {
    if (mState == State.COMPLETE) return;
    setState(State.MEASURING_UPLOAD_SPEED);
    // HTTPS unless the best host is present in the map with another value; ?: binds looser than
    // &&, so a null host also gives true.
    boolean https = mBestServer != null &&
        mHttpsStatus.containsKey(mBestServer) ? mHttpsStatus.get(mBestServer) : true;
    mUploadTest = new UploadSpeedTest(mContext, mBestServer, mLastDownloadSpeed, https);
    mUploadTest.progressListeners.add(mOnUploadProgressHandler);
    mUploadTest.completionListeners.add(mOnUploadCompleteHandler);
    mUploadStartTime = System.currentTimeMillis();
    UploadSpeedTest uploadTest = mUploadTest;
    // state 2: running, state 3: finished
    uploadTest.setState(2);
    uploadTest.deadline = (uploadTest.startTime = System.currentTimeMillis()) + 15000L;
    int samples = 0;
    for (int i = 0; i < uploadTest.parallelism; i++) {
      uploadTest.startTransfer(null);
    }
    // sample after 4 s, then every 250 ms until shortly before the deadline
    long endTime;
    // Timeline from t=0: deadline 15000, progress samples at about 4000, 4250, … 14500 (around
    // 43), exit at 14500; the sleep below then waits max(1, 500) + 500 = 1000 ms, ending near
    // 15500.
    while (true) {
      long now = System.currentTimeMillis();
      endTime = uploadTest.deadline;
      // Ends early once the upload tester reaches state 3.
      if (now >= endTime - 500L || uploadTest.state == 3) {
        break;
      }
      long delay = samples == 0 ? 4000L : 250L;
      try {
        Thread.sleep(delay);
        uploadTest.notifyProgress();
        samples++;
      } catch (InterruptedException e) {
      }
    }
    try {
      if (uploadTest.state != 3) {
        Thread.sleep(Math.max(1L, endTime - System.currentTimeMillis()) + 500L);
      }
      uploadTest.startTransfer(null);
      uploadTest.setState(3);
    } catch (InterruptedException e) {
    }
  }

  /**
   * Null is ignored; the set drops duplicates.
   */
  public synchronized void addOnCompleteHandler(OnCompleteHandler pOnCompleteHandler) {
    if (pOnCompleteHandler == null) {
      return;
    }
    mOnCompleteHandlerList.add(pOnCompleteHandler);
  }

  public synchronized void addOnProgressHandler(OnProgressHandler pOnProgressHandler) {
    if (pOnProgressHandler == null) {
      return;
    }
    mOnProgressHandlerList.add(pOnProgressHandler);
  }

  /**
   * In a full run the upload starts from here and blocks this callback thread; otherwise the
   * download result is reported unless the run was cancelled.
   */
  public void onDownloadComplete(SpeedTestCore core, double speed) {
    mDownloadEndTime = System.currentTimeMillis();
    mLastProgress = 0.5F;
    mLastDownloadSpeed = speed;
    if(mFullTest)
      startUploadTest();
    else if (mState != State.COMPLETE) {
        onCompleteDownload();
    }
  }

  /**
   * Progress stops at 0.98 here; complete() lifts it to 1.0 in a full run, onCompleteUploadTask
   * otherwise.
   */
  public void onUploadComplete(SpeedTestCore core, double speed) {
    mUploadEndTime = System.currentTimeMillis();
    mLastProgress = 0.98F;
    mLastUploadSpeed = speed;
    if(mFullTest)
      complete();
    else {
      onCompleteUploadTask();
    }
  }

  /**
   * Writes COMPLETE directly, so no completion callback fires; the COMPLETE checks in the ping
   * handler, onPingTestComplete, startPingTest, startUploadTest and onProgress keep the run from
   * moving on.
   */
  public void cancel() {
    mState = State.COMPLETE;
    if (mPingTestList != null) {
      for (PingSpeedTester ping: mPingTestList) {
        if (ping.transport != null) {
          ping.transport.cancel();
        }
        ping.setState(3);
      }
    }
    if (mDownloadTest != null) {
      mDownloadTest.stopAll();
    }
    if (mUploadTest != null) {
      mUploadTest.stopAll();
    }
  }

  public Set<OnCompleteHandler> getCompleteHandlerList() {
    return mOnCompleteHandlerList;
  }

  public long getDownloadEndTime() {
    return mDownloadEndTime;
  }

  public List<Double> getDownloadGraphableSegments() {
    return mDownloadGraphableSegments;
  }

  public JSONObject getDownloadLoggingDetails() {
    return mDownloadLoggingDetails;
  }

  public List<Double> getDownloadRawSegments() {
    return mDownloadRawSegments;
  }

  /**
   * -1.0 until a download completes or a value is supplied.
   */
  public Double getDownloadSpeed() {
    return mLastDownloadSpeed;
  }

  public long getDownloadStartTime() {
    return mDownloadStartTime;
  }



  public HashMap<String, Boolean> getHttpsStatus() {
    return mHttpsStatus;
  }

  public Double getPingTime() {
    return mPingTime;
  }

  public Set<OnProgressHandler> getProgressHandlerList() {
    return mOnProgressHandlerList;
  }

  public String getSelectedServer() {
    return mBestServer;
  }

  public JSONArray getServersInfo() {
    return mServersInfo;
  }

  /**
   * 0 until a download-only run completes or a value is supplied.
   */
  public int getTotalDownloadThreadNumber() {
    return mTotalDownloadThreads;
  }

  /**
   * -1 when no upload test has been created.
   */
  public int getTotalUploadThreadNumber() {
    if (mUploadTest == null) return -1;
    synchronized (mUploadTest) {
      return mUploadTest.parallelism;
    }
  }

  public long getUploadEndTime() {
    return mUploadEndTime;
  }

  public List<Double> getUploadGraphableSegments() {
    return mUploadGraphableSegments;
  }

  public JSONObject getUploadLoggingDetails() {
    return mUploadLoggingDetails;
  }

  public List<Double> getUploadRawSegments() {
    return mUploadRawSegments;
  }

  public Double getUploadSpeed() {
    return mLastUploadSpeed;
  }

  public long getUploadStartTime() {
    return mUploadStartTime;
  }

  public String getVersionName() {
    return "1.0.4";
  }

  public boolean isServerSelectedFromOoklaList() {
    return mServerListFromOokla;
  }

  public synchronized void removeOnCompleteHandler(OnCompleteHandler pOnCompleteHandler) {
    if (pOnCompleteHandler == null) {
      return;
    }
    mOnCompleteHandlerList.remove(pOnCompleteHandler);
  }

  public synchronized void removeOnProgressHandler(OnProgressHandler pOnProgressHandler) {
    if (pOnProgressHandler == null) {
      return;
    }
    mOnProgressHandlerList.remove(pOnProgressHandler);
  }

  /**
   * Also clears the previous run's alternatives and recreates the ping lists nulled after the last
   * selection. A non-empty custom list replaces mServerList; an empty server list starts with a
   * fetch, otherwise pinging starts at once.
   */
  public void start(boolean fullTest) {
    setTestTime();
    // A finished or cancelled run left COMPLETE and its alternatives behind; this run starts anew.
    mState = State.STOPPED;
    mAlternativeServers = new ArrayList<>();
    if (mPingTestList == null)
      mPingTestList = Collections.newSetFromMap(new ConcurrentHashMap<>());
    if (mCompletedPingTestList == null)
      mCompletedPingTestList = new ArrayList<>();
    mFullTest = fullTest;
    if (!mCustomServerList.isEmpty()) {
      mServerList = mCustomServerList;
      mServerListFromOokla = false;
    }


    if (mServerList.isEmpty()) {
      getServerList();
    } else {
      startPingTest();
    }

  }

  /**
   * Restores the download-phase results of an earlier run, then runs only the upload against the
   * given server, with per-phase callbacks.
   */
  public void startUploadTestWithBestServer(String bestServer, boolean pickedFromOoklaList, double pingValue, double downloadSpeed,
                                            int downloadThreadNum, JSONObject downloadLoggingDetails, JSONArray serverArray, long downloadStartTime,
                                            long downloadEndTime, List<Double> downloadRawSegments,
                                            List<Double> downloadGraphableSegments, HashMap<String, Boolean> hostStatuses) {
      mFullTest = false;
      mBestServer = bestServer;
      mServerListFromOokla = pickedFromOoklaList;
      mLastDownloadSpeed = downloadSpeed;
      mTotalDownloadThreads = downloadThreadNum;
      mPingTime = pingValue;
      mDownloadLoggingDetails = downloadLoggingDetails;
      mServersInfo = serverArray;
      mDownloadStartTime = downloadStartTime;
      mDownloadEndTime = downloadEndTime;
      mDownloadRawSegments = downloadRawSegments;
      mDownloadGraphableSegments = downloadGraphableSegments;
      // The caller's map replaces the one copied in by the constructor, by reference.
      mHttpsStatus = hostStatuses;
      // Looper.myLooper() is null on threads without a looper, which also counts as off the main
      // thread.
      if (Looper.myLooper() != Looper.getMainLooper()) {
          startUploadTest();
      } else {
        // on the main thread: run the upload test on a background thread
        UploadTestThread uploadThread = new UploadTestThread(this);
        uploadThread.start();
      }
    }
}
