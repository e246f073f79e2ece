/*
 * Logs each reported throwable at error level under one tag, with its stack trace; a null message
 * prints as "null".
 */
package com.garnolix.androidsdk.reporting;

import android.util.Log;

public final class ErrorReporter {
    private static final String TAG = "GarnoLixError";

    private ErrorReporter() {
    }

    public static void report(Throwable error) {
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }
}
