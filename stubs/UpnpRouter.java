// Stands in for a UPnP internet gateway (router) on 127.0.0.1: SSDP over UDP, WAN counters over SOAP, a web page and a status object over HTTP.
package stubs;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A JDK-only UPnP router bound to 127.0.0.1. It answers M-SEARCH (ST ssdp:all, upnp:rootdevice or
 * a type it has) and serves over HTTP the five WANCommonInterfaceConfig:1 actions by POST at its
 * LOCATION, a page at / and a JSON status at /status. Its counters are its own traffic over UDP
 * and HTTP: each datagram and each HTTP request or response is one packet.
 *
 * Run: java stubs/UpnpRouter.java [ssdpPort] [httpPort] (defaults 1900 and 8080; 0 = any free
 * port). In a test: UpnpRouter.start(ssdpPort, httpPort), then close().
 */
public final class UpnpRouter implements Closeable {
    public static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";
    private static final String CONTROL_PATH = "/upnp/control/WANCommonIFC1";
    private static final List<String> TYPES = List.of("upnp:rootdevice",
            "urn:schemas-upnp-org:device:InternetGatewayDevice:1", SERVICE_TYPE);
    private static final long LINK_BIT_RATE = 100_000_000L;

    private final String uuid = UUID.randomUUID().toString();
    private final long startTime = System.currentTimeMillis();
    private final AtomicLong bytesSent = new AtomicLong();
    private final AtomicLong bytesReceived = new AtomicLong();
    private final AtomicLong packetsSent = new AtomicLong();
    private final AtomicLong packetsReceived = new AtomicLong();
    private final DatagramSocket udp;
    private final ServerSocket http;

    private UpnpRouter(int ssdpPort, int httpPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(ssdpPort, loopback);
        http = new ServerSocket(httpPort, 50, loopback);
    }

    public static UpnpRouter start(int ssdpPort, int httpPort) throws IOException {
        UpnpRouter router = new UpnpRouter(ssdpPort, httpPort);
        daemon(router::serveSsdp);
        daemon(router::serveHttp);
        return router;
    }

    public static void main(String[] args) throws Exception {
        UpnpRouter router = start(args.length > 0 ? Integer.parseInt(args[0]) : 1900,
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("UPnP router uuid:" + router.getUuid() + "\n  SSDP  udp 127.0.0.1:" + router.getSsdpPort()
                + "\n  SOAP  POST " + router.location() + " (" + SERVICE_TYPE + ")"
                + "\n  page  http://127.0.0.1:" + router.getHttpPort() + "/ and /status");
        Thread.currentThread().join();
    }

    public int getSsdpPort() {
        return udp.getLocalPort();
    }

    public int getHttpPort() {
        return http.getLocalPort();
    }

    public String getUuid() {
        return uuid;
    }

    public long getBytesSent() {
        return bytesSent.get();
    }

    public long getBytesReceived() {
        return bytesReceived.get();
    }

    public long getPacketsSent() {
        return packetsSent.get();
    }

    public long getPacketsReceived() {
        return packetsReceived.get();
    }

    @Override
    public void close() throws IOException {
        udp.close();
        http.close();
    }

    private String location() {
        return "http://127.0.0.1:" + getHttpPort() + CONTROL_PATH;
    }

    /**
     * Only answers searches: unlike a UPnP device, it never sends ssdp:alive or ssdp:byebye NOTIFY
     * announcements.
     */
    private void serveSsdp() {
        byte[] buffer = new byte[8192];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                received(packet.getLength());
                String text = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                String st = header(text, "ST");
                // MAN and MX are not read, so replies go out at once rather than after the random
                // delay of up to MX seconds that UPnP asks of a device.
                if (!text.startsWith("M-SEARCH") || st == null) {
                    continue;
                }
                for (String type : TYPES) {
                    if (st.equals("ssdp:all") || st.equals(type)) {
                        // LOCATION here is the SOAP control URL, whereas a UPnP device gives the
                        // URL of its device description XML, from which clients learn the control
                        // URL.
                        byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                                + "LOCATION: " + location() + "\r\nSERVER: Linux UPnP/1.1 UpnpRouter/1.0\r\n"
                                + "ST: " + type + "\r\nUSN: uuid:" + uuid + "::" + type + "\r\n\r\n")
                                .getBytes(StandardCharsets.UTF_8);
                        udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                        sent(reply.length);
                    }
                }
            } catch (IOException e) {
                // Closed, or one datagram could not be answered.
            }
        }
    }

    private void serveHttp() {
        while (!http.isClosed()) {
            try {
                Socket socket = http.accept();
                daemon(() -> answer(socket));
            } catch (IOException e) {
                // Closed.
            }
        }
    }

    /**
     * One request per connection: the answer says Connection: close.
     */
    private void answer(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            StringBuilder head = new StringBuilder();
            while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) {
                int next = in.read();
                if (next < 0) {
                    return;
                }
                head.append((char) next);
            }
            String length = header(head.toString(), "Content-Length");
            byte[] body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
            received(head.length() + body.length);
            String[] requestLine = head.substring(0, head.indexOf("\r\n")).split(" ");
            String request = requestLine[0] + " " + requestLine[1];
            OutputStream out = socket.getOutputStream();
            if (request.equals("POST " + CONTROL_PATH)) {
                soap(out, header(head.toString(), "SOAPAction"));
            } else if (request.equals("GET /")) {
                respond(out, "200 OK", "text/html", "<html><head><title>UPnP Router</title></head><body>"
                        + "<h1>UPnP Router</h1><p>Device uuid:" + uuid + "</p><p><a href=\"/status\">Status</a></p></body></html>");
            } else if (request.equals("GET /status")) {
                respond(out, "200 OK", "application/json", "{\"uuid\":\"" + uuid + "\",\"uptime\":"
                        + (System.currentTimeMillis() - startTime) / 1000 + ",\"bytesSent\":" + bytesSent
                        + ",\"bytesReceived\":" + bytesReceived + ",\"packetsSent\":" + packetsSent
                        + ",\"packetsReceived\":" + packetsReceived + "}");
            } else {
                respond(out, "404 Not Found", "text/plain", "Not found");
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    private void soap(OutputStream out, String soapAction) throws IOException {
        String action = soapAction == null ? "" : soapAction.replace("\"", "");
        action = action.substring(action.indexOf('#') + 1);
        String values;
        switch (action) {
            case "GetTotalBytesSent":
                // These totals are Java longs and do not wrap, while in WANCommonInterfaceConfig:1
                // they are ui4 values that wrap at 2^32.
                values = element("NewTotalBytesSent", bytesSent);
                break;
            case "GetTotalBytesReceived":
                values = element("NewTotalBytesReceived", bytesReceived);
                break;
            case "GetTotalPacketsSent":
                values = element("NewTotalPacketsSent", packetsSent);
                break;
            case "GetTotalPacketsReceived":
                values = element("NewTotalPacketsReceived", packetsReceived);
                break;
            case "GetCommonLinkProperties":
                // These are fixed values, while a router reports its real access type, link rates
                // and link status.
                values = element("NewWANAccessType", "Ethernet") + element("NewLayer1UpstreamMaxBitRate", LINK_BIT_RATE)
                        + element("NewLayer1DownstreamMaxBitRate", LINK_BIT_RATE) + element("NewPhysicalLinkStatus", "Up");
                break;
            default:
                respond(out, "500 Internal Server Error", "text/xml; charset=\"utf-8\"", envelope("<s:Fault>"
                        + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                        + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401</errorCode>"
                        + "<errorDescription>Invalid Action</errorDescription></UPnPError></detail></s:Fault>"));
                return;
        }
        respond(out, "200 OK", "text/xml; charset=\"utf-8\"", envelope("<u:" + action + "Response xmlns:u=\""
                + SERVICE_TYPE + "\">" + values + "</u:" + action + "Response>"));
    }

    private void respond(OutputStream out, String status, String contentType, String body) throws IOException {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        byte[] head = ("HTTP/1.1 " + status + "\r\nContent-Type: " + contentType + "\r\nContent-Length: "
                + content.length + "\r\nServer: Linux UPnP/1.1 UpnpRouter/1.0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        out.write(head);
        out.write(content);
        out.flush();
        sent(head.length + content.length);
    }

    private void received(long bytes) {
        bytesReceived.addAndGet(bytes);
        packetsReceived.incrementAndGet();
    }

    private void sent(long bytes) {
        bytesSent.addAndGet(bytes);
        packetsSent.incrementAndGet();
    }

    private static String envelope(String content) {
        return "<?xml version=\"1.0\"?>\r\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + content
                + "</s:Body></s:Envelope>\r\n";
    }

    private static String element(String name, Object value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    /**
     * The value of the first "Name: value" line of an HTTP-style message, name ignoring case.
     */
    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static void daemon(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
    }
}
