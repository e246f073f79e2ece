/*
 * Probes the router's web interface on port 80 and then on port 8080, one request at a time. Each
 * null response seen by RouterHttpCallback calls tryNextPort again, and the probing stops once the
 * ports run out.
 */
package com.garnolix.androidsdk.tasks.network;

import android.content.Context;

import com.garnolix.androidsdk.core.TaskRunner;
import com.garnolix.androidsdk.helpers.RouterHttpClient;
import com.garnolix.androidsdk.tasks.BaseTask;

public class RouterHttpTask extends BaseTask {
    private final String host;

    private int attemptCount = 0;
    RouterHttpClient httpClient;

    public RouterHttpTask(Context context, TaskRunner host,  String ip) {
        super(context, host, "RouterHTTPTask");

        this.host = ip;
        httpClient = new RouterHttpClient(context);
    }

    final synchronized void tryNextPort(){
        if(isFinished()){
            return;
        }

        // attemptCount 1 maps to port 80 and 2 to port 8080; 3 leaves port at 0, which ends the
        // task with true even though no port answered.
        attemptCount++;
        int port = 0;

        switch (attemptCount) {
            case 1:
                port = 80;
                break;
            case 2:
                port = 8080;
                break;
        }

        if(port == 0) {
            //We're done
            finish(true);
            return;
        }

        StringBuilder url = new StringBuilder();
        url.append("http://");
        url.append(host);
        url.append(":");
        url.append(port);

        httpClient.fetch(url.toString(), new RouterHttpCallback(this, url));
    }

    @Override
    protected void execute() {
        tryNextPort();
    }
}
