package com.garnolix.androidsdk.helpers;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * Pings with an ICMP echo through InetAddress.isReachable. Where a raw socket is not allowed, the
 * platform sends a TCP echo instead, whose refusal also counts as an answer.
 */
public class IcmpPinger extends Pinger {
    private final int ttl;

    /**
     * @param context   not used: isReachable needs none
     * @param timeoutMs how long each echo may take, in ms
     * @param ttl       hop limit of the echo; 0 for the system's default
     */
    public IcmpPinger(Context context, String address, PingListener listener, NetworkInterface networkInterface, int count, int interval, int packetSize, int timeoutMs, int ttl) {
        super(address, listener, networkInterface, count, interval, packetSize, timeoutMs);
        this.ttl = ttl;
    }

    @Override
    protected long ping() {
        try {
            InetAddress target = InetAddress.getByName(address);
            long start = System.nanoTime();
            if (target.isReachable(networkInterface, ttl, timeout)) {
                return (System.nanoTime() - start) / 1000000;
            }
        } catch (IOException e) {
            Logger.debug("IcmpPinger", address, e);
        }
        return -1;
    }
}
