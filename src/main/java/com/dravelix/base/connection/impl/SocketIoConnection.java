/*
 * The Socket.IO-side connection. It delivers named events through the client and refuses packet
 * writes.
 */
package com.dravelix.base.connection.impl;

import com.dravelix.base.connection.channel.SocketIoSocketChannel;
import com.dravelix.base.protocol.Packet;

import io.netty.channel.ChannelFuture;

/**
 * A Socket.IO client: it gets events, not packets.
 */
public class SocketIoConnection extends AbstractConnection {

    @Override
    public ChannelFuture channelSend(Packet packet) {
        throw new UnsupportedOperationException("a Socket.IO connection gets events, not packets");
    }

    /**
     * The channel must be a SocketIoSocketChannel. The message string is passed to the client as
     * the event's argument.
     */
    @Override
    public void sendEvent(String event, String message) {
        ((SocketIoSocketChannel) channel).getClient().sendEvent(event, message);
    }
}
