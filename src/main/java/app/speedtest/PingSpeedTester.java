/*
 * Measures latency over a WebSocket exchange. A HELLO without " 2.4 " starts pinging. Each PONG
 * contributes the number in its second field to pingTimes and is answered with "PING <number>"
 * until six numbers are collected, and then the socket closes. The estimate is the smallest gap
 * between consecutive numbers; the average and sorted gaps are also available.
 */
package app.speedtest;

import okhttp3.OkHttpClient;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PingSpeedTester extends SpeedTestCore {

    /**
     * Numbers from the PONG replies, in arrival order.
     */
    public final List<Long> pingTimes = new ArrayList<>();
    public final WebSocketListener handler=new PingSessionHandler(this);
    public OkHttpClient httpClient;
    public WebSocket transport;

    public PingSpeedTester(String host) {
        super(host);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(5000, TimeUnit.MILLISECONDS);
        builder.connectTimeout(1000, TimeUnit.MILLISECONDS);
        this.httpClient = builder.build();
    }

    public static void onMessage(PingSpeedTester pingSpeedTester, WebSocket connection, String message) {
        // Once the tester has finished, every later message just closes the socket.
        if (pingSpeedTester.state == 3) {
            connection.close(1000, null);
            return;
        }
        if (message.contains("PONG")) {
            String[] split = message.split(" ");
            pingSpeedTester.pingTimes.add(Long.parseLong(split[1].trim()));
            if (pingSpeedTester.pingTimes.size() < 6) {
                connection.send("PING " + split[1]);
                pingSpeedTester.setState(2);
                return;
            }
        } else if (message.contains("HELLO")) {
            // A HELLO containing " 2.4 " clears the times and closes without pinging.
            if (!message.contains(" 2.4 ")) {
                connection.send("PING ");
                pingSpeedTester.setState(2);
                return;
            }
            pingSpeedTester.pingTimes.clear();
        }
        // Reached by the sixth PONG, a " 2.4 " HELLO or any other message, which then closes the
        // socket.
        pingSpeedTester.setState(2);
        connection.close(1000, null);
    }

    @Override
    public float getProgress() {
        int current = this.state;
        if (current == 3) {
            return 1;
        }
        if (current == 1) {
            return 0;
        }
        // For example, 3 numbers give 0.5.
        return ((float) this.pingTimes.size()) / 6.0f;
    }

    @Override
    public double getEstimate() {
        // Fewer than two numbers give no gap, so the estimate is MAX_VALUE. For example, [100,
        // 130, 150] gives gaps 30 and 20, so 20.
        if (this.pingTimes.size() <= 1) {
            return Double.MAX_VALUE;
        }
        // smallest gap between consecutive ping times
        long minGap = Integer.MAX_VALUE;
        for (int i = 1; i < this.pingTimes.size(); i++) {
            minGap = Math.min(minGap, this.pingTimes.get(i) - this.pingTimes.get(i - 1));
        }
        return (double) minGap;
    }

    public double getAverageGap() {
        if (this.pingTimes.size() < 2) {
            return Double.MAX_VALUE;
        }
        long total = 0;
        for (int i = 1; i < this.pingTimes.size(); i++) {
            total += this.pingTimes.get(i) - this.pingTimes.get(i - 1);
        }
        // Example: (150-100)/2 = 25.
        return (double) total / (double) (this.pingTimes.size() - 1);
    }

    public List<Double> getSortedGaps() {
        List<Double> gaps = new ArrayList<>();
        // Two or fewer numbers give six MAX_VALUE entries; otherwise the n-1 gaps are returned in
        // ascending order.
        if (this.pingTimes.size() <= 2) {
            for (int i = 0; i < 6; i++) {
                gaps.add(Double.MAX_VALUE);
            }
            return gaps;
        }
        for (int i = 1; i < this.pingTimes.size(); i++) {
            gaps.add((double) (this.pingTimes.get(i) - this.pingTimes.get(i - 1)));
        }
        Collections.sort(gaps);
        return gaps;
    }
}
