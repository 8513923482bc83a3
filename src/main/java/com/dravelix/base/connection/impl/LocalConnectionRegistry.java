/*
 * Implements the registry with one static concurrent map, so every instance and the static getter
 * see the same connections.
 */
package com.dravelix.base.connection.impl;

import com.dravelix.base.connection.Connection;
import com.dravelix.base.connection.ConnectionRegistry;
import com.dravelix.base.connection.channel.SocketChannel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps this server's connections in one map, also read statically by the senders.
 */
public class LocalConnectionRegistry implements ConnectionRegistry {
    private static final ConcurrentMap<SocketChannel, Connection> CONNECTIONS = new ConcurrentHashMap<>();

    public static ConcurrentMap<SocketChannel, Connection> getConnections() {
        return CONNECTIONS;
    }

    @Override
    public void init() {
        // Clears the shared map without closing any connection still in it.
        CONNECTIONS.clear();
    }

    @Override
    public void add(Connection connection) {
        // A second add for the same channel replaces the earlier connection without closing it.
        CONNECTIONS.put(connection.getChannel(), connection);
    }

    @Override
    public Connection get(SocketChannel channel) {
        return CONNECTIONS.get(channel);
    }

    @Override
    public Connection removeAndClose(SocketChannel channel) {
        // Removing before closing means concurrent calls for one channel see the entry at most
        // once, so close runs once.
        Connection connection = CONNECTIONS.remove(channel);
        if (connection != null) {
            connection.close();
        }
        return connection;
    }
}
