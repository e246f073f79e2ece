// Local stand-in for the speed-test servers the SDK measures against (server list, hello, download, upload, WebSocket ping); not the real service.
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One port, one thread per connection, HTTP/1.1 with keep-alive:
 * GET /api/js/servers, GET /hello, GET /download?size=N, POST /upload and a WebSocket at /ws
 * that answers HI with HELLO and each PING with PONG and the server clock in ms.
 */
public final class SpeedTestServer implements Closeable {

    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /** Download bodies are streamed from this shared buffer, which is never written. */
    private static final byte[] CHUNK = new byte[1 << 20];

    private final ServerSocket listener;
    private final List<String> listedHosts = new CopyOnWriteArrayList<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final AtomicLong downloadBytesSent = new AtomicLong();
    private final AtomicLong uploadBytesReceived = new AtomicLong();
    private final Thread acceptThread;
    private volatile boolean closed;

    private SpeedTestServer(int port, String... otherListedHosts) throws IOException {
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 256);
        listedHosts.add(host());
        listedHosts.addAll(Arrays.asList(otherListedHosts));
        acceptThread = new Thread(this::acceptLoop, "speedtest-accept-" + port());
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Starts serving on 127.0.0.1:port (0 picks a free port); extra hosts join the server list. */
    public static SpeedTestServer start(int port, String... otherListedHosts) throws IOException {
        return new SpeedTestServer(port, otherListedHosts);
    }

    public int port() {
        return listener.getLocalPort();
    }

    /** "127.0.0.1:port", as it appears in the server list. */
    public String host() {
        return "127.0.0.1:" + port();
    }

    public void addListedHost(String host) {
        listedHosts.add(host);
    }

    public List<String> listedHosts() {
        return new ArrayList<>(listedHosts);
    }

    /** Download body bytes written to clients so far. */
    public long downloadBytesSent() {
        return downloadBytesSent.get();
    }

    /** Upload body bytes read from clients so far. */
    public long uploadBytesReceived() {
        return uploadBytesReceived.get();
    }

    /** Stops accepting and drops every open connection. */
    @Override
    public void close() {
        closed = true;
        closeQuietly(listener);
        for (Socket socket : connections) {
            closeQuietly(socket);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        SpeedTestServer server = start(port, Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
        System.out.println(server.host());
        server.acceptThread.join();
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = listener.accept();
                connections.add(socket);
                if (closed) {
                    closeQuietly(socket);
                }
                Thread worker = new Thread(() -> serve(socket), "speedtest-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // The listener was closed, or one accept failed: the loop condition decides.
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            socket.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(socket.getInputStream(), 1 << 16);
            OutputStream out = socket.getOutputStream();
            boolean keepAlive = true;
            while (keepAlive && !closed) {
                String requestLine = readLine(in);
                if (requestLine == null) {
                    return;
                }
                if (requestLine.isEmpty()) {
                    continue;
                }
                Map<String, String> headers = new HashMap<>();
                for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                    }
                }
                String[] parts = requestLine.split(" ");
                if (parts.length != 3) {
                    respond(out, 400, "Bad Request", "text/plain", "bad request line\n", false);
                    return;
                }
                String method = parts[0];
                String connection = headers.getOrDefault("connection", "").toLowerCase(Locale.ROOT);
                keepAlive = parts[2].equals("HTTP/1.1") ? !connection.contains("close") : connection.contains("keep-alive");
                // A chunked request body is not decoded here: the body length comes only from
                // Content-Length (0 if absent), and the connection closes after the reply. A
                // conforming HTTP/1.1 server must accept chunked request bodies.
                keepAlive &= !headers.containsKey("transfer-encoding");
                int q = parts[1].indexOf('?');
                String path = q < 0 ? parts[1] : parts[1].substring(0, q);
                Map<String, String> query = parseQuery(q < 0 ? "" : parts[1].substring(q + 1));

                if (path.equals("/ws") && headers.getOrDefault("upgrade", "").equalsIgnoreCase("websocket")
                        && headers.containsKey("sec-websocket-key")) {
                    webSocket(in, out, headers.get("sec-websocket-key"));
                    return;
                }
                long length = parseLong(headers.getOrDefault("content-length", "0"), 0);
                if (length > 0 && "100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                long received = drain(in, length, method.equals("POST") && path.equals("/upload"));
                keepAlive &= received == length;

                if (method.equals("POST") && path.equals("/upload")) {
                    respond(out, 200, "OK", "text/plain", "received=" + received + "\n", keepAlive);
                } else if (!method.equals("GET")) {
                    respond(out, 404, "Not Found", "text/plain", "not found\n", keepAlive);
                } else if (path.equals("/download")) {
                    long size = parseLong(query.get("size"), -1);
                    if (size < 0) {
                        respond(out, 400, "Bad Request", "text/plain", "size=N expected\n", keepAlive);
                    } else {
                        download(out, size, keepAlive);
                    }
                } else if (path.equals("/hello")) {
                    respond(out, 200, "OK", "text/plain", "hello 2.5\n", keepAlive);
                } else if (path.equals("/api/js/servers")) {
                    respond(out, 200, "OK", "application/json; charset=utf-8", serversJson(), keepAlive);
                } else {
                    respond(out, 404, "Not Found", "text/plain", "not found\n", keepAlive);
                }
            }
        } catch (IOException e) {
            // The client went away mid-request or mid-transfer; that is part of normal use.
        } finally {
            connections.remove(socket);
        }
    }

    private void download(OutputStream out, long size, boolean keepAlive) throws IOException {
        out.write(head(200, "OK", "application/octet-stream", size, keepAlive));
        for (long left = size; left > 0; ) {
            int n = (int) Math.min(left, CHUNK.length);
            out.write(CHUNK, 0, n);
            downloadBytesSent.addAndGet(n);
            left -= n;
        }
        out.flush();
    }

    /** Reads and discards up to length body bytes; returns how many arrived before EOF. */
    private long drain(InputStream in, long length, boolean countAsUpload) throws IOException {
        byte[] buffer = new byte[1 << 16];
        long received = 0;
        while (received < length) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, length - received));
            if (n < 0) {
                break;
            }
            received += n;
            if (countAsUpload) {
                uploadBytesReceived.addAndGet(n);
            }
        }
        return received;
    }

    private String serversJson() {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < listedHosts.size(); i++) {
            json.append(i == 0 ? "" : ",").append("{\"host\":\"").append(jsonEscape(listedHosts.get(i)))
                    .append("\",\"name\":\"").append(i == 0 ? "local stand-in" : "listed host " + (i + 1)).append("\"}");
        }
        return json.append("]").toString();
    }

    private void webSocket(InputStream rawIn, OutputStream out, String key) throws IOException {
        String accept;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + WS_GUID).getBytes(StandardCharsets.US_ASCII));
            accept = Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        DataInputStream in = new DataInputStream(rawIn);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (!closed) {
            int first = in.readUnsignedByte();
            int second = in.readUnsignedByte();
            int opcode = first & 0x0F;
            long length = second & 0x7F;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            if (length < 0 || length > (1 << 24)) {
                sendFrame(out, 0x8, new byte[] {0x03, (byte) 0xF1}); // 1009: message too big
                return;
            }
            byte[] mask = new byte[4];
            if ((second & 0x80) != 0) {
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i & 3];
            }
            if (opcode == 0x8) {
                sendFrame(out, 0x8, Arrays.copyOf(payload, Math.min(2, payload.length)));
                return;
            } else if (opcode == 0x9) {
                sendFrame(out, 0xA, payload);
            } else if (opcode <= 0x2) {
                message.write(payload);
                if ((first & 0x80) != 0) {
                    String reply = answer(message.toString(StandardCharsets.UTF_8).trim());
                    message.reset();
                    if (reply != null) {
                        sendFrame(out, 0x1, reply.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        }
    }

    private static String answer(String text) {
        if (text.equals("HI")) {
            return "HELLO 2.5 stand-in";
        }
        if (text.equals("PING") || text.startsWith("PING ")) {
            return "PONG " + System.currentTimeMillis();
        }
        return null;
    }

    private static void sendFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 10);
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length <= 0xFFFF) {
            frame.write(126);
            frame.write(payload.length >>> 8);
            frame.write(payload.length);
        } else {
            frame.write(127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) ((long) payload.length >>> shift));
            }
        }
        frame.write(payload);
        frame.writeTo(out);
        out.flush();
    }

    private static void respond(OutputStream out, int status, String reason, String type, String body, boolean keepAlive)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        response.write(head(status, reason, type, bytes.length, keepAlive));
        response.write(bytes);
        response.writeTo(out);
        out.flush();
    }

    private static byte[] head(int status, String reason, String type, long length, boolean keepAlive) {
        return ("HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: " + (keepAlive ? "keep-alive" : "close") + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    /** One CRLF- or LF-terminated line, or null on EOF before its end. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0 || line.length() > 16384) {
                return null;
            }
            line.append((char) c);
        }
        int end = line.length();
        return end > 0 && line.charAt(end - 1) == '\r' ? line.substring(0, end - 1) : line.toString();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // A malformed %-escape: that parameter is left out.
            }
        }
        return params;
    }

    private static long parseLong(String text, long fallback) {
        try {
            return text == null ? fallback : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String jsonEscape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Already closed or reset: nothing left to release.
        }
    }
}
