/*
 * Exercises the Socket.IO side of one server started for this class: handshakes, handshake checks,
 * direct and group chat, and disconnects. Each step is checked from real clients, from the Redis
 * online hash and from the backend calls TestEnv records. The @AfterClass step stops the server
 * and requires that both listening ports refuse connections and the jmx topic loses its
 * subscriber.
 */
package com.dravelix.server;

import static com.dravelix.server.TestEnv.backendCall;
import static com.dravelix.server.TestEnv.online;
import static com.dravelix.server.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dravelix.base.config.InstantConfig;
import com.dravelix.base.connection.Connection;
import com.dravelix.base.connection.impl.LocalConnectionRegistry;
import com.dravelix.server.TestEnv.Client;

import java.net.ConnectException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SocketIoServerTest {
    private static InstantServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestEnv.start();
    }

    @AfterClass
    public static void stopFreesBothPortsAndEndsTheSubscription() throws Exception {
        server.stop();
        waitFor(() -> TestEnv.subscribers(InstantConfig.server.jmx.topic) == 0, "still subscribed");
        for (int port : new int[] {InstantConfig.server.socketio.port, InstantConfig.server.websocket.port}) {
            // ConnectException means nothing listens on the port any more. A connection that
            // succeeds throws nothing, so the assertion fails.
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
        }
    }

    @Test
    public void handshakeAnswersPushesAndMarksTheUserOnline() throws Exception {
        Client client = new Client();
        client.emit("_handshakeEvent", "{\"deviceId\":\"d1\",\"userId\":\"u1\",\"mobile\":\"2\"}");
        // The handshake is answered on its own event name. Then a type 5 push carries the user id,
        // and the user's field in the online hash becomes "1".
        client.expect("_handshakeEvent");
        client.expect("message", "\"type\":\"5\"", "\"data\":\"u1\"");
        waitFor(() -> "1".equals(online("u1")), "u1 not online");
        client.socket.close();
    }

    @Test
    public void handshakeWithoutDeviceOrUserIsRefusedAndDisconnected() throws Exception {
        // An empty deviceId and an empty userId are each refused with INVALID_DEVICE followed by a
        // disconnect. u7 never reaches the online hash.
        for (String json : new String[] {"{\"deviceId\":\"\",\"userId\":\"u7\",\"mobile\":\"2\"}",
                "{\"deviceId\":\"d7\",\"userId\":\"\",\"mobile\":\"2\"}"}) {
            Client client = new Client();
            client.emit("_handshakeEvent", json);
            client.expect("message", "INVALID_DEVICE");
            client.expect("disconnect");
        }
        assertNull(online("u7"));
    }

    @Test
    public void handshakeCheckAnswersAndRecordsTheTime() throws Exception {
        Client client = Client.handshaken("c1", "2");
        client.emit("_handshakeCheck", "{\"msg\":\"abc\"}");
        // A check is answered with a type 4 push that echoes msg, and it stamps a nonzero check
        // time on the session. An empty msg is refused and disconnects.
        client.expect("message", "\"type\":\"4\"", "\"data\":\"abc\"");
        assertTrue(connectionOf("c1").getSessionContext().getHandshakeCheckTime() > 0);

        client.emit("_handshakeCheck", "{\"msg\":\"\"}");
        client.expect("message", "INVALID_DEVICE");
        client.expect("disconnect");
    }

    @Test
    public void directChatReachesBothSidesAndIsStored() throws Exception {
        Client u1 = Client.handshaken("u1", "2");
        Client u2 = Client.handshaken("u2", "2");
        u1.emit("message", "{\"deviceId\":\"d1\",\"userId\":\"u1\",\"receiver\":\"u2\",\"type\":\"1\",\"body\":\"hi\",\"contentType\":\"text\"}");
        // The sender first gets "{}" on the message event. Then both sides get the type 1 message
        // with a generated msgUID and date.
        u1.expect("message", "{}");
        for (Client client : new Client[] {u1, u2}) {
            client.expect("message", "\"type\":\"1\"", "\"body\":\"hi\"", "\"msgUID\"", "\"date\"");
        }
        Map<String, String> call = backendCall("/addMessage");
        assertEquals("u1", call.get("userId"));
        assertTrue(call.get("message").contains("\"targetId\":\"u2\""));
        // The order of onlionUserIds is not fixed, so the ids are sorted before comparing.
        assertEquals(Arrays.asList("u1", "u2"), Arrays.stream(call.get("onlionUserIds").split(",")).sorted().toList());

        // With an empty deviceId the chat disconnects the sender and no /addMessage call is made.
        u1.emit("message", "{\"deviceId\":\"\",\"userId\":\"u1\",\"receiver\":\"u2\",\"type\":\"1\",\"body\":\"lost\"}");
        u1.expect("message", "INVALID_DEVICE");
        u1.expect("disconnect");
        TestEnv.assertNoBackendCall();
        u2.socket.close();
    }

    @Test
    public void groupChatReachesTheOnlineMembers() throws Exception {
        Client outsider = Client.handshaken("u9", "2");
        Client u1 = Client.handshaken("u1", "2");
        Client u2 = Client.handshaken("u2", "2");
        u1.emit("message", "{\"deviceId\":\"d1\",\"userId\":\"u1\",\"receiver\":\"g1\",\"type\":\"3\",\"body\":\"all\"}");
        // The server asks the backend for g1's members. u9 is online but outside g1, so it must
        // receive nothing.
        Map<String, String> group = backendCall("/getGroupDetail");
        assertEquals("g1", group.get("groupId"));
        assertEquals("u1", group.get("userId"));
        for (Client client : new Client[] {u1, u2}) {
            client.expect("message", "\"type\":\"3\"", "\"body\":\"all\"");
        }
        assertEquals(Arrays.asList("u1", "u2"), Arrays.stream(backendCall("/addMessage").get("onlionUserIds").split(",")).sorted().toList());
        assertTrue(outsider.events.isEmpty());

        // g9 yields no other online member. The sender still gets its own message, and it is
        // stored with u1 as the only online user.
        u1.emit("message", "{\"deviceId\":\"d1\",\"userId\":\"u1\",\"receiver\":\"g9\",\"type\":\"3\",\"body\":\"kept\"}");
        u1.expect("message", "\"body\":\"kept\"");
        assertEquals("u1", backendCall("/addMessage").get("onlionUserIds"));
        for (Client client : new Client[] {outsider, u1, u2}) {
            client.socket.close();
        }
    }

    @Test
    public void disconnectLeavesTheRegistryAndTheOnlineHash() throws Exception {
        Client client = Client.handshaken("x1", "2");
        Connection connection = connectionOf("x1");
        waitFor(() -> "1".equals(online("x1")), "x1 not online");
        client.socket.close();
        // Closing must clear both the registry entry and the user's field in the online hash.
        waitFor(() -> online("x1") == null && !LocalConnectionRegistry.getConnections().containsValue(connection), "x1 still online");

        // A client that never shook hands is still registered when it connects and removed when it
        // closes, so the count rises by one and then falls back.
        int before = LocalConnectionRegistry.getConnections().size();
        Client stranger = new Client();
        waitFor(() -> LocalConnectionRegistry.getConnections().size() == before + 1, "no connection");
        stranger.socket.close();
        waitFor(() -> LocalConnectionRegistry.getConnections().size() == before, "not removed");
    }

    /**
     * Returns the first registered connection whose session has this user id, and throws if none
     * has it. When a user has several sessions, which one is returned depends on the registry's
     * iteration order.
     */
    static Connection connectionOf(String userId) {
        return LocalConnectionRegistry.getConnections().values().stream()
                .filter(c -> userId.equals(c.getSessionContext().getUserId())).findFirst().orElseThrow();
    }
}
