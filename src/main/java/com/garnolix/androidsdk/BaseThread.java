package com.garnolix.androidsdk;

import com.garnolix.androidsdk.reporting.ErrorReporter;

/**
 * The SDK's threads: an exception that escapes run() is reported instead of being lost.
 */
public class BaseThread extends Thread {
    public BaseThread() {
        setUncaughtExceptionHandler((thread, error) -> ErrorReporter.report(error));
    }
}
