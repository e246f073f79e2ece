package com.garnolix.androidsdk.helpers;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;

/**
 * Pings by opening a TCP connection to address:port and timing the handshake. A refused
 * connection counts as an answer with its time: the host is up and answered with a reset. A
 * connect that times out or fails in any other way is lost (-1).
 */
public class TcpPinger extends Pinger {
    private final int port;

    /**
     * @param timeoutSeconds how long each connect may take, in seconds
     */
    public TcpPinger(String address, PingListener listener, NetworkInterface networkInterface, int count, int interval, int packetSize, int timeoutSeconds, int port) {
        super(address, listener, networkInterface, count, interval, packetSize, timeoutSeconds * 1000);
        this.port = port;
    }

    @Override
    protected long ping() {
        InetSocketAddress target = new InetSocketAddress(address, port);
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            if (networkInterface != null) {
                bindToInterface(socket, target.getAddress());
            }
            socket.connect(target, timeout);
        } catch (ConnectException e) {
            // The JDK and Android both name a reset "Connection refused"; other ConnectExceptions
            // (an unreachable network on Android) got no answer.
            if (!String.valueOf(e.getMessage()).contains("Connection refused")) {
                return -1;
            }
        } catch (IOException e) {
            return -1;
        }
        return (System.nanoTime() - start) / 1000000;
    }

    /**
     * Sends from the interface's first address of the target's family (link-local ones skipped).
     */
    private void bindToInterface(Socket socket, InetAddress target) throws IOException {
        for (InetAddress local : Collections.list(networkInterface.getInetAddresses())) {
            if (target != null && local.getClass() == target.getClass() && !local.isLinkLocalAddress()) {
                socket.bind(new InetSocketAddress(local, 0));
                return;
            }
        }
    }
}
