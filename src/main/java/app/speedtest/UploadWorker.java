package app.speedtest;

import android.content.Context;
import android.util.Pair;

import com.garnolix.androidsdk.helpers.SpeedTest2;

import util.DoneCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Posts size zero bytes over a raw socket. It reports bytes sent on the test's timeline, where
 * this worker begins at offset.
 */
public class UploadWorker extends TransferThread {
    // Endpoint the data is posted to
    public final URL url;
    // Size of the data to be posted
    public final long size;
    // Records a sample every 100 ms while running
    public final Thread worker = new Thread(this::recordSamples);
    // Time limit in ms for sending the data
    public final long timeout;
    // For creating sockets bound to network
    public final Context context;
    // Signal for timer when first byte has been sent
    public volatile long startTime = 0;
    // Time of the latest write
    public long endTime;
    // Signal for timer when socket has been closed
    public long finishTime;
    // Milliseconds to offset recorded samples by
    public volatile long offset = 0L;
    // Amount of bytes sent since start
    public volatile long bytesSent = 0;
    // Test samples; Tuple contains elapsed ms and total bytes sent
    public final List<Pair<Long, Long>> samples = new ArrayList<>();
    // Whether this worker keeps sending and sampling
    public AtomicBoolean running = new AtomicBoolean(false);
    // Signal that this worker is using IPv6
    public AtomicBoolean ipv6 = new AtomicBoolean(false);
    // Whether the bytes sent are taken to grow linearly over time
    public volatile Boolean linearMode = false;
    // Set when the test stopped this worker
    public volatile Boolean aborted = false;
    // Set when the worker ended without being stopped
    public volatile Boolean finished = false;
    // Called when the worker is done
    public DoneCallback callback;

    public UploadWorker(Context context, String url, long size, long start, long timeout, boolean linear) {
        this.size = size;
        this.context = context;
        this.offset = start;
        this.timeout = timeout;
        this.linearMode = linear;
        setPriority(Thread.MAX_PRIORITY);
        try {
            this.url = new URL(url);
        } catch(MalformedURLException e) {
            // A bad URL fails the constructor with an unchecked exception.
            throw new RuntimeException(Strings.concat("Invalid URL: ", url));
        }
    }

    /**
     * Sample times are ms since the first byte plus offset, so they sit on the test's timeline.
     * Interrupting the sleep ends the loop.
     */
    private void recordSamples() {
        while (running.get()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                return;
            }
            // bytesSent is volatile and is read once per sample.
            long sent = bytesSent;
            samples.add(new Pair<>(System.currentTimeMillis() - startTime + offset, sent));
        }
    }

    /**
     * The start time in relative milliseconds of this test,
     * where epoch corresponds to the total duration of the test.
     *
     * @return The time in ms
     */
    @Override
    public long getStartOffset() {
        return offset;
    }

    /**
     * How many bytes had been sent at the given relative time in this test,
     * where epoch corresponds to the total duration of the test.
     *
     * @param timeMs Milliseconds from the beginning of the test
     * @return The number of bytes sent
     */
    @Override
    public long getBytesAt(long timeMs) {
        long duration = getDuration();
        if (timeMs < offset) {
            return 0;
        }
        // Once the worker is over, linear mode reports 5% less than was sent: 1,000,000 bytes
        // gives 950,000.
        if (duration != 0L && timeMs >= offset + duration) {
            if (linearMode) {
                return (long) (bytesSent - bytesSent * 0.05D);
            }
            return bytesSent;
        }
        // Assumes a constant rate once the duration is known. The rate is truncated to whole
        // bytes per ms before it is multiplied by the time since this worker's offset. Example:
        // 950,000 bytes over 4000 ms gives 237 bytes/ms, so 2000 ms past the offset the result
        // is 474,000.
        if (duration != 0L && ((aborted && !finished) || linearMode)) {
            double total = bytesSent - bytesSent * 0.05D;
            return (long) (total / duration) * (timeMs - offset);
        }
        long startTs = offset;
        long prevBytesSent = 0;
        // Samples are taken to be in ascending time order. Before the first sample, interpolation
        // starts from (offset, 0).
        for (int i = 0, len = samples.size(); i < len; i++) {
            Pair<Long, Long> s = samples.get(i);
            if (s != null) {
                final long ts = s.first, bs = s.second;
                if (ts == timeMs) {
                    return bs;
                }
                if (ts > timeMs) {
                    // Linear interpolation between the previous sample and this one
                    double ratio1 = timeMs - startTs;
                    double ratio2 = ts - startTs;
                    double ratio = ratio1 / ratio2;
                    double deltaBytes = bs - prevBytesSent;
                    return (long) (ratio * deltaBytes + prevBytesSent);
                }
                startTs = ts;
                prevBytesSent = bs;
            }
        }
        // Past the last sample, the last count is kept.
        return prevBytesSent;
    }

    /**
     * @return The total duration of this test in milliseconds
     */
    @Override
    public long getDuration() {
        // An unset or earlier endTime gives 0, which getBytesAt treats as not yet over.
        long delta = endTime - startTime;
        return delta < 0L ? 0L : delta;
    }

    /**
     * Connects, posts the data until it is sent, the time is up or the worker is stopped,
     * then reports that it is done.
     */
    @Override
    public void run() {
        Socket connection = null;
        finished = false;
        try {
            int port = url.getPort();
            // -1 means the URL names no port.
            if (port == -1) {
                port = 80;
            }
            final InetAddress address = InetAddress.getByName(url.getHost());
            if (address instanceof Inet6Address) {
                ipv6.set(true);
            }
            // Start of the connect. The send timeout below is also measured from here, so it
            // includes connect time.
            long connectStart = System.currentTimeMillis();
            connection = SpeedTest2.openSocket(context);
            connection.connect(new InetSocketAddress(address, port), (int) Math.min(timeout, 10000L));
            // Wait up to 10 s for the connection
            while(System.currentTimeMillis() - connectStart < 10000L) {
                if(connection.isConnected())
                    break;
                if(!running.get())
                    break;
                try {
                    Thread.sleep(10);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
            StringBuilder headers = new StringBuilder();
            headers.append("POST ").append(url.getFile()).append(" HTTP/1.1\r\n")
                    .append("Host: ").append(url.getHost());
            // The Host header carries the port only when it is not 80.
            if (port != 80) {
                headers.append(':').append(port);
            }
            headers.append("\r\n")
                    .append("Connection: close\r\n")
                    .append("User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) ")
                    .append("AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.104 Safari/537.36\r\n")
                    .append("Content-Length: ").append(size).append("\r\n")
                    .append("\r\n");
            OutputStream os = connection.getOutputStream();
            os.write(headers.toString().getBytes());
            long bytesLeft = size;
            // Zero-filled payload buffer, smaller in linear mode
            byte[] dummy;
            if (!linearMode) {
                dummy = new byte[8192];
            } else {
                dummy = new byte[1024];
            }
            InputStream is = connection.getInputStream();
            int chunk;

            // Stop once the server answers, the time is up or the worker is stopped
            while (bytesLeft > 0 && connection.isConnected() && is.available() == 0
                    && System.currentTimeMillis() - connectStart < timeout && running.get()) {
                chunk = (int) Math.min(bytesLeft, dummy.length);
                os.write(dummy, 0, chunk);
                bytesSent += chunk;
                bytesLeft = bytesLeft - chunk;
                // If startTime was set before run, the sampler is never started and only endTime
                // advances.
                if (chunk > 0 && startTime == 0) {
                    // Start sampling once the first bytes are written
                    startTime = System.currentTimeMillis();
                    worker.start();
                } else if (startTime != 0) {
                    // endTime is not set on the first write, so the duration runs from the first
                    // write to the latest one.
                    endTime = System.currentTimeMillis();
                }
            }
            os.flush();
        } catch (IOException e) {
            // Connection failed or dropped; what was sent so far still counts
        } finally {
            if (connection != null && !connection.isClosed()) {
                try {
                    connection.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Stop sampling and report that this worker is done
        running.set(false);
        try {
            worker.interrupt();
        } catch (RuntimeException e) {}
        finishTime = System.currentTimeMillis();
        // A worker stopped by the test never counts as finished. getBytesAt relies on this pair.
        if (!aborted) {
            finished = true;
        }
        // Runs on this worker's thread. The callback must be assigned before start.
        callback.onDone();
    }
}
