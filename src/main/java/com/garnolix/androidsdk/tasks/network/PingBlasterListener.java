package com.garnolix.androidsdk.tasks.network;

import com.garnolix.androidsdk.helpers.Pinger;

/**
 * Hands one pinger's results to the task's listener, tagged with the address, and tells the task
 * when the pinger is done.
 */
class PingBlasterListener implements Pinger.PingListener {
    private final PingBlasterTask task;
    private final String address;
    private final boolean ipv6;

    PingBlasterListener(PingBlasterTask task, String address, boolean ipv6) {
        this.task = task;
        this.address = address;
        this.ipv6 = ipv6;
    }

    @Override
    public void onPing(int sequence, long timeMs) {
        task.getListener().onPingResult(address, ipv6, sequence, timeMs);
    }

    @Override
    public void onDone() {
        task.onPingDone();
    }
}
