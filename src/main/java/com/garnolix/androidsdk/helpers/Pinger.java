package com.garnolix.androidsdk.helpers;

import com.garnolix.androidsdk.BaseThread;

import java.net.NetworkInterface;

/**
 * A thread that pings one address count times, interval ms apart, and reports each result and
 * then the end to its listener. Subclasses send the probe.
 */
public abstract class Pinger extends BaseThread {
    /**
     * Called on the pinger's thread.
     */
    public interface PingListener {
        /**
         * One ping, numbered from 1: its round trip in ms, or -1 when it was lost.
         */
        void onPing(int sequence, long timeMs);

        /**
         * Called once, after the last ping or after cancel().
         */
        void onDone();
    }

    protected final String address;
    protected final PingListener listener;
    /**
     * The interface to ping from; null for any.
     */
    protected final NetworkInterface networkInterface;
    protected final int count;
    protected final int interval;
    /**
     * Kept as configured: neither a TCP connect nor InetAddress.isReachable lets the caller size
     * the packet.
     */
    protected final int packetSize;
    /**
     * In ms.
     */
    protected final int timeout;
    private volatile boolean cancelled = false;

    protected Pinger(String address, PingListener listener, NetworkInterface networkInterface, int count, int interval, int packetSize, int timeout) {
        this.address = address;
        this.listener = listener;
        this.networkInterface = networkInterface;
        this.count = count;
        this.interval = interval;
        this.packetSize = packetSize;
        this.timeout = timeout;
    }

    /**
     * Sends one probe and waits for its answer.
     *
     * @return the round trip in ms, or -1 when no answer came within the timeout
     */
    protected abstract long ping();

    @Override
    public void run() {
        try {
            for (int sequence = 1; sequence <= count && !cancelled; sequence++) {
                long start = System.currentTimeMillis();
                listener.onPing(sequence, ping());
                if (sequence < count) {
                    // The next ping starts interval ms after this one started.
                    Thread.sleep(Math.max(0, start + interval - System.currentTimeMillis()));
                }
            }
        } catch (InterruptedException e) {
            // cancel() woke the wait between pings
        } finally {
            listener.onDone();
        }
    }

    /**
     * Stops after the ping under way, if any; onDone() still follows.
     */
    public void cancel() {
        cancelled = true;
        interrupt();
    }
}
