/*
 * Tests the plain WebSocket endpoint at /ws of a server started for this class, using the JDK
 * WebSocket client. Packets are JSON with a numeric cmd. The tests cover a heartbeat, a chat that
 * reaches a Socket.IO user and is stored, a refused chat, and a push to all users. WsClient finds
 * its own NettyConnection by comparing the registry before and after connecting, which lets tests
 * read server-side state such as the last read time.
 */
package com.dravelix.server;

import static com.dravelix.server.TestEnv.backendCall;
import static com.dravelix.server.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravelix.base.config.InstantConfig;
import com.dravelix.base.connection.Connection;
import com.dravelix.base.connection.impl.LocalConnectionRegistry;
import com.dravelix.base.connection.impl.NettyConnection;
import com.dravelix.server.TestEnv.Client;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class WebSocketServerTest {

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.start();
    }

    @Test
    public void heartbeatKeepsTheConnectionAndCloseRemovesIt() throws Exception {
        WsClient client = new WsClient();
        NettyConnection connection = client.connection;
        long before = connection.getLastReadTime();
        // The pause makes a later read time measurably greater than the one taken before.
        Thread.sleep(20);
        // cmd 1 must only refresh the last read time. No reply frame may come within 300 ms, and
        // the connection stays registered.
        client.send("{\"cmd\":1}");
        waitFor(() -> connection.getLastReadTime() > before, "heartbeat not read");
        assertTrue(client.frames.poll(300, TimeUnit.MILLISECONDS) == null);
        assertTrue(LocalConnectionRegistry.getConnections().containsValue(connection));

        // A normal close must remove the connection from the registry.
        client.socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").join();
        waitFor(() -> !LocalConnectionRegistry.getConnections().containsValue(connection), "connection kept");
    }

    @Test
    public void chatIsAnsweredDeliveredAndStoredAndAChatWithoutDeviceCloses() throws Exception {
        Client u2 = Client.handshaken("u2", "2");
        WsClient client = new WsClient();
        // A chat is cmd 2 whose body is the chat JSON as an escaped string. The sender gets cmd 4
        // with body "{}", the Socket.IO user u2 gets the message, and the backend stores it under
        // w1.
        client.send(chat("{\"deviceId\":\"d9\",\"userId\":\"w1\",\"receiver\":\"u2\",\"type\":\"1\",\"body\":\"hi\"}"));
        assertEquals("{\"body\":\"{}\",\"cmd\":4}", client.next());
        u2.expect("message", "\"userId\":\"w1\"", "\"body\":\"hi\"");
        assertEquals("w1", backendCall("/addMessage").get("userId"));

        // Without a deviceId the reply is a cmd 5 error naming INVALID_DEVICE, and then the server
        // closes the socket.
        client.send(chat("{\"userId\":\"w1\",\"receiver\":\"u2\",\"type\":\"1\",\"body\":\"hi\"}"));
        String error = client.next();
        assertTrue(error, error.contains("\"cmd\":5") && error.contains("INVALID_DEVICE"));
        assertEquals("closed", client.next());
    }

    @Test
    public void pushToAllUsersReachesTheWebSocket() throws Exception {
        WsClient client = new WsClient();
        // This client never shook hands, yet the all-users push reaches it as cmd 3.
        TestEnv.publish("{\"targetId\":\"JEPLUS_ALL_USER_ID\",\"sendType\":\"2\",\"text\":\"hello\",\"msgId\":8}");
        String push = client.next();
        assertTrue(push, push.contains("\"cmd\":3") && push.contains("hello"));
    }

    /**
     * Only quotes are escaped, so body must hold no backslashes or control characters; {"a":"b"}
     * becomes {\"a\":\"b\"} inside the string.
     */
    private static String chat(String body) {
        return "{\"cmd\":2,\"body\":\"" + body.replace("\"", "\\\"") + "\"}";
    }

    /** A WebSocket client that keeps each text frame it gets, and "closed" when it is closed. */
    static class WsClient implements WebSocket.Listener {
        /**
         * Frames in arrival order, with "closed" added on close or error.
         */
        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        final WebSocket socket;
        final NettyConnection connection;
        /**
         * Gathers the parts of one message until a part arrives with last set to true.
         */
        private final StringBuilder text = new StringBuilder();

        WsClient() throws Exception {
            // The new connection is the one entry missing from this snapshot, so no other
            // connection may open while this client connects.
            Set<Connection> before = new HashSet<>(LocalConnectionRegistry.getConnections().values());
            socket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("ws://127.0.0.1:" + InstantConfig.server.websocket.port + "/ws"), this).join();
            // join waits only for the handshake, and registration on the server can come later.
            waitFor(() -> LocalConnectionRegistry.getConnections().size() > before.size(), "not registered");
            connection = (NettyConnection) LocalConnectionRegistry.getConnections().values().stream()
                    .filter(c -> !before.contains(c)).findFirst().orElseThrow();
        }

        void send(String packet) {
            socket.sendText(packet, true).join();
        }

        /**
         * Waits up to 5 s and fails the test if nothing arrived.
         */
        String next() throws InterruptedException {
            String frame = frames.poll(5, TimeUnit.SECONDS);
            assertFalse("nothing came", frame == null);
            return frame;
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                frames.add(text.toString());
                text.setLength(0);
            }
            // The JDK client delivers the next message only after request asks for it.
            webSocket.request(1);
            // Returning null lets the client reuse data at once; its characters are already copied
            // into text.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            frames.add("closed");
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // An error also ends the socket, so it is recorded the same way as a close.
            frames.add("closed");
        }
    }
}
