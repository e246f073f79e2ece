/*
 * Connects the OkHttp WebSocket events to PingSpeedTester. Opening stores the socket in the owner
 * and sends "HI". Text messages go to PingSpeedTester.onMessage. Closing or failure sets state 3,
 * which notifies the completion listeners.
 */
package app.speedtest;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class PingSessionHandler extends WebSocketListener {

    public final PingSpeedTester owner;

    public PingSessionHandler(PingSpeedTester owner) {
        this.owner = owner;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        owner.transport = webSocket;
        webSocket.send("HI");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        PingSpeedTester.onMessage(owner, webSocket, text);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.cancel();
        owner.setState(3);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        owner.setState(3);
    }
}
