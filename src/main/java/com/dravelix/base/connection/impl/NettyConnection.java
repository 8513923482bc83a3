/*
 * The Netty-side connection. It sends Packets by writing them to its channel, where the pipeline's
 * PacketCodec turns them into text frames.
 */
package com.dravelix.base.connection.impl;

import com.dravelix.base.connection.channel.NettyChannelSocketChannel;
import com.dravelix.base.protocol.Packet;

import io.netty.channel.ChannelFuture;

/**
 * A plain WebSocket client of the Netty server: it gets packets, not events.
 */
public class NettyConnection extends AbstractConnection {

    @Override
    public ChannelFuture channelSend(Packet packet) {
        // The channel must be a NettyChannelSocketChannel, or the cast fails. The returned future
        // completes when the flush does.
        return ((NettyChannelSocketChannel) channel).getChannel().writeAndFlush(packet);
    }

    @Override
    public void sendEvent(String event, String message) {
        throw new UnsupportedOperationException("a WebSocket connection gets packets, not events");
    }
}
