package com.garnolix.androidsdk.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Volley's HurlStack for requests to the router: when a Wi-Fi network is connected, connections
 * are opened on it (as SpeedTest2.openSocket does for sockets), so they reach the LAN even while
 * another network is the default. Otherwise the default network is used.
 */
public class ContextHolder extends HurlStack {
    private final Context context;

    public ContextHolder(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        Network wifi = findWifiNetwork();
        if (wifi != null) {
            HttpURLConnection connection = (HttpURLConnection) wifi.openConnection(url);
            // As the default path does.
            connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
            return connection;
        }
        return super.createConnection(url);
    }

    @SuppressLint("MissingPermission")
    private Network findWifiNetwork() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            NetworkInfo info = connectivityManager.getNetworkInfo(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && info != null && info.isConnected()) {
                return network;
            }
        }
        return null;
    }
}
