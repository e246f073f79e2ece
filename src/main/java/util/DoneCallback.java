package util;

/**
 * Told once when a transfer thread has ended, on that thread.
 */
public interface DoneCallback {
    void onDone();
}
