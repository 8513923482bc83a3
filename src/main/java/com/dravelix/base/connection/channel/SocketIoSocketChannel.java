/*
 * Wraps a Socket.IO client as a SocketChannel. Its session id is the identity, so wrappers created
 * at different events for one client compare equal.
 */
package com.dravelix.base.connection.channel;

import com.corundumstudio.socketio.SocketIOClient;

public class SocketIoSocketChannel implements SocketChannel {
    private final SocketIOClient client;

    public SocketIoSocketChannel(SocketIOClient client) {
        this.client = client;
    }

    public SocketIOClient getClient() {
        return client;
    }

    @Override
    public void close() {
        // Ends the client's Socket.IO session.
        client.disconnect();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SocketIoSocketChannel && client.getSessionId().equals(((SocketIoSocketChannel) o).client.getSessionId());
    }

    @Override
    public int hashCode() {
        return client.getSessionId().hashCode();
    }

    @Override
    public String toString() {
        // The prefix lets logs tell Socket.IO channels from Netty ones.
        return "socketio:" + client.getSessionId();
    }
}
