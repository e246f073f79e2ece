package com.garnolix.speedtest;

import androidx.annotation.Keep;

@Keep
public interface OnProgressHandler {
    /**
     * A full test: ping in ms, speeds in Mbit/s, -1 for what is not measured yet.
     */
    void onProgress(SpeedTest.State state, float progress, double ping, double downloadSpeed, double uploadSpeed);

    /**
     * A single phase: its speed in Mbit/s.
     */
    void onProgress(SpeedTest.State state, float progress, double speed, SpeedTest.TestType type);
}
