package com.garnolix.androidsdk.helpers;

import com.garnolix.androidsdk.BaseThread;
import com.garnolix.androidsdk.GarnoLixCallback;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Reads the kernel's ARP table for one IPv4 subnet, given in CIDR form ("192.168.1.0/24"). First
 * it pings every host address of the subnet, each for at most pingTimeout ms, so that the kernel
 * resolves their MAC addresses; after scanTime ms at most it reads the table and hands the
 * complete entries inside the subnet, ip -> mac, to the callback: none when the table cannot be
 * read.
 */
public class ArpTableReader extends BaseThread {
    private static final int SWEEP_THREADS = 32;

    /**
     * Where the table is read from.
     */
    public static String tablePath = "/proc/net/arp";

    private final int network;
    private final int mask;
    private final int scanTime;
    private final int pingTimeout;
    private final GarnoLixCallback<Map<String, String>> callback;

    public ArpTableReader(String subnet, int scanTime, int pingTimeout, GarnoLixCallback<Map<String, String>> callback) {
        String[] parts = subnet.split("/");
        int prefix = Integer.parseInt(parts[1]);
        this.mask = prefix == 0 ? 0 : -1 << (32 - prefix);
        this.network = toInt(parts[0]) & mask;
        this.scanTime = scanTime;
        this.pingTimeout = pingTimeout;
        this.callback = callback;
    }

    @Override
    public void run() {
        sweep();
        callback.onResponse(readTable());
    }

    /**
     * Pings the host addresses (the network and broadcast addresses left out) in parallel and
     * returns when all have answered or timed out, or after scanTime ms.
     */
    private void sweep() {
        ExecutorService pool = Executors.newFixedThreadPool(SWEEP_THREADS);
        for (int host = 1; host < ~mask; host++) {
            byte[] address = ByteBuffer.allocate(4).putInt(network + host).array();
            pool.execute(() -> {
                try {
                    InetAddress.getByAddress(address).isReachable(pingTimeout);
                } catch (IOException e) {
                    // only the kernel's resolution matters, not the answer
                }
            });
        }
        pool.shutdown();
        try {
            pool.awaitTermination(scanTime, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }

    private Map<String, String> readTable() {
        Map<String, String> entries = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(tablePath))) {
            reader.readLine(); // header
            String line;
            while ((line = reader.readLine()) != null) {
                // IP address, HW type, Flags, HW address, Mask, Device
                String[] fields = line.trim().split("\\s+");
                if (fields[2].equals("0x0") || fields[3].equals("00:00:00:00:00:00")) {
                    continue; // not resolved (yet)
                }
                if ((toInt(fields[0]) & mask) == network) {
                    entries.put(fields[0], fields[3]);
                }
            }
        } catch (IOException e) {
            Logger.debug("ArpTableReader", "cannot read", tablePath, e);
        }
        return entries;
    }

    private static int toInt(String ipv4) {
        int value = 0;
        for (String part : ipv4.split("\\.")) {
            value = value << 8 | Integer.parseInt(part);
        }
        return value;
    }
}
