package app.speedtest;

import http.MessageHandler;

/**
 * Keeps a reference to the PingSpeedTester that owns this handler.
 */
public class PingSessionHandler extends MessageHandler {

    public final PingSpeedTester owner;

    public PingSessionHandler(PingSpeedTester owner){super();
        this.owner=owner;}
}
