package com.garnolix.androidsdk.helpers;

import android.content.Context;

import com.garnolix.androidsdk.BaseThread;
import com.garnolix.androidsdk.reporting.ErrorReporter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An SSDP search on its own thread: an M-SEARCH for every service type, repeated each search
 * interval until the scan time has passed, sent to the target when one is given ("host" or
 * "host:port") and to the SSDP multicast group otherwise. Each new response goes to the listener
 * as it comes; when the scan time runs out, the listener gets them all. stop() ends the search
 * early and without that last call.
 */
public class SsdpDiscovery {
    private static final String TAG = "SsdpDiscovery";
    private static final String MULTICAST_GROUP = "239.255.255.250";
    private static final int SSDP_PORT = 1900;

    /**
     * Both calls come on the search thread.
     */
    public interface Listener {
        void onResponse(SsdpResponse response);

        void onFinished(List<SsdpResponse> responses);
    }

    /**
     * One reply: the sender's address, its headers (names case-insensitive) and the whole text.
     */
    public static class SsdpResponse {
        public final String address;
        public final Map<String, String> headers;
        public final String raw;

        /**
         * Parses the reply's text: after the status line, one "Name: value" header a line.
         */
        public SsdpResponse(String address, String raw) {
            this.address = address;
            this.raw = raw;
            Map<String, String> parsed = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            String[] lines = raw.split("\r?\n");
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    parsed.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
                }
            }
            headers = Collections.unmodifiableMap(parsed);
        }
    }

    private final Set<String> serviceTypes;
    private final int scanTime;
    private final int searchInterval;
    private final String target;
    private final Listener listener;
    private volatile boolean stopped = false;
    private volatile DatagramSocket socket;

    /**
     * The context is not used: replies come by unicast to the search's own port, so no multicast
     * lock is needed to receive them.
     */
    public SsdpDiscovery(Context context, Set<String> serviceTypes, int scanTime, int searchInterval, String target, Listener listener) {
        this.serviceTypes = serviceTypes;
        this.scanTime = scanTime;
        this.searchInterval = searchInterval;
        this.target = target;
        this.listener = listener;
    }

    public void start() {
        BaseThread thread = new BaseThread() {
            @Override
            public void run() {
                search();
            }
        };
        thread.start();
    }

    public void stop() {
        stopped = true;
        DatagramSocket current = socket;
        if (current != null) {
            // Wakes the receive() the search thread is blocked in.
            current.close();
        }
    }

    private void search() {
        List<SsdpResponse> responses = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        try (DatagramSocket searchSocket = new DatagramSocket()) {
            socket = searchSocket;
            String host = MULTICAST_GROUP;
            int port = SSDP_PORT;
            if (target != null && !target.isEmpty()) {
                int colon = target.lastIndexOf(':');
                host = colon < 0 ? target : target.substring(0, colon);
                port = colon < 0 ? SSDP_PORT : Integer.parseInt(target.substring(colon + 1));
            }
            InetAddress address = InetAddress.getByName(host);
            // System.nanoTime, not SystemClock: this thread times itself whatever the main looper does.
            long start = System.nanoTime() / 1_000_000;
            long nextSearch = start;
            byte[] buffer = new byte[8192];
            while (!stopped) {
                long now = System.nanoTime() / 1_000_000;
                if (now - start >= scanTime) {
                    break;
                }
                if (now >= nextSearch) {
                    for (String type : serviceTypes) {
                        byte[] message = searchMessage(host + ":" + port, type);
                        searchSocket.send(new DatagramPacket(message, message.length, address, port));
                    }
                    nextSearch += searchInterval;
                }
                searchSocket.setSoTimeout((int) Math.max(1, Math.min(nextSearch, start + scanTime) - now));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    searchSocket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String sender = packet.getAddress().getHostAddress();
                // Each search round brings the same replies again: only new ones are kept.
                if (seen.add(sender + "\n" + text)) {
                    SsdpResponse response = new SsdpResponse(sender, text);
                    responses.add(response);
                    listener.onResponse(response);
                }
            }
        } catch (IOException e) {
            if (stopped) {
                return;
            }
            ErrorReporter.report(e);
        }
        if (!stopped) {
            Logger.debug(TAG, "scan ended with", responses.size(), "responses");
            listener.onFinished(responses);
        }
    }

    private byte[] searchMessage(String host, String serviceType) {
        // MX, the seconds a device may wait before it answers, stays within one search interval.
        int mx = Math.max(1, Math.min(5, searchInterval / 1000));
        String message = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + host + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: " + mx + "\r\n"
                + "ST: " + serviceType + "\r\n"
                + "\r\n";
        return message.getBytes(StandardCharsets.UTF_8);
    }
}
