package com.garnolix.androidsdk.tasks.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.garnolix.androidsdk.core.TaskRunner;
import com.garnolix.androidsdk.tasks.BaseTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Fetches the status object of several devices: one request per url, whose answer goes to the
 * listener once for each ip behind that url. Ends once every url has answered or failed.
 */
public class StatusFetchTask extends BaseTask {
    Map<String, Set<String>> targetsByUrl;
    private final Map<String, String> urlByIp;
    private final int method;
    private final String body;
    private final Map<String, String> headers;
    private RequestQueue requestQueue;
    private int fetchesDone = 0;

    /**
     * @param urlByIp ip -> the url its status object is fetched from
     * @param method  a com.android.volley.Request.Method
     * @param body    sent with methods that carry one; may be null
     * @param headers added to every request
     */
    public StatusFetchTask(Context context, TaskRunner host, Map<String, String> urlByIp, int method, String body, Map<String, String> headers) {
        super(context, host, "StatusObjectFetchTask");
        this.urlByIp = urlByIp;
        this.method = method;
        this.body = body;
        this.headers = headers;
    }

    /**
     * Called for each url that answered or failed, under the task's lock.
     */
    void onFetchDone() {
        fetchesDone++;
        if (fetchesDone == targetsByUrl.size()) {
            // The queue's threads are not needed any more.
            requestQueue.stop();
            finish(!isCancelled());
        }
    }

    @Override
    protected void execute() {
        targetsByUrl = new HashMap<>();
        for (Map.Entry<String, String> target : urlByIp.entrySet()) {
            targetsByUrl.computeIfAbsent(target.getValue(), url -> new HashSet<>()).add(target.getKey());
        }
        if (targetsByUrl.isEmpty()) {
            finish(!isCancelled());
            return;
        }
        requestQueue = Volley.newRequestQueue(getContext());
        for (String url : targetsByUrl.keySet()) {
            requestQueue.add(new StatusFetchRequest(this, method, url, new StatusFetchResponseListener(this, url),
                    new StatusFetchErrorListener(this, url), body, headers));
        }
    }
}
