/*
 * Thread base exposing timeline offset, bytes at a time, and duration, used for download sampling.
 */
package app.speedtest;

public abstract class TransferThread extends Thread {
    public abstract long getStartOffset();

    public abstract long getBytesAt(long time);

    public abstract long getDuration();
}
