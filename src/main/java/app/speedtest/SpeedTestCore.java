/*
 * Shared state machine and listener sets: 1 initial, 2 running, 3 finished. Subclasses supply
 * progress and estimate.
 */
package app.speedtest;

import java.util.HashSet;
import java.util.Set;

public abstract class SpeedTestCore {

    public int state = 1;
    public String host;
    public final Set<ProgressListener> progressListeners = new HashSet<>();
    public final Set<CompletionListener> completionListeners = new HashSet<>();


    public SpeedTestCore(String host) {
        this.host = host;
    }

    public abstract float getProgress();

    public void setState(int newState) {
        // Every setState(2) notifies progress listeners, even a repeat. A repeated 3 is ignored,
        // so completion fires once per change to 3.
        if (newState != state || newState == 2) {
            this.state = newState;
            if (state == 2) {
                notifyProgress();
            }
            if (state == 3) {
                double estimate = getEstimate();
                for (CompletionListener obj : completionListeners) {
                    obj.onComplete(this, estimate);
                }
            }
        }
    }

    public abstract double getEstimate();

    public void notifyProgress() {
        float progress = getProgress();
        double estimate = getEstimate();
        for (ProgressListener obj : progressListeners) {
            obj.onProgress(this, progress, estimate);
        }
    }

    public interface CompletionListener {
        void onComplete(SpeedTestCore tester, double estimate);
    }

    public interface ProgressListener {
        void onProgress(SpeedTestCore tester, float progress, double estimate);
    }
}
