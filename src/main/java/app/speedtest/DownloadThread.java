/*
 * Runs one HTTP/1.1 GET over a blocking SocketChannel and counts body bytes until a target size,
 * end of stream, a time budget or a stop flag ends it. A sampler thread records (timeline ms,
 * bytes) every 100 ms, and getBytesAt interpolates over these samples. The channel may come from a
 * previous download so the connection can be reused; otherwise it is opened, bound to the local
 * address of SpeedTest2.openSocket's socket, and connected. When run finishes, it clears running,
 * stops the sampler, records endTime and calls onDone.
 */
package app.speedtest;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import com.garnolix.androidsdk.helpers.SpeedTest2;

import util.DoneCallback;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.net.URL;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadThread extends TransferThread {

    /**
     * Time between the first and last data; while it is 0, getBytesAt interpolates instead of
     * returning the final count.
     */
    public long elapsed;
    /**
     * Start of this thread's samples on the timeline shared with earlier downloads.
     */
    public long offset = 0;
    /**
     * Body bytes counted so far. The sampler thread and the tester read it.
     */
    public long bytesReceived;
    public long requestSentTime;
    public DoneCallback onDone;
    public final URL url;
    /**
     * Milliseconds allowed from the start of run.
     */
    public final long timeout;
    public String host;
    /**
     * Pairs of (offset + ms since the first data, bytesReceived).
     */
    public final List<Pair<Long, Long>> samples = new ArrayList<>();
    public SocketChannel channel;
    public final Context context;
    /**
     * Cleared by stopAll or when run ends; this ends both the read loop and the sampler.
     */
    public AtomicBoolean running = new AtomicBoolean(false);
    public AtomicBoolean usesIpv6 = new AtomicBoolean(false);
    /**
     * The read stops once this many body bytes have arrived.
     */
    public long targetBytes;
    /**
     * Started on the first data and interrupted when run ends.
     */
    public final Thread sampler = new Thread(() -> recordSamples());
    public long firstDataTime;
    public long lastDataTime;
    public long endTime;

    public DownloadThread(String spec, Context context, long offset, long timeout, long targetBytes) {
        this.context = context;
        this.offset = offset;
        this.timeout = timeout;
        this.targetBytes = targetBytes;
        setPriority(Thread.MAX_PRIORITY);
        try {
            url = new URL(spec);
        } catch (MalformedURLException e) {
            throw new RuntimeException(
                Strings.concat("Invalid URL: ", spec));
        }
    }

    /**
     * Appends a sample every 100 ms while running, and exits on interrupt.
     */
    private void recordSamples() {
        while (running.get()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            samples.add(new Pair<>(System.currentTimeMillis() - firstDataTime + offset, bytesReceived));
        }
    }

    @Override
    public long getStartOffset() {
        return this.offset;
    }

    @Override
    public long getBytesAt(long time) {
        if (time < offset) {
            return 0;
        }
        if (elapsed != 0 && time >= offset + elapsed) {
            return bytesReceived;
        }
        long prevBytes = 0;
        int size = this.samples.size();
        long prevTime = offset;
        int i = 0;
        while (i < size) {
            Pair<Long, Long> pair = this.samples.get(i);
            long sampleTime = pair.first;
            long sampleBytes = pair.second;
            if (sampleTime == time) {
                return sampleBytes;
            }
            if (sampleTime > time) {
                // linear interpolation between the neighbouring samples
                return (long)(((double)(time - prevTime) / (double)(sampleTime - prevTime)) * ((double)(sampleBytes - prevBytes)) + ((double)prevBytes));
            }
            i++;
            prevTime = sampleTime;
            prevBytes = sampleBytes;
        }
        return prevBytes;
    }

    @Override
    public long getDuration() {
        return lastDataTime - firstDataTime;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        try {
            int port = url.getPort();
            // A URL without an explicit port connects to 80 and leaves the port out of the Host
            // header.
            if (port == -1) {
                port = 80;
            }
            // Skipped when a reused channel was handed over.
            if (channel == null) {
                InetAddress address = InetAddress.getByName(url.getHost());
                if (address instanceof Inet6Address) {
                    usesIpv6.set(true);
                }
                InetSocketAddress inetSocketAddress = new InetSocketAddress(address, port);
                // Only the local address of this socket is used, bound on API 24 and later; the
                // socket is then closed.
                Socket socket = SpeedTest2.openSocket(context);
                channel = SocketChannel.open();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && socket.getLocalSocketAddress() != null) {
                    channel.bind(socket.getLocalSocketAddress());
                }
                socket.close();
                channel.configureBlocking(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Sets a 64 MiB receive buffer on API 24 and later, and 10 MiB on older
                    // versions.
                    channel.setOption(StandardSocketOptions.SO_RCVBUF, 67108864);
                    channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
                    channel.setOption(StandardSocketOptions.IP_TOS, 8);
                } else {
                    channel.socket().setTrafficClass(8);
                    channel.socket().setPerformancePreferences(0, 0, 1);
                    channel.socket().setReceiveBufferSize(10485760);
                }
                channel.connect(inetSocketAddress);
            }
            // Waits up to 10 s or the timeout for the connection. connect on a blocking channel
            // normally returns already connected.
            while (System.currentTimeMillis() - start < 10000 && !channel.isConnected() && running.get() && System.currentTimeMillis() - start < timeout) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
            }
            // Warm-up ranking measures from this moment.
            requestSentTime = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder();
            sb.append("GET ");
            sb.append(url.getPath() + "?" + url.getQuery());
            sb.append(" HTTP/1.1\r\n");
            sb.append("Host: ");
            sb.append(url.getHost());
            if (port != 80) {
                sb.append(':');
                sb.append(port);
            }
            byte[] bytes = sb.append("\r\n").append("Content-type: application/octet-stream\r\n").append("Connection: keep-alive\r\n").append("User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.101 Safari/537.36\r\n").append("Accept: */*\r\n\r\n").toString().getBytes();
            ByteBuffer request = ByteBuffer.allocate(bytes.length);
            request.put(bytes);
            ((Buffer) request).flip();
            // A blocking write may send only part of the request, so this loops until the whole
            // request is written.
            while (request.hasRemaining() && running.get() && System.currentTimeMillis() - start < timeout) {
                channel.write(request);
            }
            long lastProgressTime = System.currentTimeMillis();
            ByteBuffer readBuffer = ByteBuffer.allocateDirect(1048576);
            int statusCode = -1;
            // Runs once the header terminator has been found, or once the stream ends, stopping or
            // timing out skips the header read.
            while (true) {
                if (channel.read(readBuffer) != -1 && running.get() && System.currentTimeMillis() - start < timeout) {
                    ((Buffer) readBuffer).flip();
                    if (statusCode == -1) {
                        // three digits after "HTTP/1.1 "
                        statusCode = (readBuffer.get(9) - '0') * 100 + (readBuffer.get(10) - '0') * 10 + (readBuffer.get(11) - '0');
                    }
                    try {
                        // skip the response headers up to the empty line
                        while (readBuffer.get() != '\r' || readBuffer.get() != '\n' || readBuffer.get() != '\r' || readBuffer.get() != '\n') {
                        }
                    } catch (BufferUnderflowException e) {
                        // headers incomplete: keep the tail and read more
                        ((Buffer) readBuffer).position(readBuffer.position() - 3);
                        readBuffer.compact();
                        continue;
                    }
                    // Moves the body bytes that followed the headers to the front, so position
                    // equals their count.
                    readBuffer.compact();
                    this.bytesReceived = readBuffer.position();
                }
                // Only the count matters, so the buffer is cleared after every read.
                do {
                    long received = this.bytesReceived;
                    // Ends at the target size, on disconnect or end of stream, on timeout, after
                    // 10 s without a read, or when stopped.
                    if (received >= this.targetBytes || !channel.isConnected() || System.currentTimeMillis() - start >= timeout || System.currentTimeMillis() - lastProgressTime >= 10000 || !running.get()) {
                        break;
                    }
                    int read = this.channel.read(readBuffer);
                    if (read > 0) {
                        this.bytesReceived = received + (long) read;
                    } else if (read == -1) {
                        // The server closed the connection, so the next download opens a new one.
                        channel.close();
                        break;
                    }
                    ((Buffer) readBuffer).clear();
                    // The first data starts the timeline and the sampler.
                    if (this.firstDataTime == 0) {
                        this.firstDataTime = System.currentTimeMillis();
                        this.sampler.start();
                    }
                    this.lastDataTime = System.currentTimeMillis();
                    if (this.firstDataTime != 0) {
                        this.elapsed = this.lastDataTime - this.firstDataTime;
                    }
                    lastProgressTime = System.currentTimeMillis();
                } while (this.bytesReceived < this.targetBytes);
                break;
            }
            try {
                sampler.interrupt();
            } catch (Exception ignored) {
            }
        } catch (IOException ignored) {
        }
        // Runs after a normal end and after an IOException alike.
        try {
            running.set(false);
            sampler.interrupt();
        } catch (RuntimeException ignored) {
        }
        endTime = System.currentTimeMillis();
        // Copied to a local so that stopAll clearing the field between the check and the call
        // can't break it.
        DoneCallback doneCallback = onDone;
        if (doneCallback != null) {
            doneCallback.onDone();
        }
    }
}
