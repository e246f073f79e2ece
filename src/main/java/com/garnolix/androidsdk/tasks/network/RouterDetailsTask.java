/*
 * Finds a router over SSDP and reads its WAN traffic counters through UPnP SOAP calls. execute()
 * starts SsdpDiscovery for two search targets. handleDiscovery picks a location that matches
 * deviceUuid, stops discovery and starts the command list once. sendNextCommand then sends one
 * Volley SOAP POST at a time, and each response or error handler calls it again. The commands
 * therefore run strictly one after another, until the list is empty and the collected results go
 * to the host.
 */
package com.garnolix.androidsdk.tasks.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.garnolix.androidsdk.core.TaskRunner;
import com.garnolix.androidsdk.helpers.ContextHolder;
import com.garnolix.androidsdk.helpers.RouterInfoParser;
import com.garnolix.androidsdk.helpers.SsdpDiscovery;
import com.garnolix.androidsdk.tasks.BaseTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class RouterDetailsTask extends BaseTask {

    private static Set<String> serviceTypes = new HashSet<>();

    static {
        serviceTypes.add("urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1");
        serviceTypes.add("ssdp:all");
    }

    private final String deviceUuid;
    private final String deviceKey;
    private final RequestQueue requestQueue;
    private final TaskRunner taskHost;
    private final String logTag = "ROUTER_DETAILS_TASK";
    private String routerLocation;
    private ArrayList<String> pendingCommands;
    ArrayList<RouterInfoParser.RouterInfo> results;
    /**
     * Ensures only one command chain starts even if further matching SSDP responses arrive;
     * volatile so the flag written by one delivering thread is seen by the next.
     */
    private volatile boolean fetchStarted = false;
    private SsdpDiscovery ssdpDiscovery;

    public RouterDetailsTask(Context context, TaskRunner host, String deviceUuid, String deviceKey) {
        super(context, host, "RouterDetailsTask");
        requestQueue = Volley.newRequestQueue(context, new ContextHolder(context));
        this.taskHost = host;
        this.deviceUuid = deviceUuid;
        this.deviceKey = deviceKey;
    }

    void handleDiscovery(SsdpDiscovery.SsdpResponse response){
        Log.d(logTag, "router details single task called");
        String location = RouterInfoParser.findLocation(response, deviceUuid);

        if (location != null) {
            routerLocation = location;
            // Discovery stops once a location is known; routerLocation is the URL every later SOAP
            // request is posted to.
            ssdpDiscovery.stop();
            if(!fetchStarted) {
                fetchStarted = true;
                startCommands();
            }
        }
    }

    private void startCommands() {
        results = new ArrayList<RouterInfoParser.RouterInfo>();
        pendingCommands = new ArrayList<>();
        pendingCommands.add("GetTotalBytesSent");
        pendingCommands.add("GetTotalBytesReceived");
        pendingCommands.add("GetTotalPacketsSent");
        pendingCommands.add("GetTotalPacketsReceived");
        pendingCommands.add("GetCommonLinkProperties");

        sendNextCommand();
    }

    final void sendNextCommand(){
        if(isCancelled()){
            finish(false);
            return;
        }
        // Reached after all five actions have been sent; results holds one entry for each action
        // that got a response, and none for those that failed.
        if (pendingCommands.size() == 0) {
            Log.d(logTag, "Command end. Router size is: " + results.size());
            taskHost.onRouterDetails(results);
            finish(true);
        } else {
            // Takes commands from the end, so GetCommonLinkProperties is sent first and
            // GetTotalBytesSent last.
            final String action = pendingCommands.remove(pendingCommands.size() - 1);
            String actionPayload = RouterInfoParser.buildSoapBody("urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1", action);

            Request<String> request = new SoapRequest(this,
                    Request.Method.POST, routerLocation, new RouterDetailsResponseHandler(this, action), new RouterDetailsErrorHandler(this), action, actionPayload);

            // 2000 ms timeout, no retries and a backoff of 1.0: a router that does not answer
            // costs about 2 s per action, so roughly 10 s for all five, before the error handler
            // moves on.
            request.setRetryPolicy(new DefaultRetryPolicy(2000, 0, 1.0F));
            requestQueue.add(request);
        }
    }

    @Override
    protected void execute() {
        ssdpDiscovery = new SsdpDiscovery(getContext(),
                serviceTypes, 30000, 5000, deviceKey, new RouterDetailsListener(this));
        ssdpDiscovery.start();
    }
}
