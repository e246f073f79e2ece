package com.garnolix.speedtest;

import androidx.annotation.Keep;

@Keep
public interface OnCompleteHandler {
    /**
     * A full test: ping in ms, speeds in Mbit/s.
     */
    void onComplete(double ping, double downloadSpeed, double uploadSpeed);

    /**
     * A single phase: its speed in Mbit/s.
     */
    void onComplete(double speed, SpeedTest.TestType type);
}
