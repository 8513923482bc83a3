/*
 * The contract shared by both transport kinds: a channel wrapper, a session context that can be
 * replaced, a last-read timestamp and one send method per transport.
 */
package com.dravelix.base.connection;

import com.dravelix.base.connection.channel.SocketChannel;
import com.dravelix.base.protocol.Packet;

import io.netty.channel.ChannelFuture;

/**
 * One client connection, on the Netty WebSocket server or the Socket.IO server.
 */
public interface Connection {

    /**
     * Keeps the channel and gives the connection an empty session context.
     */
    void init(SocketChannel channel);

    SocketChannel getChannel();

    SessionContext getSessionContext();

    void setSessionContext(SessionContext sessionContext);

    /**
     * Stamps the connection with the current time in milliseconds.
     */
    void updateLastReadTime();

    /**
     * Netty: writes the packet to the channel.
     */
    ChannelFuture channelSend(Packet packet);

    /**
     * Socket.IO: emits the event with the message.
     */
    void sendEvent(String event, String message);

    void close();
}
