/*
 * Maps each transport channel to its Connection, so later events on the same channel find it
 * again.
 */
package com.dravelix.base.connection;

import com.dravelix.base.connection.channel.SocketChannel;

public interface ConnectionRegistry {

    void init();

    void add(Connection connection);

    Connection get(SocketChannel channel);

    /**
     * Removes the connection of the channel and closes it; returns it, or null when none was kept.
     */
    Connection removeAndClose(SocketChannel channel);
}
