/*
 * Joins two strings, used for DownloadThread's invalid-URL message.
 */
package app.speedtest;

public final class Strings {
    public static String concat(String first, String second) {
        return first + second;
    }
}
