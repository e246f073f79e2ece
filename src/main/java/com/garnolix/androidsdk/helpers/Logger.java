/*
 * Logs through android.util.Log at debug, info or verbose level, building the message from varargs
 * parts joined by single spaces.
 */
package com.garnolix.androidsdk.helpers;

import android.util.Log;

/**
 * android.util.Log with the message given in parts, joined by spaces.
 */
public final class Logger {
    private Logger() {
    }

    public static void debug(String tag, Object... parts) {
        Log.d(tag, join(parts));
    }

    public static void info(String tag, Object... parts) {
        Log.i(tag, join(parts));
    }

    public static void verbose(String tag, Object... parts) {
        Log.v(tag, join(parts));
    }

    private static String join(Object[] parts) {
        StringBuilder message = new StringBuilder();
        for (Object part : parts) {
            // This tests the builder's length rather than the position, so a leading empty part
            // adds no space: ("", "a") gives "a".
            if (message.length() > 0) {
                message.append(' ');
            }
            // append(Object) writes "null" for a null part; ("found", "x", 3) gives "found x 3".
            message.append(part);
        }
        return message.toString();
    }
}
