/*
 * Loads instant.properties from the classpath root into one Properties object during class
 * initialization and lets JVM system properties replace file values. It then builds the nested
 * Server tree, whose final fields each read one dotted key when their object is constructed. Every
 * value is therefore fixed at first use of InstantConfig, and changing a property later has no
 * effect.
 */
package com.dravelix.base.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read once from instant.properties on the classpath. A JVM system property of the same
 * name overrides a key, e.g. -Dserver.socketio.port=9093.
 */
public final class InstantConfig {
    /**
     * Must stay declared above server, because static fields initialize in order and Server's
     * field initializers call get, which would otherwise read a null PROPERTIES.
     */
    private static final Properties PROPERTIES = load();

    public static final Server server = new Server();

    private InstantConfig() {
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = InstantConfig.class.getResourceAsStream("/instant.properties")) {
            // A missing file leaves the map empty rather than failing, so only system properties
            // then supply values.
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read instant.properties", e);
        }
        // Copied after the file is loaded, so a system property with the same key wins.
        properties.putAll(System.getProperties());
        return properties;
    }

    private static String get(String key) {
        return PROPERTIES.getProperty(key);
    }

    /**
     * A missing key reaches trim as null, and a non-numeric value fails parsing. Either one,
     * thrown while server is built, surfaces as ExceptionInInitializerError.
     */
    private static int getInt(String key) {
        return Integer.parseInt(get(key).trim());
    }

    public static class Server {
        public final String host = get("server.host");
        public final SocketIo socketio = new SocketIo();
        public final WebSocket websocket = new WebSocket();
        public final Redis redis_2 = new Redis();
        public final Jmx jmx = new Jmx();
        public final Backend backend = new Backend();
        public final HandshakeCheck handshakecheck = new HandshakeCheck();
    }

    public static class SocketIo {
        public final int port = getInt("server.socketio.port");
        public final String origin = get("server.socketio.origin");
    }

    public static class WebSocket {
        public final int port = getInt("server.websocket.port");
    }

    public static class Redis {
        public final String url = get("server.redis_2.url");
        public final int port = getInt("server.redis_2.port");
        public final int timeout = getInt("server.redis_2.timeout");
        public final String password = get("server.redis_2.password");
        public final int database = getInt("server.redis_2.database");
    }

    public static class Jmx {
        public final String topic = get("server.jmx.topic");
    }

    public static class Backend {
        public final String url = get("server.backend.url");
    }

    public static class HandshakeCheck {
        /**
         * In milliseconds, since HandshakeCheckTimer compares it with differences of
         * System.currentTimeMillis.
         */
        public final long timeout = Long.parseLong(get("server.handshakecheck.timeout").trim());
    }
}
