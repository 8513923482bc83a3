/*
 * Prepares one isolated environment per test class. It points the ports and backend URL at free
 * loopback ports through system properties, then starts redis-server on the port InstantConfig
 * reports, and then starts the backend stub. It hands back the server only after Redis answers
 * PING and the server has subscribed to its topic. A reader thread turns each line the stub prints
 * into a map in BACKEND_CALLS, which backendCall and assertNoBackendCall consume. Client records
 * Socket.IO events in a queue that expect drains.
 */
package com.dravelix.server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dravelix.base.config.InstantConfig;
import com.dravelix.server.redis.RedisPoolConfig;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;

/**
 * For one test class (each runs in its own JVM): redis-server and the backend stand-in from stubs/
 * on free loopback ports, the settings pointed at them, then the server itself.
 */
public final class TestEnv {
    /** Each call the backend stand-in got: its path, then its parameters. */
    public static final BlockingQueue<Map<String, String>> BACKEND_CALLS = new LinkedBlockingQueue<>();

    private TestEnv() {
    }

    /**
     * settings are key, value pairs applied after the default ports, so they can also override
     * those ports; for example ("server.handshakecheck.timeout", "500"). An odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    public static InstantServer start(String... settings) throws Exception {
        for (String key : new String[] {"server.socketio.port", "server.websocket.port", "server.redis_2.port"}) {
            // freePort only finds a port that is free at that moment. The port is released again
            // before anything binds it.
            System.setProperty(key, String.valueOf(freePort()));
        }
        int backendPort = freePort();
        System.setProperty("server.backend.url", "http://127.0.0.1:" + backendPort);
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty(settings[i], settings[i + 1]);
        }
        // Redis uses the configured password and writes nothing to disk: an empty --save setting
        // and no append-only file.
        spawn("redis-server", "--port", String.valueOf(InstantConfig.server.redis_2.port), "--bind", "127.0.0.1",
                "--requirepass", InstantConfig.server.redis_2.password, "--save", "", "--appendonly", "no");
        // The stub runs as a single source file with the java launcher of the JDK running the
        // tests.
        Process stub = spawn(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/BackendStub.java", String.valueOf(backendPort), "stubs/groups.properties");
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        // The stub's first printed line is its listening notice, so reading it waits until the
        // stub has started. A null here means the stub exited first.
        assertNotNull("backend stand-in did not start", out.readLine());
        // Each later line is one call. The path comes first, then key=value parts, each split at
        // its first '='. For example "/addMessage\tuserId=u1" gives {path=/addMessage, userId=u1}.
        Thread reader = new Thread(() -> out.lines().forEach(line -> {
            Map<String, String> call = new HashMap<>();
            String[] parts = line.split("\t");
            call.put("path", parts[0]);
            for (int i = 1; i < parts.length; i++) {
                call.put(parts[i].substring(0, parts[i].indexOf('=')), parts[i].substring(parts[i].indexOf('=') + 1));
            }
            BACKEND_CALLS.add(call);
        }));
        // A daemon thread, so the reader never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        waitFor(() -> redisReady(), "redis-server did not start");

        InstantServer server = new InstantServer();
        server.start();
        // Redis drops messages published to a channel with no subscriber, so tests may publish
        // only after this wait.
        waitFor(() -> subscribers(InstantConfig.server.jmx.topic) > 0, "no redis subscription");
        return server;
    }

    /**
     * Takes calls in arrival order and discards those with another path, so skipped calls are gone
     * for later checks. It fails once 5 s pass with no call at all; the wait starts over after
     * each call.
     */
    public static Map<String, String> backendCall(String path) throws InterruptedException {
        for (Map<String, String> call; (call = BACKEND_CALLS.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (path.equals(call.get("path"))) {
                return call;
            }
        }
        throw new AssertionError("the backend got no " + path);
    }

    public static void assertNoBackendCall() throws InterruptedException {
        // The pause lets stray calls arrive. Any call left over from earlier steps also fails this
        // check.
        Thread.sleep(500);
        assertTrue("the backend got " + BACKEND_CALLS, BACKEND_CALLS.isEmpty());
    }

    public static long subscribers(String channel) {
        try (Jedis jedis = RedisPoolConfig.getResource()) {
            // PUBSUB NUMSUB gives the count per channel as text, which is parsed here.
            return Long.parseLong(jedis.pubsubNumSub(channel).get(channel));
        }
    }

    public static void publish(String json) {
        try (Jedis jedis = RedisPoolConfig.getResource()) {
            jedis.publish(InstantConfig.server.jmx.topic, json);
        }
    }

    public static String online(String userId) {
        try (Jedis jedis = RedisPoolConfig.getResource()) {
            // Gives null when the user has no field in the imonlineuser hash.
            return jedis.hget("imonlineuser", userId);
        }
    }

    /**
     * Polls every 50 ms for up to 10 s. An exception thrown by the check propagates at once
     * instead of counting as not yet true.
     */
    public static void waitFor(Check check, String failure) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail(failure);
            }
            Thread.sleep(50);
        }
    }

    /**
     * A boolean check that may throw checked exceptions, so a check can query Redis directly.
     */
    public interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Any runtime error, such as a refused connection while redis-server is still starting, counts
     * as not ready.
     */
    private static boolean redisReady() {
        try (Jedis jedis = RedisPoolConfig.getJedis()) {
            return "PONG".equals(jedis.ping());
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Process spawn(String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
        // Only redis-server's output is discarded. The stub's stdout must stay piped because it
        // carries the call lines.
        if (command[0].equals("redis-server")) {
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        }
        Process process = builder.start();
        // The hook kills each child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        return process;
    }

    static int freePort() throws Exception {
        // Port 0 lets the operating system choose a free port, and the socket is closed again
        // before returning.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A Socket.IO client that keeps every event it gets as "event data". */
    public static class Client {
        public final Socket socket;
        public final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        public Client() throws Exception {
            IO.Options options = new IO.Options();
            // WebSocket transport only, a fresh manager per client and no reconnection. So each
            // Client is its own session, and a disconnect stays final.
            options.transports = new String[] {"websocket"};
            options.forceNew = true;
            options.reconnection = false;
            socket = IO.socket("http://127.0.0.1:" + InstantConfig.server.socketio.port, options);
            for (String event : new String[] {"message", "_handshakeEvent", Socket.EVENT_DISCONNECT, Socket.EVENT_CONNECT}) {
                // Each event is stored as its name, a space, and its first argument (or nothing).
                // For example a disconnect becomes "disconnect" plus a space and the reason.
                socket.on(event, args -> events.add(event + " " + (args.length > 0 ? args[0] : "")));
            }
            socket.connect();
            // The constructor returns only after connecting, and it consumes that connect event.
            expect(Socket.EVENT_CONNECT);
        }

        /** Shakes hands as the user and takes the success and the type "5" push. */
        public static Client handshaken(String userId, String mobile) throws Exception {
            Client client = new Client();
            // The device id is "d-" plus the user id, so it is never empty.
            client.emit("_handshakeEvent", "{\"deviceId\":\"d-" + userId + "\",\"userId\":\"" + userId + "\",\"mobile\":\"" + mobile + "\"}");
            client.expect("_handshakeEvent");
            client.expect("message", "\"type\":\"5\"");
            return client;
        }

        public void emit(String event, String json) throws Exception {
            socket.emit(event, new JSONObject(json));
        }

        /** The next event of that name whose data holds every text; others are passed over. */
        public String expect(String event, String... texts) throws InterruptedException {
            // Each text adds a condition, so expect("message", "hello") matches only message
            // events whose data contains hello.
            Predicate<String> wanted = e -> e.startsWith(event + " ");
            for (String text : texts) {
                wanted = wanted.and(e -> e.contains(text));
            }
            // Events that don't match are removed for good. The 5 s wait starts over after each
            // event.
            for (String e; (e = events.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (wanted.test(e)) {
                    return e;
                }
            }
            throw new AssertionError("no " + event + " event with " + String.join(", ", texts));
        }
    }
}
