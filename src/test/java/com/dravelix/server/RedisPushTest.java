/*
 * Checks pushes that arrive as JSON beans on the server's Redis topic, plus direct PushUtil calls,
 * against three sessions on the one server of this class. The sessions are a mobile u1, a desktop
 * u2 and a stranger that never shook hands. The clients and the queue of backend calls are shared
 * by every test. So each test takes exactly the events its own push causes, and asserts that the
 * sessions it must not reach got nothing.
 */
package com.dravelix.server;

import static com.dravelix.server.TestEnv.assertNoBackendCall;
import static com.dravelix.server.TestEnv.backendCall;
import static com.dravelix.server.TestEnv.publish;
import static com.dravelix.server.TestEnv.subscribers;
import static com.dravelix.server.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dravelix.base.connection.impl.LocalConnectionRegistry;
import com.dravelix.server.TestEnv.Client;
import com.dravelix.server.jmx.RedisCustomerService;
import com.dravelix.server.redis.RedisPoolConfig;
import com.dravelix.server.redis.RedisSubscriber;
import com.dravelix.server.util.PushUtil;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class RedisPushTest {
    private static Client mobile;
    private static Client desktop;
    private static Client stranger;

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.start();
        mobile = Client.handshaken("u1", "2");
        desktop = Client.handshaken("u2", "1");
        stranger = new Client();
    }

    @Test
    public void publishedBeanReachesItsTargetsAndReportsStatusWhenMust() throws Exception {
        // u3 has no session. The status report should therefore list all three targets but name
        // only u1 and u2 as online. must is 1 here, and the backend gets /updateMsgStatus; the
        // same kind of push with must 0 below gets no call.
        publish("{\"targetId\":\"u1,u2,u3\",\"sendType\":\"2\",\"textType\":\"text\",\"text\":\"hello\",\"msgId\":7,\"must\":\"1\"}");
        for (Client client : new Client[] {mobile, desktop}) {
            client.expect("message", "\"type\":\"2\"", "hello", "msgId");
        }
        Map<String, String> status = backendCall("/updateMsgStatus");
        assertEquals("u1,u2,u3", status.get("allUser"));
        assertEquals("7", status.get("msgId"));
        assertEquals("text", status.get("msgType"));
        // The order of the online users is not fixed, so the pattern accepts either order.
        assertTrue(status.get("onlionUser").matches("u1,u2|u2,u1"));

        publish("{\"targetId\":\"u1\",\"sendType\":\"2\",\"textType\":\"text\",\"text\":\"quiet\",\"msgId\":8,\"must\":\"0\"}");
        mobile.expect("message", "quiet");
        assertNoBackendCall();
        assertTrue(stranger.events.isEmpty());
    }

    @Test
    public void pushToAllReachesEveryConnection() throws Exception {
        // The all-users target also reaches the stranger, which never shook hands. No status call
        // follows, even though must is 1.
        publish("{\"targetId\":\"JEPLUS_ALL_USER_ID\",\"sendType\":\"2\",\"text\":\"everyone\",\"must\":\"1\"}");
        for (Client client : new Client[] {mobile, desktop, stranger}) {
            client.expect("message", "everyone");
        }
        assertNoBackendCall();
    }

    @Test
    public void onlyMobileReachesMobileSessionsWithoutStatus() throws Exception {
        // onlyMobile keeps the push away from desktop u2. Here too no status call follows,
        // although must is 1.
        publish("{\"targetId\":\"u1,u2\",\"sendType\":\"2\",\"text\":\"phone\",\"must\":\"1\",\"onlyMobile\":\"1\"}");
        mobile.expect("message", "phone");
        assertNoBackendCall();
        assertTrue(desktop.events.isEmpty());
    }

    @Test
    public void sendOtherMsgReachesTheUserOrEveryHandshakenSession() throws Exception {
        // A named user gets a type 4 push whose data is the text. An empty user id, two lines
        // below, sends instead to every handshaken session, but never to the stranger.
        PushUtil.sendOtherMsg("u2", "one", LocalConnectionRegistry.getConnections());
        desktop.expect("message", "\"type\":\"4\"", "\"data\":\"one\"");
        PushUtil.sendOtherMsg("", "all", LocalConnectionRegistry.getConnections());
        mobile.expect("message", "\"type\":\"4\"", "\"data\":\"all\"");
        desktop.expect("message", "\"data\":\"all\"");
        // The pause gives any stray delivery time to arrive. After that the stranger must have
        // nothing at all, and mobile nothing beyond its one push.
        Thread.sleep(300);
        assertTrue(stranger.events.isEmpty() && mobile.events.isEmpty());
    }

    @Test
    public void subscriberStopsAndRestarts() throws Exception {
        String channel = "side-topic";
        // The subscriber's first Jedis points at a port nothing listens on, so run fails with a
        // connection error. The restart with a pooled Jedis stays blocked while subscribed, which
        // is why it runs on its own thread.
        RedisSubscriber subscriber = new RedisSubscriber(channel, new Jedis("127.0.0.1", TestEnv.freePort()), new RedisCustomerService());
        assertThrows(JedisConnectionException.class, subscriber::run);
        new Thread(() -> subscriber.restart(RedisPoolConfig.getJedis())).start();
        waitFor(() -> subscribers(channel) == 1, "not subscribed");
        // A second restart while the first is still subscribed throws instead of adding a
        // subscription.
        assertThrows(RuntimeException.class, () -> subscriber.restart(RedisPoolConfig.getJedis()));

        subscriber.stop();
        waitFor(() -> subscribers(channel) == 0, "still subscribed");
        try (Jedis jedis = RedisPoolConfig.getResource()) {
            // Nobody is subscribed at this point, so this message is dropped. The next type 2
            // message mobile gets must therefore be "again", not "lost".
            jedis.publish(channel, "{\"targetId\":\"u1\",\"sendType\":\"2\",\"text\":\"lost\"}");
            new Thread(() -> subscriber.restart(RedisPoolConfig.getJedis())).start();
            waitFor(() -> subscribers(channel) == 1, "not resubscribed");
            jedis.publish(channel, "{\"targetId\":\"u1\",\"sendType\":\"2\",\"text\":\"again\"}");
        }
        assertTrue(mobile.expect("message", "\"type\":\"2\"").contains("again"));
    }
}
